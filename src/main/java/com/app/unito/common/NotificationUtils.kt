/*
 * Posts a high-priority message notification that opens `SplashActivity` when tapped.
 * `sendAlertNotification` builds a tap intent carrying `notificationAction` and wraps it in a
 * PendingIntent. It then builds the notification. On Android O and later it also registers the
 * channel before posting.
 */
package com.app.unito.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.app.unito.R
import com.app.unito.utils.pendingIntentFlag
import com.app.unito.view.activity.SplashActivity

object NotificationUtils {
    fun sendAlertNotification(
        context: Context,
        title: String?,
        message: String?,
        notificationAction: String?
    ) {
        // Must match the ID of the channel created below, or the notification will not be shown on
        // API 26 and later.
        val channelId = "Unito Anywhere"
        // `toInt` keeps only the low 32 bits of the millisecond clock, so the value may be
        // negative. Each call gets a new ID and adds a notification instead of replacing one. Two
        // calls in the same millisecond share an ID, and the second replaces the first.
        val notifyId = System.currentTimeMillis().toInt()

        val resultIntent = Intent((context), SplashActivity::class.java)

        resultIntent.putExtra("NOTIFICATION_ACTION", notificationAction)
        // Unique action so each PendingIntent is distinct
        resultIntent.action = Math.random().toString()
        // PendingIntent matching ignores extras and request code 0 is shared, so without the
        // random action a later call would match an earlier PendingIntent.
        val resultPendingIntent =
            PendingIntent.getActivity(
                (context),
                0 /* Request code */,
                resultIntent,
                pendingIntentFlag
            )
        val defaultSoundUri: Uri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mNotifyBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder((context), channelId)
                .setSmallIcon(R.drawable.ic_logo_push_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(resultPendingIntent)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE)
        mNotifyBuilder.setDefaults(Notification.DEFAULT_ALL)

        val mNotificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val audioAttributes: AudioAttributes =
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        // Below O, the builder's sound, vibration and priority apply. From O on, the channel's
        // settings govern. Once the channel exists, a repeated `createNotificationChannel` with
        // this ID does not change its sound, vibration or lights, so edits to these settings do
        // not reach existing installs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel.
            val mChannel: NotificationChannel =
                NotificationChannel(channelId, "Unito Anywhere App", NotificationManager.IMPORTANCE_HIGH)
            mChannel.setSound(defaultSoundUri, audioAttributes)
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            mChannel.lightColor = Color.RED
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mNotificationManager.createNotificationChannel(mChannel)
        }
        mNotificationManager.notify(notifyId, mNotifyBuilder.build())
    }
}
