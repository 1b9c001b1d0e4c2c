package com.app.unito.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.app.unito.R;

/**
 * Starts itself in the foreground but handles intents with no work.
 */
public class ResetPushNotificationService extends IntentService {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            // An empty notification is used before O because there are no channels.
            startForeground(1, new Notification());
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "Unito Anywhere Service";
        String channelName = "Unito Anywhere Service";
        // This channel id is shared with the other services, so createNotificationChannel reuses
        // the existing channel.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.RED);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        boolean useColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        int icon = useColor ? R.drawable.ic_logo_push_notification : R.mipmap.ic_logo;
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.alert_app_is_running_in_background))
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setSound(defaultSoundUri)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // From Q the data-sync type is passed, the same as in CloudAutoConnectService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(2, notification);
        }
    }

    public ResetPushNotificationService() {
        super(ResetPushNotificationService.class.getSimpleName());
    }

    /**
     * Nothing is done, so the service stops as soon as it has been started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
