/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api.impl;

import com.jalvono.ecp.api.PlmData;
import com.jalvono.ecp.api.PlmHeader;
import com.jalvono.ecp.api.PlmRequest;
import com.jalvono.ecp.api.PlmResponse;
import com.jalvono.ecp.api.PlmStatus;

public class PlmImplHelper {

    public static PlmResponse createErrorResponse(PlmRequest request, String message) {
        return new PlmResponse(request.getHeader().getOperationName(), request, new PlmStatus(message));
    }

    //
    // a new request for the operation, holding the response's header parameters and objects;
    // the stand-in always hands on both, whatever the two flags say
    //
    public static PlmRequest createRequest(PlmResponse response, String operation, boolean attributes, boolean relations) {
        return new PlmRequest(new PlmHeader(operation, response.getHeader()), new PlmData(response.getData().getObjects()));
    }

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
