/*
 * Holds a static instance that getInstance returns, null until a subclass stores one in _instance;
 * subclasses supply the name-to-object registry.
 */
package com.ralsadex.update.utils;

import android.content.Context;

/**
 * The process-wide context that holds the module's shared objects by name.
 */
public abstract class ServiceContext {
    protected static ServiceContext _instance;

    protected Context mContext;

    public ServiceContext(Context context) {
        mContext = context;
    }

    public static ServiceContext getInstance() {
        return _instance;
    }

    public Context getApplicationContext() {
        // Needs the non-null context given to the constructor.
        return mContext.getApplicationContext();
    }

    public abstract void registerSystemObject(String name, Object obj);

    public abstract Object getSystemObject(String name);
}
