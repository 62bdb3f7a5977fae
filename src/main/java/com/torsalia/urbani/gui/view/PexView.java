package com.torsalia.urbani.gui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsalia.urbani.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView that hosts the video call page (assets/pexip/index.html). Java calls the page's functions
 * through evaluateFunction; the page reports events by name with string values through the "Pex"
 * JavaScript interface, and the handler set for that name runs on the main thread. The page grants
 * itself camera and microphone; the app must hold both permissions.
 */
public class PexView extends WebView {

    private static final String PAGE_URL = "file:///android_asset/pexip/index.html";
    private static final String JAVA_SCRIPT_INTERFACE = "Pex";

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, PexEvent> events = new HashMap<>();
    private final List<PexCallback> pageLoadedCallbacks = new ArrayList<>();

    public PexView(Context context) {
        super(context);
        init();
    }

    public PexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        if (isInEditMode()) {
            return;
        }
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        addJavascriptInterface(new EventInterface(), JAVA_SCRIPT_INTERFACE);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (PAGE_URL.equals(url)) {
                    for (PexCallback callback : new ArrayList<>(pageLoadedCallbacks)) {
                        callback.callback(url);
                    }
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onPermissionRequest(PermissionRequest request) {
                // The page asks for the camera and microphone of the call.
                request.grant(request.getResources());
            }
        });
    }

    /**
     * Opens the call page. Register events and callbacks first, so none is missed.
     */
    public void load() {
        loadUrl(PAGE_URL);
    }

    /**
     * Calls a global function of the page. Strings are passed quoted, null as null, and numbers
     * and booleans as they are: evaluateFunction("makeCall", "host", "alias", false, 384) runs
     * makeCall("host","alias",false,384).
     */
    public void evaluateFunction(String name, Object... args) {
        StringBuilder script = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            Object arg = args[i];
            if (arg == null || arg instanceof Number || arg instanceof Boolean) {
                script.append(arg);
            } else {
                script.append(JSONObject.quote(arg.toString()));
            }
        }
        script.append(");");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script.toString(), null);
        } else {
            loadUrl("javascript:" + script);
        }
    }

    /**
     * Sets the handler of the page event with this name, replacing an earlier one.
     */
    public void setEvent(String name, PexEvent event) {
        synchronized (events) {
            events.put(name, event);
        }
    }

    /**
     * The callback runs, with the page URL, every time the call page has loaded.
     */
    public void addPageLoadedCallback(PexCallback callback) {
        pageLoadedCallbacks.add(callback);
    }

    /**
     * Shows a remote participant's video, as reported by the page's onConnect event.
     */
    public void setVideo(String url) {
        evaluateFunction("setVideo", url);
    }

    private class EventInterface {

        /**
         * Called by the page on its own thread; values is a JSON array of strings. A handler gets
         * at least one value, "" when the page sent none.
         */
        @JavascriptInterface
        public void onEvent(final String name, String values) {
            String[] parsed;
            try {
                JSONArray array = new JSONArray(values == null ? "[]" : values);
                parsed = new String[Math.max(array.length(), 1)];
                parsed[0] = "";
                for (int i = 0; i < array.length(); i++) {
                    parsed[i] = array.isNull(i) ? "" : array.optString(i);
                }
            } catch (JSONException e) {
                Logger.w("PexView event %s has bad values %s", name, values);
                parsed = new String[]{""};
            }
            final String[] eventValues = parsed;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    PexEvent event;
                    synchronized (events) {
                        event = events.get(name);
                    }
                    if (event != null) {
                        event.onEvent(eventValues);
                    } else {
                        Logger.d("PexView unhandled event %s", name);
                    }
                }
            });
        }
    }

    public abstract class PexEvent {
        public abstract void onEvent(String[] values);
    }

    public abstract class PexCallback {
        public abstract void callback(String url);
    }
}
