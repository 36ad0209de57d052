/*
 * Stand-in for the maker's shared tracing (com.jalvono.share), which can't be had here.
 */
package com.jalvono.share.trace;

public class Trace {

    public static Logger getLogger(Class clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
