/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 * An in-process PLM: a session is open from a login with a user id and password until it is closed,
 * and runs the cifcreate and cifcheckin operations on the objects of a request.
 */
package com.jalvono.ecp.api;

import com.jalvono.share.lang.StringHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class PlmSession {

    private boolean mValid = false;

    private PlmUserData mUserData;

    public void open(Map params) throws PlmException {
        String user = (String) params.get("userid");
        String password = (String) params.get("password");
        if (StringHelper.isEmpty(user) || StringHelper.isEmpty(password)) {
            throw new PlmException("Login refused: user id and password are required");
        }
        // the web file server's address comes from the system property ifs.url
        mUserData = new PlmUserData(System.getProperty("ifs.url"), user, password);
        mValid = true;
    }

    public void close() {
        mValid = false;
    }

    public boolean isValid() {
        return mValid;
    }

    public PlmUserData getUserData() {
        return mUserData;
    }

    //
    // run an operation such as document.cifcreate on the objects of the request
    //
    public PlmResponse execute(String operation, PlmRequest request) throws PlmException {
        if (!mValid) {
            throw new PlmException("Session is not open");
        }
        String action = operation.substring(operation.indexOf('.') + 1);
        Collection objects = request.getData().getObjects();
        String error = null;
        if ("cifcreate".equals(action)) {
            if (objects.isEmpty()) {
                error = "The request holds no objects";
            }
            // the options internal.X, set by the client, become the attributes X
            for (Iterator oIter = objects.iterator(); oIter.hasNext();) {
                PlmObject object = (PlmObject) oIter.next();
                object.passInternalOptions();
                for (Iterator rIter = object.getRelations().iterator(); rIter.hasNext();) {
                    PlmRelation relation = (PlmRelation) rIter.next();
                    relation.passInternalOptions();
                    relation.getChild().passInternalOptions();
                }
            }
        } else if ("cifcheckin".equals(action)) {
            for (Iterator oIter = objects.iterator(); oIter.hasNext();) {
                for (Iterator rIter = ((PlmObject) oIter.next()).getRelations().iterator(); rIter.hasNext();) {
                    PlmRelation relation = (PlmRelation) rIter.next();
                    if ("documentfilerelation".equals(relation.getEntity().getName())
                            && StringHelper.isEmpty(relation.getAttributeValue("fileid"))) {
                        error = "No file id for file " + relation.getAttributeValue("filename");
                    }
                }
            }
        } else {
            error = "Unknown operation " + operation;
        }
        return new PlmResponse(operation, request, new PlmStatus(error));
    }
}
