/*
 * Runs a home-verification request to the cloud on an IntentService worker thread and stores the
 * tokens and flags from the reply in shared preferences. onCreate puts the service in the
 * foreground, and then each start intent runs performVerification. That method builds the request
 * from stored tokens and device data and blocks until the response is turned into JSON and passed
 * to parseVerificationResponse. The repeating alarm set on boot is what starts it.
 */
package com.app.unito.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.app.unito.R;
import com.app.unito.Unito;
import com.app.unito.apiservice.UtilsApi;
import com.app.unito.apiservice.model.MqttResponseModel;
import com.app.unito.apiservice.model.RegisterVerificationModel;
import com.app.unito.utils.Utils;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class HomeVerificationService extends IntentService {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "Unito Anywhere Service";
        String channelName = "Unito Anywhere Service";
        // Uses the same channel id and name as the other services, so creating it here reuses the
        // existing channel.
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
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSound(defaultSoundUri)
                .build();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startForeground(2, notification);
        }
    }

    public HomeVerificationService() {
        // The superclass uses this name for the worker thread that runs onHandleIntent.
        super(HomeVerificationService.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The request blocks this worker thread until the response has been handled, so the
        // service stays up until the tokens are stored.
        performVerification();
    }


    private void performVerification() {
        // Most fields are fixed values. The push token defaults to an empty string, and the hub
        // token and serial default to "Defa" when missing. The auto-update preference is sent as 1
        // or 0, and the time-zone offset is sent as a string.
        RegisterVerificationModel registerVerificationModel = new RegisterVerificationModel("RegisterVerification", "1234", Unito.getInstance().getAndroidId(), "android", "app", Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""), "0", "1", "", Unito.getInstance().getSharedPreferences().getString("HUB_TOKEN", "Defa"), Utils.getAppVersion(this), String.valueOf(Utils.getCurrentTimeZone()), Utils.getCurrentTimeZoneId(), Unito.getInstance().getSharedPreferences().getBoolean("AUTO_UPDATE_FW", false) ? 1 : 0, "HomeVerification");
        // The network call runs on the io scheduler and the result is handled on the calling
        // worker thread, which waits for it.
        UtilsApi.getAPIService().homeVerification(registerVerificationModel, Unito.getInstance().getSharedPreferences().getString("HUB_SERIAL_ID", "Defa")).subscribeOn(Schedulers.io())
                .blockingSubscribe(new Observer<MqttResponseModel>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(MqttResponseModel responseModel) {
                // The data field is serialised back to JSON so it can be read with JSONObject. If
                // data is null, Gson gives the text "null", which JSONObject rejects;
                // parseVerificationResponse then returns false and stores nothing.
                parseVerificationResponse(new Gson().toJson(responseModel.data));
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Returns true only when a non-empty response parsed as a JSON object and its values were
     * queued for saving; it returns false on empty input or on any parse exception.
     */
    public boolean parseVerificationResponse(final String response) {
        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);
                SharedPreferences.Editor editor = Unito.getInstance().getSharedPreferences().edit();
                // Always written: optString yields an empty string when the key is absent, so a
                // reply without WebSocketToken clears the stored token.
                editor.putString("WEBSOCKET_TOKEN", jsonObject.optString("WebSocketToken"));
                // These three keys are copied only when present, so values saved earlier survive a
                // reply that omits them.
                if(jsonObject.has("HubOtaUpdateButtonEnable")) {
                    editor.putString("HubOtaUpdateButtonEnable", jsonObject.optString("HubOtaUpdateButtonEnable"));
                }

                if(jsonObject.has("WsOtaUpdateButtonEnable")) {
                    editor.putString("WsOtaUpdateButtonEnable", jsonObject.optString("WsOtaUpdateButtonEnable"));
                }
                if(jsonObject.has("LastConnectedToMyProvisionedSystem")) {
                    editor.putString("LastConnectedToMyProvisionedSystem", jsonObject.optString("LastConnectedToMyProvisionedSystem"));
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
