/*
 * Stand-in for the maker's shared string utility (com.jalvono.share), which can't be had here.
 */
package com.jalvono.share.lang;

public class StringHelper {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
