/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api.impl;

import com.jalvono.ecp.api.PlmResponse;

public class PlmResponseHelper {

    public static String marshal(PlmResponse response) {
        return "<response>" + response.getHeader() + "<status error=\"" + response.getStatus().isError() + "\">"
                + PlmImplHelper.escape(response.getStatus().toString()) + "</status>" + response.getData() + "</response>";
    }
}
