/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api;

public class PlmEntity {

    private String mName;

    PlmEntity(String name) {
        mName = name;
    }

    //
    // the type: document, file, documentrelation or documentfilerelation
    //
    public String getName() {
        return mName;
    }
}
