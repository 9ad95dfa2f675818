/*
 * Both settings come through ContextUtils.getMetaData; a missing PRELOADED reads as false because
 * parseBoolean of null is false.
 */
package com.ralsadex.update.utils;

import android.content.Context;

/**
 * Settings of preloaded builds, from the application's meta-data: PRELOADED ("true" on a preloaded
 * build) and BOOT_COUNT_LIMIT (the boots before it asks to update automatically, 0 by default).
 */
public class MetaUtils {

    public static boolean isPreloaded(Context context) {
        return Boolean.parseBoolean(ContextUtils.getMetaData(context, "PRELOADED"));
    }

    public static int getBootCountLimit(Context context) {
        String limit = ContextUtils.getMetaData(context, "BOOT_COUNT_LIMIT");
        try {
            // Missing or unparsable values fall back to 0; surrounding spaces are trimmed before
            // parsing.
            return limit == null ? 0 : Integer.parseInt(limit.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whether the boot count has passed the limit.
     */
    public static boolean checkUpdateCount(Context context, int bootCount) {
        // Strictly greater: with a limit of 3, boot count 3 gives false and 4 gives true; with the
        // default 0 any positive count passes.
        return bootCount > getBootCountLimit(context);
    }
}
