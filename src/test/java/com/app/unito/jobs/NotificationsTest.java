package com.app.unito.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.app.unito.Screens;
import com.app.unito.Unito;
import com.app.unito.fcm.MyFirebaseMessagingService;
import com.app.unito.service.HomeVerificationService;
import com.app.unito.standin.BleLink;
import com.app.unito.standin.Cloud;
import com.app.unito.standin.WaterSystem;
import com.app.unito.view.activity.HomeActivity;
import com.app.unito.view.fragment.UnitoShopWebViewFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firebase pushes and the water system's own messages become notifications; a store one opens the shop. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** The alerts shown (not the services' ongoing ones), oldest first. */
    private static List<Notification> alerts() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Only notifications on the "Unito Anywhere" channel count, so notifications posted on
            // any other channel never reach the assertions.
            if ("Unito Anywhere".equals(n.getChannelId())) out.add(n);
        }
        // Sorting on the post time puts the oldest at index 0 and the newest at the end for
        // last(); List.sort is stable, so notifications with equal times keep the shadow's order.
        out.sort(Comparator.comparingLong(n -> n.when));
        return out;
    }

    /** Title and text of each alert, oldest first. */
    private static List<String> posted() {
        List<String> out = new ArrayList<>();
        for (Notification n : alerts()) {
            // Each entry reads title|text, e.g. "Consumables|Your filter expires in 12 days."; a
            // missing extra appears as "null".
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }

    private static Notification last() {
        List<Notification> all = alerts();
        // Throws IndexOutOfBoundsException when no alert has been posted, so callers use it only
        // after an assertion that one exists.
        return all.get(all.size() - 1);
    }

    @Test
    public void storePushBecomesANotificationWhoseTapOpensTheShop() throws Exception {
        BleLink.install(new WaterSystem());
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A data message: the title and body codes name texts, numeric_value 12 is placed into the
        // body, and the OpenUnitoStore action decides where a tap leads.
        fcm.onMessageReceived(new RemoteMessage.Builder("unito@fcm").addData("title_code", "push_title_consumable")
                .addData("body_code", "push_body_consumable_days").addData("numeric_value", "12")
                .addData("NotificationAction", "OpenUnitoStore").build());
        assertEquals(List.of("Consumables|Your filter expires in 12 days."), posted());

        // the app is not running: the tap starts it and it opens on the shop
        last().contentIntent.send();
        // Sending the content PendingIntent stands in for the user's tap; the activity it starts
        // must be HomeActivity with the shop fragment on top.
        Activity home = Screens.settle();
        assertTrue(home instanceof HomeActivity);
        assertTrue(Screens.top(home) instanceof UnitoShopWebViewFragment);
    }

    @Test
    public void pushFormsAndCodesWithoutTexts() {
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // data without an action, codes naming no text: the default texts stay
        fcm.onMessageReceived(new RemoteMessage.Builder("unito@fcm").addData("title_code", "push_title_none")
                .addData("body_code", "push_body_none").addData("title_default_text", "Hello")
                .addData("body_defualt_text", "From the cloud").build());
        // The app runs for 100 ms between the two pushes, so the first is handled before the
        // second arrives; the assertion below expects them in that order.
        Screens.run(Duration.ofMillis(100));
        // the notification form
        fcm.onMessageReceived(new RemoteMessage.Builder("unito@fcm").addData("gcm.n.e", "1").addData("gcm.n.body", "Filter due").build());
        assertEquals(List.of("Hello|From the cloud", "UNITO ANYWHERE|Filter due"), posted());
    }

    @Test
    public void waterSystemMessagesArePolledAndBecomeNotificationsAndAStoreOneOpensTheShop() throws Exception {
        WaterSystem ws = BleLink.install(new WaterSystem());
        Screens.remember(ws);
        // as knob pairing and the push switch leave them
        Unito.getInstance().getSharedPreferences().edit().putBoolean("WATER_SYSTEM_PAIRED", true).putBoolean("PUSH_NOTIFICATION_ENABLE", true).apply();
        Activity home = Screens.launch();
        Calendar now = Calendar.getInstance();
        ws.queueMessage(0x03, 0);
        ws.queueMessage(0x05, 2);
        // The two queued messages are 0x03 with data 0 and 0x05 with data 2; 31 seconds of run
        // time is what the test allows the poll to fetch both.
        Screens.run(Duration.ofSeconds(31));
        // The expected prefix uses the time taken before polling; hour and minute are not
        // zero-padded, so 9 hours 7 minutes gives "9:7".
        String dated = "Message Dated-" + new SimpleDateFormat("MMM", Locale.ENGLISH).format(now.getTime()) + " " + now.get(Calendar.DATE)
                + ", " + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + "\r\n";
        assertEquals(List.of("Leakage|" + dated + "Water leakage was detected.", "Flavor pouch|" + dated + "The flavor pouch is empty."), posted());

        // The newest alert is the flavour pouch one; tapping it must bring the running
        // HomeActivity to the shop.
        last().contentIntent.send();
        assertTrue(Screens.settle() instanceof HomeActivity);
        assertTrue(Screens.top(home) instanceof UnitoShopWebViewFragment);
    }

    @Test
    public void messagesOutsideTheTableOrWithPushesOffGiveNoNotification() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        Screens.remember(ws);
        Unito.getInstance().getSharedPreferences().edit().putBoolean("WATER_SYSTEM_PAIRED", true).putBoolean("PUSH_NOTIFICATION_ENABLE", true).apply();
        Screens.launch();
        ws.queueMessage(0x05, 3);   // the flavour pouch entry takes data 1 and 2 only
        ws.queueMessage(0x07, 0);   // no entry
        ws.queueMessage(0x03, 0);
        Screens.run(Duration.ofSeconds(31));
        // Of the three queued messages only 0x03 has an entry that takes its data, so a single
        // Leakage alert is expected.
        assertEquals(1, posted().size());
        assertTrue(posted().get(0).startsWith("Leakage|"));
        // pushes off: the message is fetched, and dropped
        Unito.getInstance().getSharedPreferences().edit().putBoolean("PUSH_NOTIFICATION_ENABLE", false).apply();
        // Pushes are off while this message is fetched; the count of 2 below shows it left no
        // alert.
        ws.queueMessage(0x01, 0);
        Screens.run(Duration.ofSeconds(31));
        Unito.getInstance().getSharedPreferences().edit().putBoolean("PUSH_NOTIFICATION_ENABLE", true).apply();
        ws.queueMessage(0x04, 0);
        Screens.run(Duration.ofSeconds(31));
        assertEquals(2, posted().size());
        assertTrue(posted().get(1).startsWith("Disinfection|"));
    }

    /** As hub provisioning leaves it: a home registered in the cloud with this phone. */
    private static WaterSystem registered() {
        WaterSystem ws = BleLink.install(Cloud.start(new WaterSystem()));
        Unito.getInstance().getSharedPreferences().edit().putString("HUB_TOKEN", ws.hubToken).putString("HUB_SERIAL_ID", ws.hubSerial)
                .putString("PUSHNOTIFICATIONTOKEN", "push-token-1").putBoolean("PUSH_NOTIFICATION_ENABLE", true).apply();
        Screens.registerHome(ws, "push-token-1");
        return ws;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 200 ms app time plus 50 ms of real sleep, so work on threads outside
        // the app's looper can progress between checks.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Screens.run(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        // Asserting again makes a timeout fail the test instead of returning silently.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void newPushTokenIsStoredAndSentToTheCloud() throws Exception {
        WaterSystem ws = registered();
        // The cloud user for this phone's Android id is looked up once; until() polls this same
        // object, so the token update must land on it.
        Cloud.User user = Cloud.homes.get(ws.hubToken).users.get(Unito.getInstance().getAndroidId());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-2");
        assertEquals("push-token-2", Unito.getInstance().getSharedPreferences().getString("PUSHNOTIFICATIONTOKEN", ""));
        // The preference is checked at once, while the cloud update is awaited.
        until(() -> "push-token-2".equals(user.pushToken));
        assertTrue(user.push);
    }

    @Test
    public void bootArmsTheTokenRefreshWhoseAlarmRenewsTheCloudToken() throws Exception {
        WaterSystem ws = registered();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screens.run(Duration.ofMillis(100));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(HomeVerificationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(TimeUnit.MINUTES.toMillis(55), alarm.interval);
        // The first trigger must fall 55 minutes from now, give or take a minute.
        assertEquals(TimeUnit.MINUTES.toMillis(55), alarm.triggerAtTime - System.currentTimeMillis(), 60_000);

        alarms.fireAlarm(alarm);
        // The cloud user's token after the alarm fires must end up stored as WEBSOCKET_TOKEN.
        String token = Cloud.homes.get(ws.hubToken).users.get(Unito.getInstance().getAndroidId()).token;
        until(() -> token.equals(Unito.getInstance().getSharedPreferences().getString("WEBSOCKET_TOKEN", "")));
    }

    @Test
    public void bluetoothOffClosesTheLinkAndOnReconnects() {
        WaterSystem ws = BleLink.install(new WaterSystem());
        Screens.remember(ws);
        Screens.launch();
        assertTrue(Unito.getInstance().getBluetoothLEService().isDeviceConnected());
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        // The shadow adapter is switched as well as the broadcast sent, so the adapter and the
        // broadcast's EXTRA_STATE agree; the link must drop within 2 seconds and come back within
        // 5.
        adapter.setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Screens.run(Duration.ofSeconds(2));
        assertFalse(Unito.getInstance().getBluetoothLEService().isDeviceConnected());
        adapter.setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Screens.run(Duration.ofSeconds(5));
        assertTrue(Unito.getInstance().getBluetoothLEService().isDeviceConnected());
    }
}
