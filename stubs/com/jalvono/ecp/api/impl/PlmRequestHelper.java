/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api.impl;

import com.jalvono.ecp.api.PlmRequest;

public class PlmRequestHelper {

    public static String marshal(PlmRequest request) {
        return "<request>" + request.getHeader() + request.getData() + "</request>";
    }
}
