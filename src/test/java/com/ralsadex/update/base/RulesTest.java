package com.ralsadex.update.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.Parcel;

import com.ralsadex.update.UpdateTestBase;
import com.ralsadex.update.base.impl.ApkDownloader;
import com.ralsadex.update.base.impl.UCUpdateProvider;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

/** The rules the update rests on: the server's answer, the cached version, the APK's size. */
public class RulesTest extends UpdateTestBase {

    @Test
    public void parseAcceptsOnlyANewerBuildOfThisPackage() throws Exception {
        UCUpdateProvider provider = new UCUpdateProvider(app, "account");
        provider.getParams();
        String data = "{\"packageName\":\"com.ralsadex.update\",\"downloadUrl\":\"http://h/apk/a.apk\",\"versionCode\":";
        assertEquals(1, provider.parse(new JSONObject("{\"code\":3,\"msg\":\"busy\"}")));
        assertEquals(1, provider.parse(new JSONObject("{\"code\":0}")));
        assertEquals(2, provider.parse(new JSONObject("{\"code\":0,\"data\":" + data.replace("com.ralsadex.update", "other") + "9}}")));
        assertEquals(2, provider.parse(new JSONObject("{\"code\":0,\"data\":" + data + installedVersion() + "}}")));
        assertEquals(0, provider.parse(new JSONObject("{\"code\":0,\"data\":" + data + "9,\"forceUpdate\":1}}")));
        provider.onSuccess();
        NewVersionInfo info = provider.waitForResult().newVersionInfo;
        assertEquals(9, info.versionCode);
        assertEquals(NewVersionInfo.UPDATE_MODE_FORCE, info.updateMode);
    }

    @Test
    public void cachedVersionRoundTripsAndAnInvalidOneIsDropped() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        UpdateManager manager = UpdateManager.getInstance(start());
        NewVersionInfo saved = new NewVersionInfo();
        saved.packageName = app.getPackageName();
        saved.downloadUrl = "http://h/apk/a.apk";
        saved.description = "fixes";
        saved.versionName = "9.0";
        saved.versionCode = 9;
        saved.updateMode = 1;
        saved.totalSize = 300000;
        saved.currentSize = 150000;
        saved.progress = 50;
        saved.lastConfirmTimestamp = 1L << 40;
        assertTrue(manager.saveNewVersionInfo(saved));
        NewVersionInfo loaded = new NewVersionInfo();
        assertTrue(manager.loadNewVersionInfo(loaded));
        assertEquals(saved, loaded);
        assertEquals("fixes", loaded.description);
        assertEquals(1, loaded.updateMode);
        assertEquals(150000, loaded.currentSize);
        assertEquals(50, loaded.progress);
        assertEquals(1L << 40, loaded.lastConfirmTimestamp);

        Parcel parcel = Parcel.obtain();
        for (String text : new String[] {saved.packageName, null, saved.downloadUrl, saved.description, saved.versionName}) {
            parcel.writeString(text);
        }
        parcel.writeInt(saved.versionCode);
        parcel.writeInt(saved.updateMode);
        parcel.writeString("/cache/a.apk");
        parcel.writeLong(saved.totalSize);
        parcel.setDataPosition(0);
        NewVersionInfo unparcelled = NewVersionInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(1, unparcelled.updateMode);
        assertEquals("/cache/a.apk", unparcelled.apkPath);
        assertEquals(300000, unparcelled.totalSize);

        saved.versionCode = installedVersion();
        manager.saveNewVersionInfo(saved);
        assertFalse(manager.loadNewVersionInfo(new NewVersionInfo()));
    }

    @Test
    public void downloaderRefusesAnApkOf200KbOrLess() throws Exception {
        File file = release(2, 0, "small", 200 * 1024);
        URLParams params = new URLParams();
        params.url = "http://update-global.example/apk/" + file.getName();
        params.pathFile = new File(app.getCacheDir(), "small.apk");
        assertTrue(new ApkDownloader().download(params) < 0);
        assertFalse(params.pathFile.exists());
    }
}
