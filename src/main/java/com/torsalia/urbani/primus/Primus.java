package com.torsalia.urbani.primus;

import android.os.Handler;
import android.os.Looper;

import com.torsalia.urbani.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Client of the Primus real-time server over a WebSocket. Every text frame carries one JSON
 * object, in either direction. The server's heartbeat "primus::ping::<time>" is answered with
 * "primus::pong::<time>". A dropped or refused connection is opened again after a delay that
 * doubles up to a minute, until end() is called.
 */
public class Primus
{
    private static final String PING_PREFIX = "primus::ping::";
    private static final String PONG_PREFIX = "primus::pong::";
    private static final String CONTROL_PREFIX = "primus::";
    private static final long FIRST_RECONNECT_DELAY_MILLIS = 1000;
    private static final long MAX_RECONNECT_DELAY_MILLIS = 60000;

    private static OkHttpClient client;

    private final String url;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile PrimusDataCallback dataCallback;
    private WebSocket webSocket;
    private boolean ended;
    private long reconnectDelay = FIRST_RECONNECT_DELAY_MILLIS;

    private final Runnable reconnectTask = new Runnable()
    {
        @Override
        public void run()
        {
            open();
        }
    };

    /**
     * Starts connecting to the server URL (http, https, ws or wss) and returns at once. The socket
     * is opened from the main looper, so a callback the caller sets on the main thread right after
     * is in place for the server's first message.
     */
    public static Primus connect(String url)
    {
        Primus primus = new Primus(url);
        primus.handler.post(primus.reconnectTask);
        return primus;
    }

    private Primus(String url)
    {
        this.url = url;
    }

    private static synchronized OkHttpClient getClient()
    {
        if (client == null)
        {
            client = new OkHttpClient.Builder()
                    .pingInterval(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Messages that arrive before a callback is set are dropped.
     */
    public void setDataCallback(PrimusDataCallback dataCallback)
    {
        this.dataCallback = dataCallback;
    }

    /**
     * Sends one JSON object; dropped while not connected.
     */
    public synchronized void send(JSONObject data)
    {
        if (webSocket == null || !webSocket.send(data.toString()))
        {
            Logger.w("Primus not connected, dropped %s", data);
        }
    }

    /**
     * Closes the connection for good.
     */
    public synchronized void end()
    {
        ended = true;
        handler.removeCallbacks(reconnectTask);
        if (webSocket != null)
        {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    private synchronized void open()
    {
        if (ended)
        {
            return;
        }
        Request request;
        try
        {
            // okhttp takes ws and wss URLs as http and https.
            request = new Request.Builder().url(url).build();
        }
        catch (IllegalArgumentException e)
        {
            Logger.e("Primus bad url %s", url);
            return;
        }
        webSocket = getClient().newWebSocket(request, new Listener());
    }

    private synchronized void scheduleReconnect(WebSocket socket)
    {
        if (ended || socket != webSocket)
        {
            return;
        }
        webSocket = null;
        Logger.d("Primus reconnecting in %s ms", reconnectDelay);
        handler.postDelayed(reconnectTask, reconnectDelay);
        reconnectDelay = Math.min(reconnectDelay * 2, MAX_RECONNECT_DELAY_MILLIS);
    }

    private void onMessage(WebSocket socket, String text)
    {
        String message = text.trim();
        boolean quoted = message.startsWith("\"");
        if (quoted)
        {
            // A control message may come JSON-encoded as a string.
            try
            {
                message = String.valueOf(new JSONTokener(message).nextValue());
            }
            catch (JSONException e)
            {
                Logger.w(e);
                return;
            }
        }
        if (message.startsWith(PING_PREFIX))
        {
            String pong = PONG_PREFIX + message.substring(PING_PREFIX.length());
            socket.send(quoted ? JSONObject.quote(pong) : pong);
            return;
        }
        if (message.startsWith(CONTROL_PREFIX))
        {
            return;
        }
        PrimusDataCallback callback = dataCallback;
        if (callback == null)
        {
            return;
        }
        try
        {
            callback.onData(new JSONObject(message));
        }
        catch (JSONException e)
        {
            Logger.w("Primus cannot handle %s: %s", message, e);
        }
    }

    private class Listener extends WebSocketListener
    {
        @Override
        public void onOpen(WebSocket socket, Response response)
        {
            Logger.d("Primus connected to %s", url);
            synchronized (Primus.this)
            {
                reconnectDelay = FIRST_RECONNECT_DELAY_MILLIS;
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text)
        {
            Primus.this.onMessage(socket, text);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason)
        {
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason)
        {
            Logger.d("Primus closed %s %s", code, reason);
            scheduleReconnect(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response)
        {
            Logger.w("Primus connection failed: %s", t);
            scheduleReconnect(socket);
        }
    }

    public interface PrimusDataCallback
    {
        void onData(JSONObject data) throws JSONException;
    }
}
