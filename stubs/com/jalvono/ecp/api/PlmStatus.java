/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api;

public class PlmStatus {

    private String mError;

    //
    // a success status when the error message is null
    //
    public PlmStatus(String error) {
        mError = error;
    }

    public boolean isError() {
        return mError != null;
    }

    public String toString() {
        return mError == null ? "SUCCESS" : "ERROR: " + mError;
    }
}
