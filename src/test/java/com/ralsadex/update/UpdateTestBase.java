package com.ralsadex.update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsadex.framework.notification.NotificationCenter;
import com.ralsadex.framework.notification.Subscriber;
import com.ralsadex.update.base.ConfigureListener;
import com.ralsadex.update.base.NewVersionInfo;
import com.ralsadex.update.base.UpdateManager;
import com.ralsadex.update.utils.ServiceContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import updateserver.UpdateServer;

/**
 * Runs the app against the update server stand-in over a release folder, reached through the
 * JVM's proxy settings; resets the process-wide state that a new process would not have.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UpdateTestBase {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();

    protected UpdateServer server;
    protected Context app;
    protected byte[] apk;
    protected final List<Integer> exits = new ArrayList<Integer>();
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        resetProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        server = new UpdateServer(0, releases.getRoot());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void stopServer() throws Exception {
        if (instance() != null) {
            instance().stopUpgrade();
        }
        server.stop();
        resetProcess();
    }

    /** Clears what a process keeps in statics: a new test is a new process. */
    static void resetProcess() throws Exception {
        setStatic(UpdateManager.class, "instance", null);
        setStatic(ServiceContext.class, "_instance", null);
        ((Map<?, ?>) field(NotificationCenter.class, "mSubscribers").get(NotificationCenter.defaultCenter())).clear();
    }

    static UpdateManager instance() throws Exception {
        return (UpdateManager) field(UpdateManager.class, "instance").get(null);
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        field(owner, name).set(null, value);
    }

    /** The device's active network: a ConnectivityManager type, or -1 for none. */
    protected void setNetwork(int type) {
        setNetwork(app, type);
    }

    static void setNetwork(Context app, int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A release of this app in the folder, with an APK of the given size. */
    protected File release(int versionCode, int forceUpdate, String description, int size) throws IOException {
        apk = new byte[size];
        new Random(versionCode).nextBytes(apk);
        File file = releases.newFile("app-" + versionCode + ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk);
        }
        write("com.ralsadex.update.properties", "versionCode=" + versionCode + "\nversionName=" + versionCode
                + ".0\nforceUpdate=" + forceUpdate + "\ndescription=" + description + "\napk=" + file.getName() + "\n");
        return file;
    }

    void write(String name, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(releases.getRoot(), name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    protected int installedVersion() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        return info.versionCode;
    }

    /** Sets a meta-data value of the application, as its manifest would. */
    void meta(String key, String value) {
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(key, value);
    }

    /** Starts the app as Android does; exits are recorded. */
    protected MainActivity start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        recordExits(instance());
        return activity;
    }

    /** The events of a type that the app publishes from now on. */
    static <T> List<T> collect(Class<T> type) {
        final List<T> list = new ArrayList<T>();
        NotificationCenter.defaultCenter().subscriber(type, new Subscriber<T>() {
            public void onEvent(T event) {
                list.add(event);
            }
        });
        return list;
    }

    /** Waits for a showing dialog with the text. */
    static Dialog awaitDialog(final String text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return showingDialog() != null && texts(showingDialog().getWindow().getDecorView()).contains(text);
            }
        });
        return showingDialog();
    }

    static void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
    }

    /** Waits for the installer to be started, and returns its intent. */
    Intent awaitInstall() throws Exception {
        final Intent[] started = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Waits for the update thread to end. */
    void awaitIdle() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !instance().ismUpdating() && !updateThreadAlive();
            }
        });
    }

    static boolean updateThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("update".equals(thread.getName()) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    File cachedApk() {
        return new File(app.getFilesDir(), "ralsadex/cache/com.ralsadex.update.apk");
    }

    /** Records ExitEvents in place of ending the process. */
    void recordExits(UpdateManager manager) {
        manager.setExitAppListener(exitListener(new Runnable() {
            public void run() {
                exits.add(exits.size());
            }
        }));
    }

    /** The default settings, with onExit in place of ending the process. */
    static ConfigureListener exitListener(final Runnable onExit) {
        return new ConfigureListener() {
            public long getCheckTimeSpan() {
                return 24 * 3600 * 1000;
            }

            public boolean isUseWebLanguage() {
                return true;
            }

            public void setNewVersion(boolean isLatest, NewVersionInfo info) {
            }

            public void exitApp() {
                onExit.run();
            }
        };
    }

    /** Runs the main looper a task at a time until the condition holds, for at most ten seconds. */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible texts of a view tree, in order: title, message, buttons. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
