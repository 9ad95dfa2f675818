/*
 * Registers each service of this kind in a static set from onCreate until onDestroy, so
 * stopAllService can ask every live one to stop; onBind returning null makes them start-only
 * services.
 */
package com.ralsadex.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The base of the app's services: it keeps track of those running, so that all can be stopped.
 */
public class BaseTracedService extends Service {
    private static final Set<BaseTracedService> sRunning = new CopyOnWriteArraySet<BaseTracedService>();

    public static void stopAllService() {
        // The copy-on-write set iterates over a snapshot, so removals made by onDestroy while the
        // loop runs cannot break it.
        for (BaseTracedService service : sRunning) {
            service.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning.add(this);
    }

    @Override
    public void onDestroy() {
        sRunning.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
