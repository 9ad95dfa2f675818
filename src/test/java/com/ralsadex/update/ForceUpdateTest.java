/*
 * Covers the forced update: declining it stops running services and exits the app, agreeing moves
 * to a progress dialog that can retry a failed download before installing and exiting, and a
 * caller's confirmer, notifier and force dialog replace the built-in ones. The calls list records
 * what each hook receives, in order.
 */
package com.ralsadex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.ralsadex.update.base.IUpdateNotify;
import com.ralsadex.update.base.NewVersionInfo;
import com.ralsadex.update.base.UpdateConfirmer;
import com.ralsadex.update.dialog.DefaultForceUpdateDialog;
import com.ralsadex.update.dialog.ForceUpdateDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The forced update, and the hooks a caller sets. */
public class ForceUpdateTest extends UpdateTestBase {
    /**
     * Appended to by the hooks in the third test; its first entry shows which hook ran first.
     */
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void decliningAForcedUpdateStopsServicesAndExits() throws Exception {
        release(2, 1, "required", 300000);
        start();
        List<String> texts = texts(awaitDialog("required").getWindow().getDecorView());
        assertTrue(texts.contains("Update now"));
        // A forced offer has no decline button.
        assertFalse(texts.contains("Not now"));
        // This created UpdateService must be told to stop itself once the forced offer is
        // declined.
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();

        // Dismissing the forced dialog counts as declining it.
        showingDialog().dismiss();
        until(() -> exits.size() == 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void agreeingShowsProgressRetriesAFailureThenInstallsAndExits() throws Exception {
        release(2, 1, "required", 300000);
        start();
        Dialog ask = awaitDialog("required");
        // This server closes every exchange without an answer, so the first download attempt
        // fails.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> exchange.close());
        refusing.start();
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        click(ask, R.id.dialog_button2);
        // The forced flow replaces the ask dialog with DefaultForceUpdateDialog, whose error tip
        // appears after the failure.
        until(() -> showingDialog() instanceof DefaultForceUpdateDialog
                && showingDialog().findViewById(R.id.download_error_tip).isShown());
        Dialog force = showingDialog();
        refusing.stop(0);

        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The refresh icon retries by starting UpdateService; the test runs that start itself.
        force.findViewById(R.id.iv_refresh).performClick();
        Intent retry = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(UpdateService.class, retry).create().startCommand(0, 1);
        until(() -> texts(force.getWindow().getDecorView()).contains("Downloading(0%)"));
        // A new attempt hides the error tip again while progress starts at 0%.
        assertFalse(force.findViewById(R.id.download_error_tip).isShown());

        assertEquals(Uri.fromFile(cachedApk()), awaitInstall().getData());
        // A successful install ends with one exit and the progress dialog closed.
        until(() -> exits.size() == 1 && !force.isShowing());
    }

    @Test
    public void hooksSetByTheCallerAreUsed() throws Exception {
        release(2, 0, "asked", 300000);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        start();
        instance().setUpdateConfirmer(new UpdateConfirmer() {
            public int confirmUpdate(NewVersionInfo info) {
                calls.add("confirm " + info.description);
                // Returning UC_ERROR_AGREE lets the download start with no click from the test.
                return UC_ERROR_AGREE;
            }

            public void tipLatest() {
            }

            public void tipErrorMessage(String status) {
            }

            public void tipCheckingUpdate() {
            }

            public void cancel() {
            }

            public void cancelLoadingTip() {
            }

            public void setActivity(Activity activity) {
            }
        });
        // The finish notification through this hook, with version code 2, is what ends the first
        // half.
        instance().setUpdateNotify(new IUpdateNotify() {
            public void showFinishNotification(NewVersionInfo info) {
                calls.add("finished " + info.versionCode);
            }

            public void showErrorNotification(NewVersionInfo info, int err) {
            }

            public void showProgressNotification(NewVersionInfo info, int progress) {
            }
        });
        instance().startUpgrade(activity, 1);
        until(() -> calls.contains("finished 2"));
        assertEquals("confirm asked", calls.get(0));
        awaitIdle();

        release(3, 1, "required", 300000);
        // For a forced release the custom dialog receives the version info and progress, and the
        // confirmer is still asked too.
        instance().setCustomerForceUpdateDialog(new ForceUpdateDialog(activity) {
            public void setVersionInfo(NewVersionInfo info) {
                calls.add("force dialog " + info.versionCode);
            }

            public void setDownloadProgress(int progress) {
                calls.add("force progress");
            }

            public void notifyDownloadFail(NewVersionInfo info) {
            }
        });
        instance().startUpgrade(activity, 1);
        until(() -> exits.size() == 1);
        assertTrue(calls.contains("confirm required"));
        assertTrue(calls.contains("force dialog 3"));
        assertTrue(calls.contains("force progress"));
    }
}
