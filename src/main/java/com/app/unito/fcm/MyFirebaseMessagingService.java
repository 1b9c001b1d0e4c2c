/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is saved to shared
 * preferences, and ResetPushNotificationService is started when the PUSH_NOTIFICATION_ENABLE
 * preference is true. An incoming message becomes one alert through NotificationUtils for each
 * payload it carries. A data payload takes its title and body from string resources named by codes
 * in the message, and falls back to the default text the message supplies.
 */
package com.app.unito.fcm;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.app.unito.Unito;
import com.app.unito.common.NotificationUtils;
import com.app.unito.service.ResetPushNotificationService;
import com.app.unito.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  /**
   * Called when a new FCM registration token is issued; stores it in the shared preferences.
   */
  @Override
  public void onNewToken(String refreshedToken) {
    super.onNewToken(refreshedToken);
    Log.d("MyFirebaseMsgService", "Refreshed token received");
    // An empty or null token skips this write, but sendRegistrationToServer below still writes the
    // value either way.
    if (!TextUtils.isEmpty(refreshedToken)) {
      Unito.getInstance()
          .getSharedPreferences()
          .edit()
          .putString("PUSHNOTIFICATIONTOKEN", refreshedToken)
          .apply();
    }
    sendRegistrationToServer(refreshedToken);
  }

  /**
   * Stores the token and, if push notifications are enabled, starts the service that
   * re-registers it.
   *
   * @param newToken The token used for sending messages to this application instance.
   */
  private void sendRegistrationToServer(String newToken) {
    Unito.getInstance()
        .getSharedPreferences()
        .edit()
        .putString("PUSHNOTIFICATIONTOKEN", newToken)
        .apply();

    // The flag defaults to false when it was never saved, so no service starts until it has been
    // set.
    if (Unito.getInstance()
        .getSharedPreferences()
        .getBoolean("PUSH_NOTIFICATION_ENABLE", false)) {
      Intent serviceIntent = new Intent(this, ResetPushNotificationService.class);
      // From Android O onward, a service started from the background must be started with
      // startForegroundService; older releases use plain startService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(serviceIntent);
      } else {
        startService(serviceIntent);
      }
    }
  }

  /**
   * Called when message is received.
   *
   * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
    Log.e("MyFirebaseMsgService", "FCM Message: " + remoteMessage.getFrom());
    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0) {
      String title_code = remoteMessage.getData().get("title_code");
      String body_code = remoteMessage.getData().get("body_code");
      String title_default_text = remoteMessage.getData().get("title_default_text");
      String body_default_text = remoteMessage.getData().get("body_defualt_text");
      String notificationAction = remoteMessage.getData().get("NotificationAction");
      String numeric_value = remoteMessage.getData().get("numeric_value");
      // With no numeric_value, the resource lookups get false and an empty string; otherwise they
      // get true and the numeric_value string.
      if (TextUtils.isEmpty(numeric_value)) {
        // The payload's default text stays in place whenever Utils.isStringFromResourcesByName
        // rejects the code.
        if (Utils.isStringFromResourcesByName(this, title_code)) {
          title_default_text =
              Utils.getStringFromResourcesByName(this, title_code, false, "");
        }
        if (Utils.isStringFromResourcesByName(this, body_code)) {
          body_default_text = Utils.getStringFromResourcesByName(this, body_code, false, "");
        }
      } else {
        if (Utils.isStringFromResourcesByName(this, title_code)) {
          title_default_text =
              Utils.getStringFromResourcesByName(this, title_code, true, numeric_value);
        }
        if (Utils.isStringFromResourcesByName(this, body_code)) {
          body_default_text =
              Utils.getStringFromResourcesByName(this, body_code, true, numeric_value);
        }
      }
      // Data-payload alerts carry the message's NotificationAction value, which is null when that
      // key is absent from the data map.
      NotificationUtils.INSTANCE.sendAlertNotification(
          this, title_default_text, body_default_text, notificationAction);
    }
    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      Log.d(
          "MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
      // A message with both a data and a notification payload produces two alerts; this one uses a
      // fixed title and an empty action.
      NotificationUtils.INSTANCE.sendAlertNotification(
          this, "UNITO ANYWHERE", remoteMessage.getNotification().getBody(), "");
    }
  }
}
