/*
 * Records why an exit happened; exitCause takes EE_NORMAL or EE_REJECT_UPGRADE.
 */
package com.ralsadex.update.utils;

public class ExitEvent {
    public static final int EE_NORMAL = 0;
    public static final int EE_REJECT_UPGRADE = 1;
    public int exitCause;
}
