/*
 * Plays the game's part from the command line: reads space-separated URLs and a destination
 * directory from system properties and queues one download per URL. It then polls every half
 * second until no download reports 0 from checkFinished, printing each one's status, progress and
 * error on every pass. At the end it prints the active notifications and stops the worker.
 */
package com.unity3d.backgrounddownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start: plays the game's part, with Robolectric as the Android host. It is not a test, and
 * the test command skips it. Run it with
 * mvn -q test -Dtest=DownloadExample -Durls="URL URL ..." -Ddest=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void run() throws InterruptedException {
        String urls = System.getProperty("urls", "").trim();
        if (urls.isEmpty()) {
            System.out.println("usage: mvn -q test -Dtest=DownloadExample -Durls=\"URL URL ...\" -Ddest=DIR");
            return;
        }
        // Defaults to the working directory; the mkdirs result is ignored, so an existing
        // directory is fine.
        File dest = new File(System.getProperty("dest", "."));
        dest.mkdirs();
        Context ctx = RuntimeEnvironment.getApplication();

        BackgroundDownload.setPushData("Game data", "Downloading files", "Download complete",
                new Intent().setClassName(ctx, "Game"));
        // The worker starts before anything is queued and takes downloads as create adds them.
        BackgroundDownload.createThread(ctx);
        // The file's name is its hash, so a URL given twice is one download.
        Map<String, BackgroundDownload> downloads = new LinkedHashMap<>();
        for (String url : urls.split("\\s+")) {
            // Keeps the last path segment, so a URL ending in /x/data.bin gives data.bin.
            String name = url.substring(url.lastIndexOf('/') + 1);
            // The name doubles as the hash, so a repeated name returns the same download and
            // overwrites its own map entry.
            downloads.put(name, BackgroundDownload.create(ctx, url, new File(dest, name).getPath(), name, null));
        }

        boolean downloading = true;
        while (downloading) {
            Thread.sleep(500);
            downloading = false;
            for (Map.Entry<String, BackgroundDownload> entry : downloads.entrySet()) {
                BackgroundDownload download = entry.getValue();
                // Only pending downloads keep the loop going; a failed one, -1, counts as
                // finished.
                downloading |= download.checkFinished() == 0;
                System.out.println(entry.getKey() + ": " + download.checkFinished() + " progress "
                        + download.getProgress() + (download.getError() == null ? "" : " " + download.getError()));
            }
        }

        for (StatusBarNotification shown : ctx.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = shown.getNotification().extras;
            System.out.println("notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + ", "
                    + extras.getCharSequence(Notification.EXTRA_TEXT) + ", progress "
                    + extras.getInt(Notification.EXTRA_PROGRESS) + " of " + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        // Called only after every download has a result, so the worker is stopped once the batch
        // is over.
        BackgroundDownload.stopThread();
    }
}
