/*
 * Filters system connectivity broadcasts and re-announces them as an app-local broadcast when
 * Wi-Fi or mobile data is connecting or connected.
 */
package com.app.unito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (null != netInfo && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            // CONNECTING also fires, so listeners can hear this before the network is usable, and
            // more than once for one change.
            if (netInfo.getState() == NetworkInfo.State.CONNECTING || netInfo.getState() == NetworkInfo.State.CONNECTED) {
                Intent localIntent = new Intent("NETWORK_CONNECTIVITYcom.app.unito");
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            }
        }
    }
}
