/*
 * Reacts to the download broadcasts for the update package. Either outcome first clears the update
 * progress notification. A completed download hands the file path to the installer and, for a
 * forced update, publishes an exit event. A failed download restarts UpdateService with its resume
 * action so that the download continues.
 */
package com.ralsadex.update;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralsadex.framework.log.NLog;
import com.ralsadex.framework.notification.NotificationCenter;
import com.ralsadex.update.base.impl.UCNormalUpdateNotify;
import com.ralsadex.update.utils.ContextUtils;
import com.ralsadex.update.utils.ExitEvent;

public class APKDownloadReceiver extends BroadcastReceiver {

    /**
     * Both action strings must match what the downloader broadcasts; any other action only cancels
     * the notification.
     */
    public static final String DOWNLOAD_COMPLETE_ACTION = "com.ralsadex.account.intent.action.DOWNLOAD_COMPLETE";
    public static final String DOWNLOAD_FAIL_ACTION = "com.ralsadex.account.intent.action.DOWNLOAD_FAIL";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(UCNormalUpdateNotify.UPDATE_NOTIFY_ID);
        String action = intent.getAction();
        if (DOWNLOAD_COMPLETE_ACTION.equals(action)) {
            String path = intent.getStringExtra("path");
            if(TextUtils.isEmpty(path)) {
                NLog.w(getClass().getSimpleName(), "download complete intent has no path param", new Object[0]);
                return;
            }
            ContextUtils.install(context, path);
            // Read only after the install has been started; a missing extra counts as an optional
            // update, so no exit event is sent.
            boolean forceUpdate = intent.getBooleanExtra("forceUpdate", false);
            if (forceUpdate) {
                ExitEvent event = new ExitEvent();
                event.exitCause = ExitEvent.EE_NORMAL;
                NotificationCenter.defaultCenter().publish(event);
            }
        } else if(DOWNLOAD_FAIL_ACTION.equals(action)){
            Intent retryIntent = new Intent(context, UpdateService.class);
            retryIntent.setAction(UpdateService.RESUME_DOWNLOAD_INTENT);
            context.startService(retryIntent);
        }
    }

}
