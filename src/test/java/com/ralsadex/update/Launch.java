/*
 * Runs the real MainActivity under Robolectric against a local UpdateServer that serves a release
 * folder, and prints each new dialog, notification and started activity as a person would see
 * them. The main looper is stepped one task at a time while the loop polls, and with the agree
 * property each dialog's positive button is pressed once. The run ends on an app exit, after 60
 * seconds, or after 5 seconds with no new line printed.
 */
package com.ralsadex.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralsadex.update.base.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import updateserver.UpdateServer;

/**
 * Starts the app as Android would, with Robolectric as the host, against the update server
 * stand-in over a release folder, and prints what a person would see:
 * mvn test -Dtest=Launch -Dreleases=FOLDER [-Dagree]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * The last printed line and when it changed; polling the same state again prints nothing and
     * does not count as progress.
     */
    private String mLast = "";
    private long mLastChange;

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("releases");
        if (folder == null || !new File(folder).isDirectory()) {
            // Without an existing folder there is nothing to serve, so the run refuses to start.
            throw new IllegalArgumentException("give the release folder: -Dreleases=FOLDER");
        }
        UpdateServer server = new UpdateServer(0, new File(folder));
        server.start();
        // Routes the app's plain HTTP through the local server by the standard JVM proxy
        // properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));

        // the device: on Wi-Fi, with the install-time permissions of the manifest granted
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        UpdateTestBase.setNetwork(app, android.net.ConnectivityManager.TYPE_WIFI);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        show("MainActivity started: " + UpdateTestBase.texts(controller.get().getWindow().getDecorView()));
        final boolean[] exited = new boolean[1];
        // The exit listener flags the loop to stop as soon as the update flow exits the app.
        UpdateManager.getInstance(app).setExitAppListener(UpdateTestBase.exitListener(new Runnable() {
            public void run() {
                exited[0] = true;
                show("the app exits");
            }
        }));

        boolean agree = System.getProperty("agree") != null;
        Dialog pressed = null;
        long end = System.currentTimeMillis() + 60000;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        while (!exited[0] && System.currentTimeMillis() < end && System.currentTimeMillis() - mLastChange < 5000) {
            // one task at a time, so that each dialog and notification shows
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // Sleeping while idle gives the update's worker threads time to post their next
                // task.
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show("dialog: " + UpdateTestBase.texts(dialog.getWindow().getDecorView()));
                View positive = dialog.findViewById(R.id.dialog_button2);
                // Each dialog is pressed at most once, and only when its second button exists and
                // is visible.
                if (agree && pressed != dialog && positive != null && positive.isShown()) {
                    pressed = dialog;
                    show("pressed: " + UpdateTestBase.texts(positive));
                    positive.performClick();
                }
            }
            for (Notification notification : shadowOf(nm).getAllNotifications()) {
                show("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // getNextStartedActivity consumes the recorded start, so each installer launch prints
            // once.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                show("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
            }
        }
        controller.pause().stop();
        server.stop();
        System.out.println("launch ended");
    }

    private void show(String line) {
        if (!line.equals(mLast)) {
            mLast = line;
            mLastChange = System.currentTimeMillis();
            System.out.println(line);
        }
    }
}
