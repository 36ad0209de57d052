/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api;

public class PlmRequest {

    private PlmHeader mHeader;

    private PlmData mData;

    public PlmRequest(PlmHeader header, PlmData data) {
        mHeader = header;
        mData = data;
    }

    public PlmHeader getHeader() {
        return mHeader;
    }

    public PlmData getData() {
        return mData;
    }
}
