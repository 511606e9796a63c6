package com.unity3d.backgrounddownload;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

public class BackgroundDownload {
    /**
     * Accesses lock this queue, because the download thread counts and polls it at the same time.
     */
    public static Queue<BackgroundDownload> downloadQueue = new LinkedList<>();
    public static BackgroundDownload currentDownload;

    static final int DOWNLOADING = 0;
    static final int COMPLETE = 1;
    static final int FAIL = -1;

    public Context ctx;

    public volatile int status = DOWNLOADING;
    public volatile float progress;
    public String url;
    public String destUrl;
    public String error;
    public String hash;
    public String hashPath;

    public static Thread backgroundThread;
    public static String pushTitle;
    public static String pushInProgress;
    public static String pushComplete;
    public static Intent mainIntent;

    public static void createThread(Context mCtx) {
        DownloadThread backgroundDownloadThread = new DownloadThread(mCtx);
        backgroundThread = new Thread(backgroundDownloadThread);
        backgroundThread.start();
    }

    public static void stopThread() {
        if (backgroundThread != null) {
            // The download thread's loop ends when its wait() throws InterruptedException from
            // this interrupt.
            backgroundThread.interrupt();
            backgroundThread = null;
        }
    }

    public int checkFinished() {
        return status;
    }

    public float getProgress() {
        return this.progress;
    }

    public String getError() {
        return this.error;
    }

    /**
     * Only a download still in progress is marked failed and taken out of the queue; the download
     * thread stops one it is running. A finished result, complete or failed, is kept.
     */
    public void remove() {
        if (this.checkFinished() == DOWNLOADING) {
            this.status = FAIL;
            this.error = "Aborted";
            synchronized (BackgroundDownload.downloadQueue) {
                downloadQueue.remove(this);
            }
        }
    }

    public static void setPushData(String title, String message, String completeMessage, Intent intent) {
        pushTitle = title;
        pushInProgress = message;
        pushComplete = completeMessage;
        mainIntent = intent;
    }

    public static BackgroundDownload create(Context ctx, String url, String dest, String hash, String hashPath) {
        BackgroundDownload download = null;

        synchronized (BackgroundDownload.downloadQueue) {
            // A request whose hash matches a queued download gets that object back instead of a
            // second entry. A null hash matches nothing. The download already taken by the thread
            // is no longer in the queue, so it is not matched.
            download = downloadQueue.stream().filter(m -> hash != null && Objects.equals(m.hash, hash)).findFirst().orElse(null);
        }

        if (download == null) {
            download = new BackgroundDownload(ctx);
            download.url = url;
            download.destUrl = dest;

            download.hash = hash;
            download.hashPath = hashPath;

            synchronized (BackgroundDownload.downloadQueue) {
                downloadQueue.add(download);
            }
        }

        return download;
    }

    public static void clearAll() {
        synchronized (BackgroundDownload.downloadQueue) {
            // Drops only waiting downloads. A file the thread has already polled is still
            // downloaded.
            downloadQueue.clear();
        }
    }

    private BackgroundDownload(Context ctx) {
        this.ctx = ctx;
    }
}
