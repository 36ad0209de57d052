/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class PlmData {

    private Collection mObjects;

    public PlmData(Collection objects) {
        mObjects = new ArrayList(objects);
    }

    public Collection getObjects() {
        return mObjects;
    }

    public void addObject(PlmObject object) throws PlmException {
        mObjects.add(object);
    }

    //
    // the objects as XML
    //
    public String toString() {
        StringBuffer xml = new StringBuffer("<data>");
        for (Iterator oIter = mObjects.iterator(); oIter.hasNext();) {
            xml.append(oIter.next());
        }
        return xml.append("</data>").toString();
    }
}
