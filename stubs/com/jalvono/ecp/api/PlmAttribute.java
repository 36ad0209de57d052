/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api;

public class PlmAttribute {

    private String mValue;

    PlmAttribute(String value) {
        mValue = value;
    }

    //
    // null when the attribute is not set
    //
    public String getValue() {
        return mValue;
    }
}
