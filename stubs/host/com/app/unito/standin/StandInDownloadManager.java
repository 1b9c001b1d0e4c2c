// Stand-in for Android's DownloadManager (a Robolectric shadow, registered in robolectric.properties), used by the tests and the start command.
package com.app.unito.standin;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric's DownloadManager only records requests; this one also downloads, as Android does:
 * enqueue fetches the request's URL on a worker thread into its destination file (a file:// URI;
 * the app's cache when none is set), keeps the status, size and bytes that query reports, and
 * then broadcasts ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID to the app, whether the
 * download succeeded or failed. remove cancels a download and deletes its file; a removed
 * download broadcasts nothing.
 */
@Implements(DownloadManager.class)
public class StandInDownloadManager extends ShadowDownloadManager {

    /** Each download's file, while it is known (not removed). */
    private static final Map<Long, File> targets = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        Application app = RuntimeEnvironment.getApplication();
        File target = shadow.getDestination() != null ? new File(shadow.getDestination().getPath())
                : new File(app.getCacheDir(), shadow.getUri().getLastPathSegment());
        targets.put(id, target);
        // Starts as STATUS_RUNNING; Android reports STATUS_PENDING until the download begins.
        shadow.setStatus(DownloadManager.STATUS_RUNNING);
        Thread worker = new Thread(() -> {
            boolean ok = fetch(id, shadow, target);
            if (targets.get(id) != target || app != RuntimeEnvironment.getApplication()) {
                return;
            }
            shadow.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(done));
        }, "download-" + id);
        worker.setDaemon(true);
        worker.start();
        return id;
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        for (long id : ids) {
            File target = targets.remove(id);
            if (target != null) {
                target.delete();
            }
        }
        return super.remove(ids);
    }

    /** Downloads into a part file and moves it into place whole unless removed meanwhile; false on any failure. */
    private static boolean fetch(long id, ShadowRequest request, File target) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            // Any non-200 reply or IOException fails at once; Android retries, meanwhile reporting
            // STATUS_PAUSED.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            request.setTotalSize(connection.getContentLengthLong());
            File part = new File(target.getPath() + ".part");
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream()) {
                // Bytes so far is set only after the whole copy; Android updates it as data
                // arrives.
                request.setBytesSoFar(Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING));
            }
            if (targets.get(id) != target) {
                part.delete();
                return false;
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
