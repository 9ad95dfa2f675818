/*
 * Keys under which AccountContext registers and looks up system objects.
 */
package com.ralsadex.update.utils;

public class ServiceName {
    /**
     * 目录管理器
     */
    public static final String DIR_MANAGER = "dir";
    public static final String ACCOUNT_MANAGER = "account";
}
