/*
 * Reports whether the device has a connected active network as a sticky ConnectivityEvent on the
 * default EventBus, on each received broadcast and on direct calls.
 */
package com.torsalia.urbani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsalia.urbani.bus.ConnectivityEvent;
import com.torsalia.urbani.utils.Logger;

import de.greenrobot.event.EventBus;

/**
 * Broadcast receiver that posts the current network connectivity state as a sticky event.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Static so callers can post the current state without a broadcast. No active network gives a
     * null NetworkInfo and counts as disconnected; sticky posting lets later subscribers read the
     * last state.
     */
    public static void postConnectivityEvent(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        ConnectivityEvent connectivityEvent = new ConnectivityEvent(netInfo != null && netInfo.isConnected());
        EventBus.getDefault().postSticky(connectivityEvent);
        Logger.d("Internet connection available: %s", connectivityEvent.isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        postConnectivityEvent(context);
    }
}
