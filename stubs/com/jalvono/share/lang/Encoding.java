/*
 * Stand-in for the maker's shared encoding setting (com.jalvono.share), which can't be had here.
 */
package com.jalvono.share.lang;

public class Encoding {

    private static final Encoding INSTANCE = new Encoding();

    public static Encoding getInstance() {
        return INSTANCE;
    }

    //
    // the encoding used for URL encoding
    //
    public String getEncoding() {
        return "UTF-8";
    }
}
