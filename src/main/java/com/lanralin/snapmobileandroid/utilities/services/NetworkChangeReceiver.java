package com.lanralin.snapmobileandroid.utilities.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.AppLog;

/**
 * Watches CONNECTIVITY_ACTION and keeps whether the device has a connected network in
 * isConnected. It starts true, so a screen reading it before the first broadcast does not take
 * the device for offline.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    public static boolean isConnected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        isConnected = network != null && network.isConnected();
        AppLog.debug("NetworkChangeReceiver", "Network connected: " + isConnected);
    }
}
