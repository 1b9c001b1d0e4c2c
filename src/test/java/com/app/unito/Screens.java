package com.app.unito;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.app.unito.common.BLEConstant;
import com.app.unito.common.PREF;
import com.app.unito.service.BluetoothLEService;
import com.app.unito.standin.WaterSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what Android and a user who says yes do between the app's screens: runs the main looper
 * (letting worker threads run), starts each activity and service the app starts, binds its BLE
 * service, grants the permissions it asks for and turns Bluetooth on when it asks to.
 */
public final class Screens {
    /**
     * The activity last started or resumed into, and the one run() returns.
     */
    private static Activity current;
    /**
     * One instance per service class name, reused by every later start or bind, as Android keeps
     * one.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Controllers of the open activities in start order; finished ones are removed by
     * destroyFinished.
     */
    private static final List<org.robolectric.android.controller.ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * The permission request already answered, so each request gets exactly one answer.
     */
    private static ShadowActivity.PermissionsRequest answered;

    private Screens() { }

    /** Called as the application starts: the BLE service is bound on first use, as Android would. */
    static void bindServices(Application app) {
        // Static state outlives a test, so everything the last app left is reset before this one
        // starts.
        freshLocalBroadcasts();
        current = null;
        answered = null;
        services.clear();
        screens.clear();
        Intent intent = new Intent(app, BluetoothLEService.class);
        Service service = service(intent);
        // A bind then returns the same service instance that started services use.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEService.class), service.onBind(intent));
    }

    /** A new app gets its own LocalBroadcastManager, as a new process would (not the last test's, with its screens' receivers). */
    private static void freshLocalBroadcasts() {
        try {
            // Clears the private static singleton field. A rename of that field ends the run with
            // IllegalStateException.
            java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the program as the launcher does and runs it until it settles; returns the screen reached. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Throws if the manifest has no launcher activity for this package.
        startActivity(main.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(main, 0).activityInfo.name)));
        return settle();
    }

    /**
     * Preferences as a connection through the device list leaves them for the stand-in water
     * system, read by the app as it starts again.
     */
    public static void remember(WaterSystem ws) {
        PREF.saveBLEName(ws.name);
        PREF.saveBLEUUID(ws.address);
        Unito.getInstance().getSharedPreferences().edit()
                .putBoolean("AUTOCONNECTENABLE", true)
                .putString("CONNECTED_DEVICE_ADDRESS", ws.address)
                .putString("LASTWATERSYSTEMCONNECT", ws.address)
                .putString("LASTWATERSYSTEMCONNECTProductName", ws.name)
                .apply();
        BLEConstant.setConnectionTypeBasedOnBLEName();
    }

    /** Runs the app until it settles and returns the activity on top. */
    public static Activity settle() {
        // 30 virtual seconds, 300 steps of 100 ms.
        return run(Duration.ofSeconds(30));
    }

    /** Runs the app for the given (virtual) time, doing what the system and the user would. */
    public static Activity run(Duration time) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // At least one step, with the time rounded down: 250 ms gives 2 steps.
        for (long i = Math.max(1, time.toMillis() / 100); i > 0; i--) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next;
            // Services started during the step run before the activities, in start order.
            while ((next = app.getNextStartedService()) != null) {
                startService(next);
            }
            while ((next = app.getNextStartedActivity()) != null) {
                startActivity(next);
            }
            answerPermissions();
            destroyFinished();
            // 2 ms of real time per step lets worker threads progress; a 30 s run takes at least
            // 600 ms of wall clock.
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // A last idle runs whatever is now due, so the returned screen has settled.
        ShadowLooper.idleMainLooper();
        return current;
    }

    /** Taps the visible view showing this text (or its nearest clickable parent), as a user would. */
    public static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no visible \"" + text + "\" on " + texts(activity));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        touchable(v).performClick();
    }

    /** Long-presses the visible view showing this text (or its nearest long-clickable parent). */
    public static void longPress(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no visible \"" + text + "\" on " + texts(activity));
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        touchable(v).performLongClick();
    }

    /** Taps the view with this id. */
    public static void tap(Activity activity, int id) {
        touchable(activity.findViewById(id)).performClick();
    }

    /** A finger reaches only a view that is shown and enabled. */
    private static View touchable(View v) {
        // Refuses rather than clicking a view a user could not touch.
        if (!v.isShown() || !v.isEnabled()) throw new AssertionError("not shown or not enabled: " + v);
        return v;
    }

    /** Holds a finger on the view with this id for the given time, then lifts it. */
    public static void hold(Activity activity, int id, Duration time) {
        View v = activity.findViewById(id);
        long down = android.os.SystemClock.uptimeMillis();
        // Down and up share downTime at point (1, 1). The hold runs through run() so the looper's
        // long-press timers can fire.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        run(time);
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The screen (fragment) shown in HomeActivity's container. */
    public static Fragment top(Activity activity) {
        // Casts to FragmentActivity, so any other activity throws.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is considered; if it has closed, older ones still showing
        // are not returned.
        return d != null && d.isShowing() ? d : null;
    }

    /** The message of the dialog shown last, if it is still showing. */
    public static String message() {
        return message(dialog());
    }

    /** The message a dialog shows, if it shows one. */
    public static String message(Dialog d) {
        TextView text = d == null ? null : d.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** Lets wall-clock time pass, for the app's timer threads and the cloud's. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the app 200 ms at a time, with real time passing, until the condition holds (at most the seconds given). */
    public static void await(java.util.function.BooleanSupplier condition, int seconds) {
        // The condition is checked before each 200 ms round: 80 seconds allows up to 400 rounds.
        // The assertion fails if it never holds.
        for (int i = 0; i < seconds * 5 && !condition.getAsBoolean(); i++) {
            run(Duration.ofMillis(200));
            sleep(20);
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /** Dashboard → Settings → Connection setup. */
    public static void connectionSetup(Activity home) {
        ((androidx.recyclerview.widget.RecyclerView) home.findViewById(R.id.rvDashboard)).scrollToPosition(7);
        run(Duration.ofSeconds(1));
        tap(home, "Settings");
        run(Duration.ofSeconds(2));
        tap(home, R.id.rlConnectionSetup);
        run(Duration.ofSeconds(2));
    }

    /** On Connection setup: Hub mode (it switches 2 s, wall clock, after the tap), then Connect and the hub from the list. */
    public static void connectHub(Activity home, String hubName) {
        tap(home, "Hub");
        // Real time, since the switch waits on the wall clock, not the looper.
        sleep(2300);
        run(Duration.ofSeconds(4));
        tap(home, "Connect");
        run(Duration.ofSeconds(2));
        tap(home, hubName);
        run(Duration.ofSeconds(5));
    }

    /** On Connection setup: Hub Wi-Fi provisioning (a new process: its click clock starts anew). */
    public static void provisioning(Activity home) {
        org.robolectric.util.ReflectionHelpers.setStaticField(com.app.unito.utils.Utils.class, "lastClickTime", 0L);
        tap(home, home.getString(R.string.provisioning_setup));
    }

    /** On the hub setup screen: enters the Wi-Fi network, taps Done and waits for the hub's answer. */
    public static void wifi(Activity home, String ssid, String password) {
        // The hub setup screen can take long to appear, hence up to 80 seconds.
        await(() -> top(home) instanceof com.app.unito.view.fragment.SetUpHubFragment, 80);
        ((com.google.android.material.textfield.TextInputLayout) home.findViewById(R.id.etSSIDName)).getEditText().setText(ssid);
        ((com.google.android.material.textfield.TextInputLayout) home.findViewById(R.id.etPassword)).getEditText().setText(password);
        tap(home, "Done");
        await(() -> message() != null, 80);
    }

    /** From the start: Connection setup, Hub, the hub, then its Wi-Fi provisioning with this network; back on the dashboard. */
    public static Activity provisionedHub(WaterSystem ws, String ssid, String password) {
        Activity home = launch();
        connectionSetup(home);
        connectHub(home, ws.hubName);
        provisioning(home);
        wifi(home, ssid, password);
        org.junit.Assert.assertTrue(ws.provisioned);
        // Works only if the last dialog is an AndroidX AlertDialog.
        press(android.content.DialogInterface.BUTTON_NEUTRAL);
        run(Duration.ofSeconds(2));
        return home;
    }

    /** As hub provisioning leaves it: the stand-in's home registered in the cloud with this phone. */
    public static void registerHome(WaterSystem ws, String pushToken) {
        com.app.unito.apiservice.model.HomeRegistrationModel registration = new com.app.unito.apiservice.model.HomeRegistrationModel();
        registration.setHubToken(ws.hubToken);
        registration.setUserAppDeviceUUID(Unito.getInstance().getAndroidId());
        registration.setUserPushNotificationToken(pushToken);
        // Blocks until the cloud answers and throws if the registration fails.
        com.app.unito.apiservice.UtilsApi.getAPIService().homeRegistration(registration, ws.hubSerial).blockingFirst();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the AlertDialog shown last. */
    public static void press(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Whole-text match; the first visible one in depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the visible text views on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Records the activity a caller started itself. */
    public static void started(Activity activity) {
        current = activity;
    }

    private static void startActivity(Intent intent) {
        // A Bluetooth enable request is answered as a user saying yes: the adapter turns on and
        // the current screen gets RESULT_OK.
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction()) && current != null) {
            ((ShadowBluetoothAdapter) org.robolectric.shadow.api.Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
            shadowOf(current).receiveResult(intent, Activity.RESULT_OK, null);
        } else if (android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK.equals(intent.getAction()) && current != null) {
            pickWifi(intent);
        } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                // An open screen is reused only when both CLEAR_TOP and SINGLE_TOP are set and it
                // is not finishing.
                int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                for (org.robolectric.android.controller.ActivityController<? extends Activity> open : screens) {
                    if (open.get().getClass() == cls && !open.get().isFinishing() && (intent.getFlags() & top) == top) {
                        current = open.newIntent(intent).get();   // the open screen takes the intent (onNewIntent)
                        return;
                    }
                }
                // setup() runs create, start and resume; visible() attaches the window so views
                // are measured and can be found.
                screens.add(Robolectric.buildActivity(cls, intent).setup().visible());
                current = screens.get(screens.size() - 1).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Android destroys a screen once it has finished. */
    private static void destroyFinished() {
        // Walks backwards so removing an entry does not skip the next.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).get().isFinishing()) {
                // Removed first, then driven through pause, stop and destroy.
                screens.remove(i).pause().stop().destroy();
            }
        }
    }

    /**
     * The screens of the last test's app end with its process: their timers (the dashboard's poll)
     * stop, and what a timer still sends them shows nothing.
     */
    static void endScreens() {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> open : screens) {
            // Not destroyed, only finished and stopped; a screen already past those states throws,
            // and that is ignored.
            open.get().finish();
            try {
                open.pause().stop();
            } catch (RuntimeException e) {
                // already paused or finished
            }
        }
    }

    /** The system's Wi-Fi list: the screen goes behind it while the user joins the network asked for, then comes back. */
    private static void pickWifi(Intent intent) {
        // Only the current screen goes behind. The result arrives after restart and before resume,
        // in the order Android uses.
        for (org.robolectric.android.controller.ActivityController<? extends Activity> open : screens) {
            if (open.get() == current) {
                open.pause().stop().restart();
                shadowOf(current).receiveResult(intent, Activity.RESULT_OK, null);
                open.resume();
            }
        }
    }

    /** The user leaves the app (Home) and comes back to the screen. */
    public static void leaveAndReturn(Activity activity) {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> open : screens) {
            if (open.get() == activity) {
                open.pause().stop().restart().resume();
            }
        }
    }

    private static void answerPermissions() {
        if (current == null) return;
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        // Compared by identity, so only a new request object is answered.
        if (request == null || request == answered) return;
        answered = request;
        // Granted in the application too, so later permission checks agree with the result sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // As Android answers: through the activity's dispatch, which also ends its pending request.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The hidden dispatch method is called by reflection with the request's own code.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, current, "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    private static void startService(Intent intent) {
        // Implicit service intents have no class to start and are ignored.
        if (intent.getComponent() == null) return;
        Service service = service(intent);
        // Every start gets startId 1.
        service.onStartCommand(intent, 0, 1);
    }

    @SuppressWarnings("unchecked")
    private static Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                // Created once per class name; later intents reuse this instance.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }
}
