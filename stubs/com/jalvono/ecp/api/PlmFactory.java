/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api;

import java.util.Collections;

public class PlmFactory {

    public static PlmSession getSession() {
        return new PlmSession();
    }

    public static PlmObject createObject(String type) throws PlmException {
        return new PlmObject(type);
    }

    public static PlmRequest createRequest() {
        return new PlmRequest(new PlmHeader(null, null), new PlmData(Collections.EMPTY_LIST));
    }
}
