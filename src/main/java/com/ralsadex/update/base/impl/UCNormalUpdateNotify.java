/*
 * Reports download status as status-bar notifications built with NotificationCompat, using the
 * app's icon and label. All three reports post under the single id UPDATE_NOTIFY_ID, so each
 * replaces the one before: progress updates overwrite each other, and finish or failure replaces
 * the progress bar. Tapping the finish notification broadcasts DOWNLOAD_COMPLETE with the APK path
 * and version code, and tapping the failure one broadcasts DOWNLOAD_FAIL with the whole version
 * info. The progress notification has no tap action.
 */
package com.ralsadex.update.base.impl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.NotificationCompat;

import com.ralsadex.update.R;
import com.ralsadex.update.base.IUpdateNotify;
import com.ralsadex.update.base.NewVersionInfo;

public class UCNormalUpdateNotify implements IUpdateNotify {

    /**
     * Shared by every notification here, so only one update notification shows at a time.
     */
    public static final int UPDATE_NOTIFY_ID = 1001;

    Context mContext;
    NotificationManager mNotificationManager;

    /**
     * Caches the notification manager and application info, so each report only builds and posts.
     */
    public UCNormalUpdateNotify(Context context) {
        this.mContext = context;
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        applicationInfo = mContext.getApplicationInfo();
    }

    private void makeSureViews() {

    }

    ApplicationInfo applicationInfo = null;

    @Override
    public void showFinishNotification(NewVersionInfo info) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                mContext);
        mBuilder.setSmallIcon(applicationInfo.icon);
        mBuilder.setContentTitle(applicationInfo.loadLabel(mContext.getPackageManager()));
        // Auto-cancel is off, so a tap leaves the notification in place until it is replaced or
        // cleared.
        mBuilder.setAutoCancel(false);
        mBuilder.setContentText(mContext.getString(R.string.downloaded_finish));
        Intent intent = new Intent("com.ralsadex.account.intent.action.DOWNLOAD_COMPLETE");
        intent.putExtra("path", info.apkPath);
        intent.putExtra("versionCode", info.versionCode);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later finish refreshes the extras of the
        // existing pending intent, so the newest path and version code win.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        mNotificationManager.notify(UPDATE_NOTIFY_ID, mBuilder.build());
    }

    @Override
    public void showErrorNotification(NewVersionInfo info, int err) {
        makeSureViews();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                mContext);
        mBuilder.setSmallIcon(applicationInfo.icon);
        mBuilder.setContentTitle(applicationInfo.loadLabel(mContext.getPackageManager()));
        mBuilder.setAutoCancel(false);
        mBuilder.setContentText(mContext
                .getString(R.string.update_download_fail));
        Intent intent = new Intent("com.ralsadex.account.intent.action.DOWNLOAD_FAIL");
        // NewVersionInfo is Serializable, so it travels as a serializable extra under the key
        // verion_info; a receiver must read that exact key.
        intent.putExtra("verion_info", info);
        // Request code 2 keeps this pending intent separate from the finish one, which uses 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 2,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        mNotificationManager.notify(UPDATE_NOTIFY_ID, mBuilder.build());
    }

    @Override
    public void showProgressNotification(NewVersionInfo info, int progress) {
        makeSureViews();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                mContext);
        mBuilder.setSmallIcon(applicationInfo.icon);
        mBuilder.setContentTitle(applicationInfo.loadLabel(mContext.getPackageManager()));
        mBuilder.setAutoCancel(false);
        mBuilder.setContentText(mContext
                .getString(R.string.notification_downloading) + "(" + progress + "%)");
        // Example: progress 42 shows the downloading text followed by (42%) and a determinate bar
        // at 42 of 100.
        mBuilder.setProgress(100, progress, false);

        mNotificationManager.notify(UPDATE_NOTIFY_ID, mBuilder.build());
    }

}
