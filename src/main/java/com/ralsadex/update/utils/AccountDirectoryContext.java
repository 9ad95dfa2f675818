/*
 * Subclass of DirectroyContext that also keeps the Android Context it was built with in its own
 * mContext field.
 */
package com.ralsadex.update.utils;

import android.content.Context;

import com.ralsadex.framework.fs.DirectroyContext;

public class AccountDirectoryContext extends DirectroyContext {
    Context mContext;

    public AccountDirectoryContext(Context context, String appName) {
        super(context);
        mContext = context;
    }
}
