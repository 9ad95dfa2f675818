/*
 * Keeps the update flow alive in a service. A resume intent, sent after a failed download,
 * restarts the upgrade with no activity. A subscription to UpdateEvent stops the service once an
 * update completes.
 */
package com.ralsadex.update;

import android.content.Intent;
import android.os.IBinder;

import com.ralsadex.framework.notification.NotificationCenter;
import com.ralsadex.framework.notification.Subscriber;
import com.ralsadex.update.base.UpdateEvent;
import com.ralsadex.update.base.UpdateManager;

/**
 * a service to handle update event
 */
public class UpdateService extends BaseTracedService {

    public static final String RESUME_DOWNLOAD_INTENT = "com.ralsadex.account.intent.resume_download";

    @Override
    public void onCreate() {
        super.onCreate();
        // Subscribed for the service's whole life and removed in onDestroy, so completion events
        // only reach a running instance.
        NotificationCenter.defaultCenter().subscriber(UpdateEvent.class, mSubscriber);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.defaultCenter().unsubscribe(UpdateEvent.class, mSubscriber);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service; in that case nothing is
        // resumed.
        if (intent != null) {
            String action = intent.getAction();
            if (RESUME_DOWNLOAD_INTENT.equals(action)) {
                // resume download
                UpdateManager.getInstance(this).startUpgrade(null, UpdateManager.ACTION_RESUME);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Subscriber<UpdateEvent> mSubscriber = new Subscriber<UpdateEvent>() {

        @Override
        public void onEvent(UpdateEvent event) {
            if(event.event == UpdateEvent.UE_COMPLETE)
                stopSelf();
        }
    };

}
