/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 * A response carries the operation, the request's header parameters and objects, and a status.
 */
package com.jalvono.ecp.api;

public class PlmResponse {

    private PlmHeader mHeader;

    private PlmData mData;

    private PlmStatus mStatus;

    public PlmResponse(String operation, PlmRequest request, PlmStatus status) {
        mHeader = new PlmHeader(operation, request.getHeader());
        mData = new PlmData(request.getData().getObjects());
        mStatus = status;
    }

    public PlmHeader getHeader() {
        return mHeader;
    }

    public PlmData getData() {
        return mData;
    }

    public PlmStatus getStatus() {
        return mStatus;
    }
}
