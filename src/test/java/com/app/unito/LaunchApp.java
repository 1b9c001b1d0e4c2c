package com.app.unito;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.unito.standin.BleLink;
import com.app.unito.standin.Cloud;
import com.app.unito.standin.WaterSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: the program's start. Starts the stand-in cloud, puts the stand-in water system in
 * range, starts the manifest's
 * launcher activity inside the real application, runs it until the screen settles, prints the
 * screen reached (view tree with ids and texts) and writes it to target/launch.png.
 * Run with: mvn -q test -Dtest=LaunchApp   (left out of the normal test run);
 * add -Dremembered=true to start as after a connection to the stand-in (auto-connect).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The cloud and the BLE link are both up before the app starts, so its first scans and
        // requests find them.
        WaterSystem ws = BleLink.install(Cloud.start(new WaterSystem()));
        // Reads the system property set by -Dremembered=true.
        if (Boolean.getBoolean("remembered")) {
            // Must precede the launch, because the app reads these preferences as it starts.
            Screens.remember(ws);
        }
        Activity shown = Screens.launch();
        System.out.println("Screen reached: " + shown.getClass().getSimpleName());
        dump(shown.getWindow().getDecorView(), "");
        writePng(shown.getWindow().getDecorView(), new File("target/launch.png"));
    }

    static void dump(View v, String indent) {
        // A view that is not visible is skipped with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            // An id without a resource entry throws, and the view is then printed without one.
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception ignored) { }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    static void writePng(View root, File out) {
        try {
            // A root never laid out has size 0, and createBitmap rejects 0, so 1080×1920 is used
            // instead.
            int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screen written to " + out.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No PNG: " + e);
        }
    }
}
