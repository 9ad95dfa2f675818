/*
 * Holds a single account service context that builds the directory manager and keeps named system
 * objects in a map. initInstance creates it once and runs init. init prepares directories with
 * buildAndClean and, only if that succeeds, registers the manager under DIR_MANAGER and keeps it
 * for getDirectoryManager. Later initInstance calls just return true.
 */
package com.ralsadex.update.utils;

import android.content.Context;

import com.ralsadex.framework.fs.DirectoryManager;
import com.ralsadex.framework.fs.DirectroyContext;

import java.util.HashMap;
import java.util.Map;

public class AccountContext extends ServiceContext {
    public static final String TAG = "AccountContext";

    public static boolean initInstance(Context context) {
        if (_instance == null) {
            AccountContext accountContext = new AccountContext(context);
            // Stored before init runs, so if init fails getDirectoryManager still finds an
            // instance but returns null.
            _instance = accountContext;
            return accountContext.init();
        } else {
            return true;
        }
    }

    public AccountContext(Context context) {
        super(context);
        objsMap = new HashMap<String, Object>();
    }

    DirectoryManager mDirectoryManager = null;

    private boolean init() {
        DirectoryManager dm = new DirectoryManager(new DirectroyContext(mContext));
        boolean ret = dm.buildAndClean();
        if (!ret) {
            return false;
        }
        this.registerSystemObject(ServiceName.DIR_MANAGER, dm);
        mDirectoryManager = dm;
        return ret;
    }

    public static DirectoryManager getDirectoryManager() {
        if (_instance == null) {
            return null;
        }

        return ((AccountContext) _instance).mDirectoryManager;
    }

    public static volatile boolean ACCOUNT_SYNC_ENABLED = true;
    private static final String GC_ROOT_FOLDER = "UserCenter";
    private Map<String, Object> objsMap;

    @Override
    public void registerSystemObject(String name, Object obj) {
        // A repeated name replaces the earlier object, and getSystemObject returns null for a name
        // never registered.
        objsMap.put(name, obj);
    }

    @Override
    public Object getSystemObject(String name) {
        return objsMap.get(name);
    }

}
