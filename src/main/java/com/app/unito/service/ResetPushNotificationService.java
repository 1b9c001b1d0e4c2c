/*
 * Foreground IntentService whose single job, for each start intent, is one blocking request that
 * re-registers the stored push token with the cloud. onCreate enters the foreground before any
 * intent is handled. onHandleIntent reads tokens from shared preferences and picks one of two API
 * calls from static connection state in BLEConstant.
 */
package com.app.unito.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.apiservice.UtilsApi;
import com.app.unito.apiservice.model.NewResetPushNotification;
import com.app.unito.apiservice.model.ResetPushNotification;
import com.app.unito.common.BLEConstant;
import com.app.unito.common.Const;

/**
 * Starts itself in the foreground and sends a new push token to the cloud.
 */
public class ResetPushNotificationService extends IntentService {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            // Below Android O, the service uses id 1 with an empty notification, since no channel
            // is needed.
            startForeground(1, new Notification());
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "Unito Anywhere Service";
        String channelName = "Unito Anywhere Service";
        // Uses the same silent channel id as the other services, so this call reuses the existing
        // channel.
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

        // From Android Q on, the foreground service is declared with the data-sync type.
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
     * Sends the stored push token to the cloud with push messages on, through the API the
     * settings' push switch uses for the connected system; the service stops once it is answered.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = Unito.getInstance().getSharedPreferences();
        // Missing hub token and serial fall back to "Defa", and a missing push token falls back to
        // an empty string; all of these are still sent.
        String hubToken = prefs.getString("HUB_TOKEN", "Defa"), pushToken = prefs.getString("PUSHNOTIFICATIONTOKEN", ""), hubSerial = prefs.getString("HUB_SERIAL_ID", "Defa");
        try {
            // For example, with connectionVerType 40 and a destination other than APP_HUB, the
            // service posts to BASE_URL2 with push status 0 and language "en". Any other type, or
            // the hub destination, uses the older request built from the stored user token.
            if (BLEConstant.connectionVerType == 40 && BLEConstant.getDestinationAddressForIdentification() != BLEConstant.APP_HUB) {
                // blockingFirst holds the worker thread until the first response, which keeps the
                // service alive until then; a failed call is rethrown as a RuntimeException.
                UtilsApi.getAPIService().newResetPushNotification(Const.BASE_URL2 + "/unito/app/updateAppPushStatus", new NewResetPushNotification(0, hubToken, Unito.getInstance().getAndroidId(), pushToken, "en"), hubSerial).blockingFirst();
            } else {
                UtilsApi.getAPIService().resetPushNotification(new ResetPushNotification("Set_ResetPushNotifcation", prefs.getString("USERTOKEN", ""), hubToken, pushToken, "1234", "app", "0"), hubSerial).blockingFirst();
            }
        } catch (RuntimeException e) {
            // A failed request is only logged, with no retry, and the service stops once the queue
            // is empty.
            e.printStackTrace();
        }
    }
}
