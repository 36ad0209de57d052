/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 * The header of a request or response: the operation's name and the parameters.
 */
package com.jalvono.ecp.api;

import com.jalvono.ecp.api.impl.PlmImplHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlmHeader {

    private String mOperationName;

    private Map<String, String> mParameters = new LinkedHashMap<String, String>();

    //
    // a header for the operation, holding the parameters of another header, if any
    //
    public PlmHeader(String operationName, PlmHeader parameters) {
        mOperationName = operationName;
        if (parameters != null) {
            mParameters.putAll(parameters.mParameters);
        }
    }

    public String getOperationName() {
        return mOperationName;
    }

    public String getParameterValue(String name) {
        return mParameters.get(name);
    }

    public void setParameter(String name, String value) {
        mParameters.put(name, value);
    }

    //
    // the header as XML
    //
    public String toString() {
        StringBuffer xml = new StringBuffer("<header operation=\"").append(PlmImplHelper.escape(mOperationName)).append("\">");
        return PlmChild.appendValues(xml, "parameter", mParameters).append("</header>").toString();
    }
}
