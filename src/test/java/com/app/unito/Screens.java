package com.app.unito;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the program as Android would between screens: runs the main looper (and lets worker
 * threads run) and starts each activity the app starts, until nothing new happens.
 */
public final class Screens {
    private static Activity current;

    private Screens() { }

    /** Runs the app until it settles and returns the activity on top. */
    public static Activity settle() {
        return run(Duration.ofSeconds(30));
    }

    /** Runs the app for the given (virtual) time, starting the activities it starts. */
    public static Activity run(Duration time) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long steps = Math.max(1, time.toMillis() / 100);
        for (long i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = app.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = start(next);
            }
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        ShadowLooper.idleMainLooper();
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records the activity a caller started itself. */
    public static void started(Activity activity) {
        current = activity;
    }
}
