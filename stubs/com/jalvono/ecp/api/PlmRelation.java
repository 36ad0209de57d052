/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 * A relation from a parent object to its child object.
 */
package com.jalvono.ecp.api;

public class PlmRelation extends PlmChild {

    private PlmObject mChild;

    PlmRelation(String type, PlmObject child) {
        super(type);
        mChild = child;
    }

    PlmObject getChild() {
        return mChild;
    }

    String getContent() {
        return mChild.toString();
    }
}
