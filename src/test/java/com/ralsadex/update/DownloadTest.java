/*
 * Exercises the APK download against local HTTP servers reached through the http.proxyPort
 * property: a full download with notifications and install, a download broken off halfway and
 * resumed through UpdateService from its offset, a resume started before any activity, stopping
 * during confirmation and mid-download, and the completion receiver. Robolectric does not run
 * started services on its own, so the tests take the recorded start intent and drive UpdateService
 * themselves.
 */
package com.ralsadex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralsadex.update.base.DownloadEvent;
import com.ralsadex.update.base.UpdateEvent;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Download, resume, install, stop, and the service that resumes. */
public class DownloadTest extends UpdateTestBase {
    /**
     * Released only by the stop test after stopUpgrade, so the holding server can finish; the
     * broken-off variant waits zero seconds and never needs it.
     */
    private final CountDownLatch mHold = new CountDownLatch(1);

    /** A server that sends half of the APK, then holds the connection or breaks it off. */
    private void proxyToHalfServer(final boolean hold) throws Exception {
        // Port 0 lets the system choose a free port, read back below when pointing the proxy here.
        HttpServer half = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        half.createContext("/", exchange -> {
            // Announces the full length but writes only half, e.g. 300 of 600 bytes, so the client
            // receives a short body.
            exchange.sendResponseHeaders(200, apk.length);
            OutputStream out = exchange.getResponseBody();
            out.write(apk, 0, apk.length / 2);
            out.flush();
            try {
                mHold.await(hold ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.close(); // short of its length: broken off
        });
        half.start();
        System.setProperty("http.proxyPort", String.valueOf(half.getAddress().getPort()));
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Only the first notification is examined; null when none is posted.
        return all.isEmpty() ? null : all.get(0);
    }

    private String notificationText() {
        Notification n = notification();
        // An empty string instead of null lets the until conditions call startsWith and equals
        // without a null check.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void agreeingDownloadsNotifiesAndInstalls() throws Exception {
        release(2, 0, "new", 300000);
        start();
        // The second button agrees to the update.
        click(awaitDialog("new"), R.id.dialog_button2);
        until(() -> notificationText().startsWith("Downloading("));
        until(() -> notificationText().equals(app.getString(R.string.downloaded_finish)));
        Intent install = awaitInstall();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(cachedApk()), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(cachedApk().toPath()));

        // Tapping the finished notification opens the installer again and removes the
        // notification.
        notification().contentIntent.send();
        assertEquals(Uri.fromFile(cachedApk()), awaitInstall().getData());
        assertNull(notification());
    }

    @Test
    public void brokenOffDownloadResumesThroughTheServiceFromWhereItStopped() throws Exception {
        release(2, 0, "new", 300000);
        start();
        proxyToHalfServer(false);
        click(awaitDialog("new"), R.id.dialog_button2);
        until(() -> notificationText().equals(app.getString(R.string.update_download_fail)));
        awaitIdle();

        // The full server is restored before resuming so the rest of the file can arrive.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        List<DownloadEvent> downloads = collect(DownloadEvent.class);
        notification().contentIntent.send();
        // Runs the pending intent's work on the main looper so the service start gets recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent resume = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(UpdateService.RESUME_DOWNLOAD_INTENT, resume.getAction());
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, resume).create();
        service.startCommand(0, 1);

        assertEquals(Uri.fromFile(cachedApk()), awaitInstall().getData());
        assertArrayEquals(apk, Files.readAllBytes(cachedApk().toPath()));
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        // The second collected download event must be a start whose extra is above zero, a start
        // from the bytes already on disk.
        assertEquals(DownloadEvent.DE_START, downloads.get(1).event);
        assertTrue("resumed part way", downloads.get(1).extra > 0);
    }

    @Test
    public void resumeFromTheServiceBeforeAnyActivityAndCacheChecksThenInstalls() throws Exception {
        release(2, 0, "new", 300000);
        Intent resume = new Intent(app, UpdateService.class).setAction(UpdateService.RESUME_DOWNLOAD_INTENT);
        Robolectric.buildService(UpdateService.class, resume).create().startCommand(0, 1);
        recordExits(instance());
        assertEquals(Uri.fromFile(cachedApk()), awaitInstall().getData());
        assertArrayEquals(apk, Files.readAllBytes(cachedApk().toPath()));
    }

    @Test
    public void stopEndsTheConfirmationAndTheDownload() throws Exception {
        release(2, 0, "new", 300000);
        setNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        start();
        List<UpdateEvent> events = collect(UpdateEvent.class);
        instance().startUpgrade(activity, 1);
        awaitDialog("new");
        instance().stopUpgrade();
        // stopUpgrade must have ended the worker thread by the time it returns.
        assertFalse(updateThreadAlive());
        until(() -> events.size() == 2);
        // The second event carries -5, the cancelled status.
        assertEquals(-5, events.get(1).status);
        assertNull(showingDialog());

        List<DownloadEvent> downloads = collect(DownloadEvent.class);
        instance().startUpgrade(activity, 1);
        Dialog dialog = awaitDialog("new");
        // The holding server keeps the download open half done, so the stop lands mid-transfer.
        proxyToHalfServer(true);
        click(dialog, R.id.dialog_button2);
        until(() -> downloads.size() > 1);
        instance().stopUpgrade();
        // Lets the held exchange close instead of waiting out its ten seconds.
        mHold.countDown();
        assertFalse(updateThreadAlive());
        until(() -> events.get(events.size() - 1).event == UpdateEvent.UE_FAIL);
        assertEquals(-5, events.get(events.size() - 1).status);
    }

    @Test
    public void receiverInstallsAndExitsOnlyWithAPath() throws Exception {
        start();
        APKDownloadReceiver receiver = new APKDownloadReceiver();
        // Without a path extra the receiver starts nothing and requests no exit.
        receiver.onReceive(app, new Intent(APKDownloadReceiver.DOWNLOAD_COMPLETE_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertTrue(exits.isEmpty());

        // With a path and forceUpdate true it opens the installer on that file and requests
        // exactly one exit.
        receiver.onReceive(app, new Intent(APKDownloadReceiver.DOWNLOAD_COMPLETE_ACTION)
                .putExtra("path", "/data/app.apk").putExtra("forceUpdate", true));
        assertEquals("file:///data/app.apk", awaitInstall().getDataString());
        until(() -> exits.size() == 1);
    }
}
