/*
 * Runs one worker loop that takes queued BackgroundDownload requests one at a time, streams each
 * URL to its destination file, and writes status, progress and error back onto the request object
 * that callers poll. The loop counts the shared queue every 100 ms under the queue's lock, polls a
 * request into the static currentDownload and then calls download(), which counts each finished
 * file in downloadedFiles. Once a batch reaches ten files, finished plus still queued, it shows a
 * progress notification built from the static push texts and intent. It resets its counters when
 * it finds the queue empty.
 */
package com.unity3d.backgrounddownload;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvotix.battlesmiths.libs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadThread implements Runnable {
    /**
     * A fixed id makes each update replace the same notification rather than post a new one.
     */
    private static final int PUSH_ID = 943;
    private static final String CHANNEL_WITH_PROGRESS_ID = "channel_with_progress_id";

    private Context mCtx;

    /**
     * Files finished in the current batch, failed or aborted ones included; reset to zero when the
     * queue is found empty.
     */
    private int downloadedFiles;

    /**
     * True while a batch is under way; isPushShowed keeps the notification from being rebuilt for
     * each file.
     */
    private boolean isDownloadStarted;
    private boolean isPushShowed;

    private NotificationManagerCompat notificationManager;
    NotificationChannel channelWithProgress;
    private NotificationCompat.Builder builder;

    private double downloaded;
    private double fileSize;


    DownloadThread(Context mCtx) {
        this.mCtx = mCtx;

    }

    /**
     * Holding the thread's own monitor is what allows wait(100) below. An interrupt from
     * stopThread makes wait throw InterruptedException, which leaves the loop through the catch
     * and ends the thread; any other exception ends it the same way.
     */
    public void run() {
        synchronized (Thread.currentThread()) {
            try {
                int downloadsCount = 0;

                while (true) {
                    synchronized (BackgroundDownload.downloadQueue) {
                        // Counted before the poll, so the count includes the download about to
                        // start.
                        downloadsCount = BackgroundDownload.downloadQueue.size();
                    }

                    if (downloadsCount > 0)
                    {
                        if (!isDownloadStarted)
                        {
                            isDownloadStarted = true;
                            isPushShowed = false;
                        }

                        if (isDownloadStarted)
                        {
                            BackgroundDownload.currentDownload = null;


                            synchronized (BackgroundDownload.downloadQueue)
                            {
                                BackgroundDownload.currentDownload =
                                        BackgroundDownload.downloadQueue.poll();
                            }

                            // clearAll or remove may have emptied the queue since it was counted.
                            if (BackgroundDownload.currentDownload == null)
                            {
                                continue;
                            }

                            // Example: 4 files done and 6 still queued gives 10, so the
                            // notification appears; 4 done and 5 queued stays silent.
                            if (downloadedFiles + downloadsCount >= 10) {
                                if (!isPushShowed)
                                {
                                    showNotificationWithProgress();
                                    isPushShowed = true;
                                }

                                // A count of one means this poll took the last queued item, so the
                                // completion text is shown with zero max and progress, which
                                // removes the bar.
                                if (downloadsCount <= 1)
                                {
                                    updateNotificationWithProgress(BackgroundDownload.pushComplete,
                                            0, 0);
                                }
                                else
                                {
                                    // With 4 done and 6 queued the bar shows 4 of 10.
                                    updateNotificationWithProgress(BackgroundDownload.pushInProgress,
                                            (downloadsCount + downloadedFiles), downloadedFiles);
                                }

                            }

                            download();
                        }
                    }
                    else if (isDownloadStarted)
                    {
                        // The queue is empty here, so this is downloadedFiles alone; a batch of
                        // ten or more has already passed the check above, so builder and
                        // notificationManager are set.
                        if (downloadsCount + downloadedFiles >= 10) {
                            updateNotificationWithProgress(BackgroundDownload.pushComplete,0, 0);
                        }

                        // Reset so the next batch counts from zero and builds a new notification.
                        downloadedFiles = 0;
                        isDownloadStarted = false;
                        isPushShowed = false;
                    }

                    // Waits up to 100 ms and releases the monitor meanwhile, so an idle queue is
                    // checked about ten times a second.
                    Thread.currentThread().wait(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void showNotificationWithProgress() {

        notificationManager = NotificationManagerCompat.from(mCtx);

        // The channel is registered only once per DownloadThread; later batches reuse it.
        if (channelWithProgress == null) {
            channelWithProgress = new NotificationChannel(CHANNEL_WITH_PROGRESS_ID , "Chanel with progress",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channelWithProgress.enableLights(false);
            channelWithProgress.setSound(null, null);
            channelWithProgress.setVibrationPattern(new long[]{0});
            channelWithProgress.enableVibration(true);

            notificationManager.createNotificationChannel(channelWithProgress);
        }

        PendingIntent pendingIntent = null;
        // Android 12 and later require an explicit mutability flag on a PendingIntent, so the flag
        // is chosen by SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(mCtx, 0,
                    BackgroundDownload.mainIntent, PendingIntent.FLAG_MUTABLE );
        }
        else {
            pendingIntent = PendingIntent.getActivity(mCtx, 0,
                    BackgroundDownload.mainIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        }

        builder =
                new NotificationCompat.Builder(mCtx, CHANNEL_WITH_PROGRESS_ID)
                        .setContentTitle(BackgroundDownload.pushTitle)
                        .setContentText(BackgroundDownload.pushInProgress)
                        .setSmallIcon(R.drawable.ic_stat_b)
                        .setProgress(0, 0, false)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_LOW);
    }


    /**
     * Needs showNotificationWithProgress to have run first, since that sets builder and
     * notificationManager. total is the bar's maximum and cur its position.
     */
    private void updateNotificationWithProgress(String text, int total, int cur)
    {
        builder
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(total, cur, false);


        notificationManager.notify(PUSH_ID, builder.build());
    }


    /**
     * Works on the static currentDownload set by run(). Every exit path, HTTP errors and aborts
     * included, passes through the finally block, which counts the file in downloadedFiles and
     * closes the streams and connection.
     */
    public void download() {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection uc = null;

        try {
            URL url = new URL(BackgroundDownload.currentDownload.url);
            uc = (HttpURLConnection) url.openConnection();
            uc.connect();
            // Any status other than 200 fails the request; progress is still set to 1, as on
            // success.
            if (uc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BackgroundDownload.currentDownload.error = "Server returned HTTP " + uc.getResponseCode()
                        + " " + uc.getResponseMessage();
                BackgroundDownload.currentDownload.status = BackgroundDownload.FAIL;
                BackgroundDownload.currentDownload.progress = 1.0f;
                return;
            }

            // This is -1 when the server sends no length; progress then stays unchanged until it
            // is set to 1 at the end.
            int fileSize = uc.getContentLength();

            in = uc.getInputStream();
            File outputFile = new File(BackgroundDownload.currentDownload.destUrl);
            out = new FileOutputStream(outputFile);

            byte[] data = new byte[4096];
            long total = 0;
            int count;
            // Reads up to 4096 bytes at a time until end of stream.
            while ((count = in.read(data)) != -1) {
                // remove() has aborted this download.
                if (BackgroundDownload.currentDownload.status == BackgroundDownload.FAIL)
                    return;
                total += count;
                if (fileSize > 0)
                    BackgroundDownload.currentDownload.progress = (float)total / fileSize;
                out.write(data, 0, count);
            }

            BackgroundDownload.currentDownload.progress = 1.0f;
            BackgroundDownload.currentDownload.status = BackgroundDownload.COMPLETE;

        } catch (Exception e) {
            // Failures while connecting, reading or writing are recorded with the exception's
            // message as the error.
            BackgroundDownload.currentDownload.error = e.getMessage();
            BackgroundDownload.currentDownload.status = BackgroundDownload.FAIL;
            BackgroundDownload.currentDownload.progress = 1.0f;
        } finally {
            downloadedFiles++;
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }

            if (uc != null)
                uc.disconnect();
        }
    }
}
