/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api;

public class PlmException extends Exception {

    public PlmException(String message) {
        super(message);
    }

    public PlmException(String message, Throwable cause) {
        super(message, cause);
    }
}
