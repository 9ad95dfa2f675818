/*
 * Drives the update check end to end against releases published through the UpdateTestBase
 * helpers: the offer dialog and declining it, server tip texts fetched once per process, the
 * remembered new version across restarts, server and request settings from meta-data, and the
 * preloaded boot-count gate.
 */
package com.ralsadex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.ConnectivityManager;

import com.ralsadex.update.base.impl.UCUpdateProvider;
import com.ralsadex.update.utils.UrlConfig;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The automatic check and its ask dialog, tips, the cached version, settings. */
public class CheckTest extends UpdateTestBase {

    @Test
    public void newerBuildIsOfferedAndNotNowStops() throws Exception {
        release(2, 0, "Faster checks.", 300000);
        start();
        Dialog dialog = awaitDialog("Faster checks.");
        List<String> texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts.contains("Update available"));
        assertTrue(texts.contains(app.getString(R.string.update_notify_tip)));
        assertTrue(texts.contains("Update now"));
        // The first button declines; afterwards neither a downloaded APK nor a started activity
        // may exist.
        click(dialog, R.id.dialog_button1);
        awaitIdle();
        assertFalse(cachedApk().exists());
        assertNull(org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tipsOfTheLanguageAreFetchedOnceAndShown() throws Exception {
        release(2, 0, "new", 300000);
        // The tips file is named by the lowercased locale, so en_US looks for
        // tips_en_us.properties.
        String language = app.getResources().getConfiguration().locale.toString().toLowerCase();
        write("tips_" + language + ".properties", "update_ask_tip=Fresh from the server\n");
        start();
        Dialog dialog = awaitDialog("Fresh from the server");
        assertFalse(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.update_notify_tip)));
        click(dialog, R.id.dialog_button1);
        awaitIdle();

        // The server text changes, yet the next manual check still shows the first text, proving
        // the tips are not fetched again in this process.
        write("tips_" + language + ".properties", "update_ask_tip=Changed on the server\n");
        instance().startUpgrade(activity, 1);
        click(awaitDialog("Fresh from the server"), R.id.dialog_button1);
        awaitIdle();
    }

    @Test
    public void cachedVersionSurvivesARestartUntilNothingIsNewer() throws Exception {
        release(2, 0, "new", 300000);
        start();
        click(awaitDialog("new"), R.id.dialog_button1);
        awaitIdle();
        // After the simulated restart with mobile data set, the new version is expected to come
        // from what the first run kept.
        resetProcess();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        start();
        assertTrue(instance().hasNewVersion());

        // Publishing the installed version makes the manual check say No updates, which must clear
        // the remembered version now and after another restart.
        release(installedVersion(), 0, "same", 300000);
        instance().startUpgrade(activity, 1);
        awaitDialog("No updates");
        awaitIdle();
        assertFalse(instance().hasNewVersion());
        resetProcess();
        start();
        assertFalse(instance().hasNewVersion());
    }

    @Test
    public void settingsPickTheServerAndReachTheRequest() throws Exception {
        UrlConfig.init(app);
        assertEquals("http://update-global.example/version/updateVersion", UrlConfig.getUpdateVersionURL());
        assertEquals("http://update-global.example/version/getApkLanguageJson", UrlConfig.getApkLanguageURL());
        // DOMAIN_VERSION picks the server host; each change takes effect only after another
        // UrlConfig.init.
        meta("DOMAIN_VERSION", "china");
        UrlConfig.init(app);
        assertTrue(UrlConfig.getUpdateVersionURL().startsWith("http://update-domestic.example/"));
        meta("DOMAIN_VERSION", "TESTING");
        UrlConfig.init(app);
        assertTrue(UrlConfig.getUpdateVersionURL().startsWith("http://update-testing.example/"));

        meta("REGION", "eu");
        meta("CHANNEL", "store");
        meta("SCOPE", "all");
        // The region, channel and scope meta-data reach the request under the keys region, reqFrom
        // and scope.
        Map<String, String> params = new UCUpdateProvider(app, "account").getParams();
        assertEquals("eu", params.get("region"));
        assertEquals("store", params.get("reqFrom"));
        assertEquals("all", params.get("scope"));
    }

    @Test
    public void preloadedBuildBelowItsBootCountIsNotAsked() throws Exception {
        meta("PRELOADED", "true");
        meta("BOOT_COUNT_LIMIT", "3");
        release(2, 0, "new", 300000);
        start();
        awaitIdle();
        // The newer version is found, but no dialog asks while the boot count does not exceed the
        // limit of 3.
        assertTrue(instance().hasNewVersion());
        assertNull(showingDialog());
    }
}
