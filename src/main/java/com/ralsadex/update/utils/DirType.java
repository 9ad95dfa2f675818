package com.ralsadex.update.utils;

/**
 * Name strings for directory types; CACHE is the only one defined.
 */
public class DirType {

    /**
     * cache type name
     */
    public static final String CACHE = "cache";
}
