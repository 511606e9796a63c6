/*
 * Exercises BackgroundDownload end to end against a local JDK HttpServer, with Robolectric's
 * application as the Android context. Each test queues downloads into a TemporaryFolder through
 * queue and starts the worker with createThread. It then polls checkFinished through waitFor until
 * the value leaves 0, expecting 1 for success and -1 for failure. Two latches let the server hold
 * the "slow" request, so a test can inspect the notification mid-batch. stopAll releases that hold
 * before stopping and joining the worker, then clears the static queue state that tests share.
 */
package com.unity3d.backgrounddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
    /**
     * Counted down when the server receives the "slow" request, which tells a test the worker is
     * now inside that download.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Stays at 1 so the "slow" handler blocks until a test or stopAll releases it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;

    /** Serves each path's own name as its body; "missing" is a 404 and "slow" waits for slowRelease. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; queue reads it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so "/a" gives the name "a", which also becomes the body.
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.equals("slow")) {
                slowRequested.countDown();
                try {
                    // The wait is bounded at 10 seconds so the handler cannot hang forever; an
                    // interrupt just lets the response go ahead.
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            if (name.equals("missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = name.getBytes(StandardCharsets.UTF_8);
                // The body is the name's UTF-8 bytes, so "a" sends a length of 1.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopAll() throws Exception {
        // Released first so a worker blocked on "slow" can finish; otherwise the 10-second join
        // below could time out and fail the assertion.
        slowRelease.countDown();
        stopWorker();
        // The queue is static and outlives each test, so it is emptied before the next one runs.
        BackgroundDownload.clearAll();
        server.stop(0);
    }

    private static void stopWorker() throws InterruptedException {
        // Read before stopThread, which the tests expect to null backgroundThread, so the thread
        // object can still be joined.
        Thread worker = BackgroundDownload.backgroundThread;
        BackgroundDownload.stopThread();
        if (worker != null) {
            worker.join(10000);
            assertFalse(worker.isAlive());
        }
    }

    /**
     * Uses the name as the hash, so queuing the same name twice can match the same waiting
     * download.
     */
    private BackgroundDownload queue(String name) {
        return queue(name, name);
    }

    private BackgroundDownload queue(String name, String hash) {
        // The URL path is the name, so the server writes the name itself as the file's contents.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        return BackgroundDownload.create(ctx, url, new File(dir.getRoot(), name).getPath(), hash, null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts, so a timeout fails the
        // test instead of hanging.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void waitFinished(BackgroundDownload download) throws InterruptedException {
        // checkFinished is 0 while pending, so either 1 or -1 ends the wait.
        waitFor(() -> download.checkFinished() != 0);
    }

    private Notification onlyNotification() {
        StatusBarNotification[] active = notifications.getActiveNotifications();
        // Null unless exactly one notification is active, so a caller that dereferences it fails
        // when there are none or several.
        return active.length == 1 ? active[0].getNotification() : null;
    }

    @Test
    public void workerStartsAndStops() throws Exception {
        BackgroundDownload.createThread(ctx);
        BackgroundDownload download = queue("a");
        waitFinished(download);
        assertEquals(1, download.checkFinished());
        stopWorker();
        assertNull(BackgroundDownload.backgroundThread);
    }

    @Test
    public void queuedFileIsSavedAndAQueuedHashIsShared() throws Exception {
        BackgroundDownload download = queue("a");
        // While still queued, the same hash returns the very same object.
        assertSame(download, queue("a"));
        assertNotSame(download, queue("b"));
        // Downloads without a hash are never matched.
        assertNotSame(queue("c", null), queue("d", null));
        BackgroundDownload.createThread(ctx);
        waitFinished(download);
        assertEquals(1, download.checkFinished());
        assertEquals(1.0f, download.getProgress(), 0f);
        // The saved file holds the body, which the server made equal to the name.
        assertEquals("a", Files.readString(dir.getRoot().toPath().resolve("a")));
        // Once taken by the worker, the download is no longer matched.
        assertNotSame(download, queue("a"));
    }

    @Test
    public void failedDownloadsReportTheirError() throws Exception {
        int closedPort;
        // Binds and then closes a socket to get a port with nothing listening, so a connection
        // there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        BackgroundDownload missing = queue("missing");
        BackgroundDownload unreachable = BackgroundDownload.create(ctx, "http://127.0.0.1:" + closedPort + "/a",
                new File(dir.getRoot(), "unreachable").getPath(), "unreachable", null);
        BackgroundDownload.createThread(ctx);
        // Only unreachable is awaited; the checks on missing, queued before it, rely on it having
        // finished by then.
        waitFinished(unreachable);
        assertEquals(-1, missing.checkFinished());
        // A 404 still reports full progress.
        assertEquals(1.0f, missing.getProgress(), 0f);
        assertEquals("Server returned HTTP 404 Not Found", missing.getError());
        assertEquals(-1, unreachable.checkFinished());
        assertEquals("Connection refused", unreachable.getError());
    }

    @Test
    public void removeAbortsOnlyADownloadInProgress() throws Exception {
        BackgroundDownload.createThread(ctx);
        BackgroundDownload finished = queue("a");
        waitFinished(finished);
        // With the worker stopped, b stays waiting, so remove can abort it while the finished a
        // keeps its result and no error.
        stopWorker();
        BackgroundDownload waiting = queue("b");
        finished.remove();
        waiting.remove();
        assertEquals(1, finished.checkFinished());
        assertNull(finished.getError());
        assertEquals(-1, waiting.checkFinished());
        assertEquals("Aborted", waiting.getError());
    }

    @Test
    public void clearAllDropsWaitingDownloads() throws Exception {
        BackgroundDownload dropped = queue("a");
        BackgroundDownload.clearAll();
        BackgroundDownload kept = queue("b");
        BackgroundDownload.createThread(ctx);
        waitFinished(kept);
        // The dropped download never ran, so it stays at 0 and its file is never written.
        assertEquals(0, dropped.checkFinished());
        assertFalse(new File(dir.getRoot(), "a").exists());

        // clearAll between the worker's count and its poll leaves it nothing to take; it goes on.
        CountDownLatch cleared = new CountDownLatch(1);
        // Swaps the static queue for a list whose size() empties the queue the first time it sees
        // an entry, reproducing a clear between the worker's size check and its poll.
        BackgroundDownload.downloadQueue = new LinkedList<BackgroundDownload>() {
            @Override
            public int size() {
                int size = super.size();
                // The latch makes this happen once; later size() calls behave normally.
                if (size > 0 && cleared.getCount() > 0) {
                    BackgroundDownload.clearAll();
                    cleared.countDown();
                }
                return size;
            }
        };
        // c sets off the clear and is lost; d then shows that the worker kept running after
        // finding nothing to poll.
        queue("c");
        assertTrue(cleared.await(10, TimeUnit.SECONDS));
        BackgroundDownload afterClear = queue("d");
        waitFinished(afterClear);
        assertEquals(1, afterClear.checkFinished());
    }

    @Test
    public void batchOfTenShowsOneProgressNotification() throws Exception {
        BackgroundDownload.setPushData("Title", "Downloading", "Done", new Intent().setClassName(ctx, "Game"));
        for (int i = 0; i < 10; i++) {
            // Index 4 is "slow", so the worker blocks on the fifth file with four done.
            queue(i == 4 ? "slow" : "f" + i);
        }
        BackgroundDownload.createThread(ctx);
        // While the fifth file downloads, four of ten are done.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        Notification shown = onlyNotification();
        // Progress is expected as a count of files, here 4 of a maximum of 10.
        assertEquals(4, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Downloading", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(10, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNotNull(shown.getSmallIcon().loadDrawable(ctx));
        slowRelease.countDown();
        // Once the slow file is released and the batch ends, the same single notification switches
        // to the done text.
        waitFor(() -> "Done".equals(onlyNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        // The final notification is expected to carry a progress maximum of 0.
        assertEquals(0, onlyNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void batchOfNineShowsNoNotification() throws Exception {
        BackgroundDownload.setPushData("Title", "Downloading", "Done", new Intent().setClassName(ctx, "Game"));
        BackgroundDownload last = null;
        for (int i = 0; i < 9; i++) {
            last = queue("f" + i);
        }
        BackgroundDownload.createThread(ctx);
        waitFinished(last);
        stopWorker();
        // Nine files, one fewer than the batch above, show no notification, so the tests place the
        // cutoff between nine and ten.
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
