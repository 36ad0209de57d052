/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class PlmObject extends PlmChild {

    private Collection mRelations = new ArrayList();

    PlmObject(String type) {
        super(type);
    }

    public Collection getRelations() {
        return mRelations;
    }

    public boolean hasRelations() {
        return !mRelations.isEmpty();
    }

    public PlmRelation createRelation(String type, PlmObject child) throws PlmException {
        PlmRelation relation = new PlmRelation(type, child);
        mRelations.add(relation);
        return relation;
    }

    String getContent() {
        StringBuffer xml = new StringBuffer();
        for (Iterator rIter = mRelations.iterator(); rIter.hasNext();) {
            xml.append(rIter.next());
        }
        return xml.toString();
    }
}
