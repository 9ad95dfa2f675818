/*
 * Remembers the most recently resumed activity through a static weak reference and forgets it on
 * pause, so topActivity answers with the foreground activity or null without keeping a finished
 * activity in memory.
 */
package com.ralsadex.update;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The base of the app's activities: it keeps track of the one in front.
 */
public class BaseActivity extends Activity {
    private static WeakReference<Activity> sTopActivity;

    /**
     * The activity now in front, or null when there is none.
     */
    public static Activity topActivity() {
        return sTopActivity == null ? null : sTopActivity.get();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sTopActivity = new WeakReference<Activity>(this);
    }

    @Override
    protected void onPause() {
        // Clears only its own entry, so a pause never erases an activity recorded after this one.
        if (topActivity() == this) {
            sTopActivity = null;
        }
        super.onPause();
    }
}
