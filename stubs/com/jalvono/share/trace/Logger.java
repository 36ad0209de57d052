/*
 * Stand-in for the maker's shared tracing (com.jalvono.share), which can't be had here:
 * hands on to java.util.logging.
 */
package com.jalvono.share.trace;

import java.util.logging.Level;

public class Logger {

    private java.util.logging.Logger mLogger;

    Logger(java.util.logging.Logger logger) {
        mLogger = logger;
    }

    public void error(String message, Throwable thrown) {
        mLogger.log(Level.SEVERE, message, thrown);
    }
}
