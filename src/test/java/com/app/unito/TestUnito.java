package com.app.unito;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * The application as Robolectric starts it in every test and in LaunchApp: Android creates the
 * manifest's content providers (FirebaseInitProvider among them) before Application.onCreate,
 * which Robolectric doesn't, so this does it first and then runs the real Unito.onCreate; then
 * it lets the app bind its BLE service. Each test starts the app anew, as a new process: the
 * last test's app is ended first.
 */
public class TestUnito extends Unito {
    /**
     * Static so that the next test's application can find this one and end it before it starts.
     */
    private static TestUnito previous;

    @Override
    public void onCreate() {
        // The last app is ended before this one takes its place. Otherwise its timer and workers
        // would keep running into this test.
        if (previous != null) {
            previous.end();
        }
        previous = this;
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                for (ProviderInfo info : providers) {
                    ((ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance()).attachInfo(this, info);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A provider that cannot be built stops the start, so the test fails here and not
            // later.
            throw new IllegalStateException(e);
        }
        // A device has an id (Robolectric gives none).
        android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3c9a1e0b7d2468");
        super.onCreate();
        Screens.bindServices(this);
    }

    /** The last test's app ends as its process would: its timer, cloud links and workers stop. */
    private void end() {
        Screens.endScreens();
        try {
            // The timer is private to Unito and is reached by reflection. Renaming that field
            // makes every test fail here.
            java.lang.reflect.Field timer = Unito.class.getDeclaredField("timer");
            timer.setAccessible(true);
            if (timer.get(this) != null) {
                ((java.util.Timer) timer.get(this)).cancel();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (getSocketObject() != null) {
            getSocketObject().close();
        }
        disconnect();
        // shutdownNow interrupts running workers, so none of them reaches into the next test's
        // app.
        executor.shutdownNow();
    }
}
