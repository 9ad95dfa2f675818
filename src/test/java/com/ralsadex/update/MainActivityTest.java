/*
 * Checks MainActivity's update entry points: the automatic check with mode 0, which answers 5 when
 * it does not run, and the manual check with mode 1 behind the button, with its loading dialog,
 * the app's own MyDialog, the no-updates dialog, the finishing-activity case and the no-network
 * answer -6.
 */
package com.ralsadex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.ConnectivityManager;

import com.ralsadex.update.base.UpdateEvent;
import com.ralsadex.update.dialog.LoadingDialog;

import org.junit.Test;

import java.util.List;

/** The start's automatic check, and the manual check behind the button. */
public class MainActivityTest extends UpdateTestBase {

    @Test
    public void automaticCheckNeedsWifiAndWaitsADay() throws Exception {
        release(2, 0, "new", 300000);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        start();
        assertEquals("Check for updates", ((android.widget.Button) activity.findViewById(R.id.btn_check_update)).getText());
        assertFalse(instance().ismUpdating());
        // On mobile data the automatic check returns 5 and nothing is updating.
        assertEquals(5, instance().startUpgrade(activity, 0));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi it returns 0 and offers the release.
        assertEquals(0, instance().startUpgrade(activity, 0));
        click(awaitDialog("new"), R.id.dialog_button1);
        awaitIdle();
        // Right after one check, another automatic check returns 5 even on Wi-Fi.
        assertEquals(5, instance().startUpgrade(activity, 0));
        assertFalse(instance().ismUpdating());
    }

    @Test
    public void manualCheckShowsLoadingThenMyDialog() throws Exception {
        release(2, 0, "new", 300000);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        start();
        List<UpdateEvent> events = collect(UpdateEvent.class);
        activity.findViewById(R.id.btn_check_update).performClick();
        // A loading dialog shows while the check runs, before the offer.
        awaitDialog("Checking for updates…");
        assertTrue(showingDialog() instanceof LoadingDialog);
        Dialog dialog = awaitDialog("Not now");
        // The offer uses MyDialog, which carries the Not now text.
        assertTrue(dialog instanceof MyDialog);
        click(dialog, R.id.dialog_button1);
        awaitIdle();
        until(() -> events.size() == 2);
        // Two events are posted, 2 and then 4, and no dialog remains after declining.
        assertEquals(2, events.get(0).event);
        assertEquals(4, events.get(1).event);
        assertNull(showingDialog());
    }

    @Test
    public void checkFromAFinishingActivityEndsWithoutAsking() throws Exception {
        release(2, 0, "new", 300000);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        start().finish();
        // The check still starts and returns 0, but a finishing activity gets no dialog.
        assertEquals(0, instance().startUpgrade(activity, 1));
        awaitIdle();
        assertNull(showingDialog());
    }

    @Test
    public void manualCheckWithNothingNewerSaysNoUpdates() throws Exception {
        release(installedVersion(), 0, "same", 300000);
        start();
        List<UpdateEvent> events = collect(UpdateEvent.class);
        activity.findViewById(R.id.btn_check_update).performClick();
        Dialog dialog = awaitDialog("You already have the latest version.");
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("No updates"));
        until(() -> events.size() == 2);
        assertEquals(4, events.get(1).event);
        // The final event 4 carries status 2 when nothing is newer.
        assertEquals(2, events.get(1).status);
    }

    @Test
    public void manualCheckWithoutNetworkTellsSo() throws Exception {
        setNetwork(-1);
        start();
        activity.findViewById(R.id.btn_check_update).performClick();
        awaitDialog(app.getString(R.string.tip_network_error));
        // Without a connection startUpgrade returns -6, the no-network status.
        assertEquals(-6, instance().startUpgrade(activity, 1));
    }
}
