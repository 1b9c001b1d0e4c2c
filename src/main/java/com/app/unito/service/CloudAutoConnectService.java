/*
 * Runs as a foreground service so it can keep a ConnectivityChangeReceiver registered for
 * CONNECTIVITY_ACTION while it is alive. That receiver turns network gains into local broadcasts.
 * onCreate puts the service in the foreground first, onStartCommand registers the receiver once,
 * and onDestroy unregisters it.
 */
package com.app.unito.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.app.unito.R;
import com.app.unito.receiver.ConnectivityChangeReceiver;

public class CloudAutoConnectService extends Service {

    /**
     * Null until the first start command; its non-null value is the sign that the receiver is
     * registered.
     */
    private ConnectivityChangeReceiver connectivityChangeReceiver;

    public CloudAutoConnectService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            // Below Android O, the service uses id 1 with an empty notification, since there are
            // no channels to create.
            startForeground(1, new Notification());
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "Unito Anywhere Service";
        String channelName = "Unito Anywhere Service";
        // The channel id is the same one the other services here use, so they share a single
        // silent channel.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.RED);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        // Always true here, because this method only runs on O or later.
        boolean useColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        int icon = useColor ? R.drawable.ic_logo_push_notification : R.mipmap.ic_logo;
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.alert_app_is_running_in_background))
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSound(defaultSoundUri)
                .build();

        // From Android Q on, the foreground service is declared with the data-sync type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(2, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The receiver is registered on the first start command only; later starts reuse it.
        if (connectivityChangeReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityChangeReceiver = new ConnectivityChangeReceiver();
            registerReceiver(connectivityChangeReceiver, intentFilter);
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If no start command ever ran, the field is null and unregistering throws; the catch
            // absorbs that so onDestroy still completes.
            unregisterReceiver(connectivityChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
