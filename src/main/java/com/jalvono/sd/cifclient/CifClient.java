/*
 * Builds PLM requests of document objects with attached file objects, then checks them in through
 * three stages: a cifcreate call, a file upload through a web file server client, and a cifcheckin
 * call. plmLogin derives host and application values from a web-service URL and opens a session
 * with them. Objects come from PlmFactory and are linked to parent objects by "documentrelation"
 * or to files by "documentfilerelation". Attributes are stored as option values under an
 * "internal." prefix. Most helpers rethrow PlmException as a RuntimeException that keeps only the
 * message, while plmCheckIn turns each stage's failure into an error response.
 */
package com.jalvono.sd.cifclient;

import com.jalvono.ecp.api.PlmChild;
import com.jalvono.ecp.api.PlmData;
import com.jalvono.ecp.api.PlmException;
import com.jalvono.ecp.api.PlmFactory;
import com.jalvono.ecp.api.PlmObject;
import com.jalvono.ecp.api.PlmRelation;
import com.jalvono.ecp.api.PlmRequest;
import com.jalvono.ecp.api.PlmResponse;
import com.jalvono.ecp.api.PlmSession;
import com.jalvono.ecp.api.PlmStatus;
import com.jalvono.ecp.api.impl.PlmImplHelper;
import com.jalvono.ecp.api.impl.PlmRequestHelper;
import com.jalvono.ecp.api.impl.PlmResponseHelper;
import com.jalvono.ecp.fm.EcpFmsClient;
import com.jalvono.ecp.fm.webfs.WebFileServerClient;
import com.jalvono.share.xml.XmlDocument;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class CifClient {

    // CIF object and filerelation api names.

    public static String CIFDEFAULTOBJTYPE = "document";
    /**
     * These values are concatenated at every call, so relation names, operation names and the
     * file-relation match in plmGetTotalFileUploadSize all follow them.
     */
    public static String CIFDEFAULTFILETYPE = "file";
    public static String CIFDEFAULTFILESIZESTR = "filesize";

    //
    // used to parse the plm eserver string
    //
    private String [] split (String str, String delim) {
        // Null input gives null, not an empty array.
        if (str == null || delim == null) return null;
        StringTokenizer tokenizer = new StringTokenizer (str, delim);
        // The token count sizes the array exactly, so the loop fills every slot.
        int elements = tokenizer.countTokens();
        String [] values = new String [elements];
        int i=0;
        while (tokenizer.hasMoreTokens()) {
            values[i++] = tokenizer.nextToken();
        }
        return values;
    }
 
    //
    // login in to PLM and return a session object.
    //
    public PlmSession plmLogin(String wsurl, String user, String pwd) throws RuntimeException {
        String [] parts = split (wsurl, "/");
        String host = parts[1];
        // The scheme is always rebuilt as http, whatever scheme the input used.
        String url = "http://" + host + "/" + parts[2];

        PlmSession session = null;
        Map params = new HashMap();
        params.put ("sytemid", "com.jalvono.ecp.plm.sdk.SdkConnector");
        params.put ("userid",  user);
        params.put ("password", pwd);
        params.put ("resource", "19990");
        params.put ("application", url);
        params.put ("host", host);
        // The full input URL goes in unchanged next to the derived host and application values.
        params.put ("URL", wsurl);
        params.put ("options", "");
        params.put ("protocol",  "WEB_SERVICE");

        // If open throws, the session is closed and the PlmException is kept as the cause. The
        // other helpers keep only the message.
        session = PlmFactory.getSession();
        try {
            System.out.println("opening session...");
            session.open(params);
            System.out.println("session opened!");
        } catch (PlmException nex) {
            session.close();
            throw new RuntimeException("Unable to open session: ", nex);
        }
        // Opening without an exception does not count as success; validity is checked separately.
        if (!session.isValid()) {
            throw new RuntimeException("Invalid Session");
        }
        return session;
    }

    //
    // close plm session
    //
    public void plmCloseSession(PlmSession session) throws RuntimeException {
        // A null session is ignored, so this can be called when plmLogin threw before returning
        // one.
        if (session != null) {
            session.close();
        }
    }

    //
    // add single TOP CIF object
    //
    public PlmObject plmAddObject() throws RuntimeException {
        PlmObject obj = null;
        try {
            // The object is not placed in any request. Add it with plmAddObjectToRequest or link
            // it under a parent.
            obj = PlmFactory.createObject(CIFDEFAULTOBJTYPE);
        } catch (PlmException nex) {
            throw new RuntimeException (nex.getMessage());
        }
        return obj;
    }

    //
    // add single TOP CIF object
    //
    public PlmObject plmAddObject (PlmRequest req) throws RuntimeException {
        PlmObject obj = null;
        try {
            // The object is created and added to the request data in one step. These top-level
            // objects are the ones plmGetTotalFileUploadSize walks.
            obj = PlmFactory.createObject(CIFDEFAULTOBJTYPE);
            PlmData data = req.getData();
            data.addObject(obj);
        } catch (PlmException nex) {
            throw new RuntimeException (nex.getMessage());
        }
        return obj;
    }

    //
    // add an existing CIF object to the request
    //
    public void plmAddObjectToRequest(PlmRequest req, PlmObject obj) throws RuntimeException {
        try {
            PlmData data = req.getData();
            data.addObject(obj);
        } catch (PlmException nex) {
            throw new RuntimeException (nex.getMessage());
        }
    }

    //
    // create a parent child relation
    //
    public PlmRelation plmCreateRelation(PlmObject parent, PlmObject child) throws RuntimeException {
        PlmRelation relation = null;
        try {
            // With the default type, the relation name is "documentrelation".
            relation = parent.createRelation(CIFDEFAULTOBJTYPE+"relation", child);
        } catch (PlmException nex) {
            throw new RuntimeException (nex.getMessage());
        }
        return relation;
    }

    //
    // pass attributes to created PLM object
    //
    public void plmSetAttribute(PlmChild obj, String name, String value) throws RuntimeException {
        try {
            // plmSetAttribute(obj, "title", "x") sets option "internal.title".
            // plmGetAttribute(obj, "title") reads the same key back.
            obj.setOptionValue("internal." + name, value);
        } catch (PlmException nex) {
            throw new RuntimeException (nex.getMessage());
        }
    }

    //
    // get attribute values of a CIF object
    //
    public String plmGetAttribute(PlmChild obj, String name) throws RuntimeException {
        String value = null;
        try {
            value = obj.getOptionValue("internal." + name);
        } catch (PlmException nex) {
            throw new RuntimeException (nex.getMessage());
        }
        return value;
    }

    //
    // add an unattached PLM object file
    //
    public PlmObject plmAddFile() throws RuntimeException {
        PlmObject plmFile = null;
        try {
            plmFile = PlmFactory.createObject(CIFDEFAULTFILETYPE);
        } catch (PlmException nex) {
            throw new RuntimeException (nex.getMessage());
        }
        return plmFile;
    }

    //
    // add file under parent object.
    //
    public PlmObject plmAddFile(PlmObject parent) throws RuntimeException {
        PlmObject plmFile = null;
        try {
            plmFile = PlmFactory.createObject(CIFDEFAULTFILETYPE);
            // plmAddFileAttachment already throws RuntimeException itself, so this catch only
            // covers createObject.
            plmAddFileAttachment (parent, plmFile);
        } catch (PlmException nex) {
            throw new RuntimeException (nex.getMessage());
        }
        return plmFile;
    }

    //
    // add file under parent object
    //
    public PlmRelation plmAddFileAttachment(PlmObject parent, PlmObject plmFile) throws RuntimeException {
        PlmRelation relation = null;
        try {
                // plmGetTotalFileUploadSize counts files by this relation name, so a file linked
                // any other way is neither counted nor sized.
                relation = parent.createRelation(CIFDEFAULTOBJTYPE+"filerelation", plmFile);
        } catch (PlmException nex) {
            throw new RuntimeException (nex.getMessage());
        }
        return relation;
    }

    //
    // create an empty PLM request
    //
    public  PlmRequest plmCreateRequest () throws RuntimeException {
        // createRequest throws no checked PlmException, so no wrapping is needed here.
        return PlmFactory.createRequest();
    }

    /**
     * Marshals the request to XML and prints it formatted between markers on standard output. Any
     * failure, marshalling included, becomes a RuntimeException with the message only.
     */
    public void plmDumpRequestXML (PlmRequest request) throws RuntimeException {
        try {
            XmlDocument rqstDoc = new XmlDocument(PlmRequestHelper.marshal (request));
            System.out.println("------ Request ------");
            System.out.println(rqstDoc.toFormattedString());
            System.out.println("------ Request End ------");
            System.out.println();
        } catch (Exception ex) {
            throw new RuntimeException (ex.getMessage());
        }
    }

    public void plmDumpResponseXML (PlmResponse response) throws RuntimeException {
        try {
            XmlDocument rpnsDoc = new XmlDocument(PlmResponseHelper.marshal (response));
            // Unlike the request dump, the header line includes the response status.
            System.out.println("------ Response: Status = " + response.getStatus() + " ------");
            System.out.println(rpnsDoc.toFormattedString());
            System.out.println("------ Response End ------");
        } catch (Exception ex) {
            throw new RuntimeException (ex.getMessage());
        }
    }

    /**
     * Static and side-effect free: it returns the framed XML instead of printing it.
     */
    public static String plmDumpRequestXMLStr (PlmRequest request) throws RuntimeException {
        String xmlstr = "";
        try {
            XmlDocument rqstDoc = new XmlDocument(PlmRequestHelper.marshal (request));
            xmlstr = "------ Request ------\\n" + rqstDoc.toFormattedString() + "\\n------ Request End ------";
        } catch (Exception ex) {
            throw new RuntimeException (ex.getMessage());
        }
        return xmlstr;
    }

    public static String plmDumpResponseXMLStr (PlmResponse response) throws RuntimeException {
        String xmlstr = "";
        try {
            XmlDocument rpnsDoc = new XmlDocument(PlmResponseHelper.marshal (response));
            // Unlike plmDumpResponseXML, this header omits the status.
            xmlstr = "------ Response ------\\n" + rpnsDoc.toFormattedString() + "\\n------ Response End ------";
        } catch (Exception ex) {
            throw new RuntimeException (ex.getMessage());
        }
        return xmlstr;
    }

    /**
     * Only top-level objects in the request data and their direct relations are examined. The map
     * holds "size" and "count" as decimal strings. Two filerelations with filesize "100" and
     * "250", plus one with a null filesize, give count "3" and size "350".
     */
    public Map plmGetTotalFileUploadSize (PlmRequest request) {
        Map fileinfo = new HashMap();

        PlmData data = request.getData();
        Collection objects = data.getObjects();
        Iterator objectIterator = objects.iterator();

        long size =0L;
        long count = 0L;

        while (objectIterator.hasNext()) {
            PlmObject obj = (PlmObject)objectIterator.next();
            if (obj.hasRelations()) {
                Iterator relationIterator = obj.getRelations().iterator();
                while (relationIterator.hasNext()) {
                    PlmRelation rel = (PlmRelation)relationIterator.next();
                    // Entity names are compared case-insensitively against "documentfilerelation".
                    if (rel.getEntity().getName().equalsIgnoreCase(CIFDEFAULTOBJTYPE+"filerelation")) {
                        count++;
                        try {
                            // A relation with a null filesize is still counted but adds nothing to
                            // size. A non-numeric value throws NumberFormatException out of this
                            // method.
                            if (rel.getAttribute(CIFDEFAULTFILESIZESTR).getValue() != null) {
                                size += Long.parseLong(rel.getAttribute(CIFDEFAULTFILESIZESTR).getValue());
                            }
                        } catch (PlmException pex) {
                            throw new RuntimeException(pex.getMessage());
                        }
                    }
                }
            }
        }
        fileinfo.put ("size", String.valueOf(size));
        fileinfo.put ("count", String.valueOf(count));
        return fileinfo;
    }

    //
    // create/reserve the objects, upload their files, then check them in
    //
    public PlmResponse plmCheckIn(PlmSession session, PlmRequest request) throws RuntimeException {

    	PlmResponse response = null;
        PlmRequest uploadRequest = null;
        PlmStatus status = null;
        long deltas = 0L;
        long totalfileuploadsize = 0L;
        long totalfilestoupload = 0L;

    	try {
            System.out.println("****** Calling CIF Create  ******");
            // Stage one sends "document.cifcreate" with the caller's request. Every error response
            // in this method is built from that original request.
            response = session.execute(CIFDEFAULTOBJTYPE+".cifcreate", request);
            System.out.println("****** CIF Create Response ******");
            // A RuntimeException from the dump is not a PlmException, so it escapes this catch and
            // reaches the caller.
            plmDumpResponseXML(response);
            status = response.getStatus();
            System.out.println("****** 2 ******");
    		// An error status returns before any upload or check-in happens.
    		if (status.isError()) {
                    response = PlmImplHelper.createErrorResponse(request, "Object Create/Reserve response status invalid:"+status.toString());
                    return response;
    		}
                System.out.println("****** 3 ******");
                String operation = response.getHeader().getOperationName();
                System.out.println("****** 4 ******");
                // The upload request is derived from the create response and its operation name,
                // so files are sized and uploaded against what the server returned.
                uploadRequest = PlmImplHelper.createRequest(response, operation, true, true);
        } catch (PlmException plme) {
            response = PlmImplHelper.createErrorResponse(request, "Object Create/Reserve exception: "+plme.getMessage());
            plme.printStackTrace();
            return response;
        }

    	try {

            // Upload totals are measured on uploadRequest, not on the caller's request.
            Map fileinfo = plmGetTotalFileUploadSize (uploadRequest);
            totalfileuploadsize = Long.parseLong((String)fileinfo.get("size"));
            totalfilestoupload = Long.parseLong((String)fileinfo.get("count"));

            // With no file relations the upload is skipped, and deltas stays 0.
            if (totalfilestoupload > 0) {
                long t1 = System.currentTimeMillis();
                // The file server client uses the same open session as the execute calls.
                EcpFmsClient fmsClient = new WebFileServerClient(session);
                // The request is dumped both before and after uploadFiles, so the two printouts
                // can be compared.
                plmDumpRequestXML(uploadRequest);
                fmsClient.uploadFiles(uploadRequest);
                plmDumpRequestXML(uploadRequest);
                long t2 = System.currentTimeMillis();
                // Integer division truncates: 2500 ms reports 2 seconds, and anything under one
                // second reports 0.
                deltas = (t2-t1)/1000;
            }
        } catch (Exception ex) {
            // Any exception in this stage is caught, including parse errors and RuntimeExceptions
            // from the dumps, and becomes an error response.
            response = PlmImplHelper.createErrorResponse(request, "file upload failed exception: "+ex.getMessage());
            return response;
        }
        try {

    		// Check-in sends uploadRequest, not the caller's request, as "document.cifcheckin".
    		response = session.execute(CIFDEFAULTOBJTYPE+".cifcheckin", uploadRequest);
			status = response.getStatus();
            // The statistics are attached before the status check. An error status replaces the
            // response, so they are returned only on success.
            response.getHeader().setParameter("total files for upload", String.valueOf(totalfilestoupload));
            response.getHeader().setParameter("total fileupload size", totalfileuploadsize + " bytes");
            response.getHeader().setParameter("total fileupload time", deltas + " seconds");
            response.getHeader().setParameter("usercheck","checkall");
			if (status.isError()) {
                response = PlmImplHelper.createErrorResponse(request, "Object Release response status invalid: "+status.toString());
                return response;
			}
		} catch (PlmException plme) {
			response = PlmImplHelper.createErrorResponse(request, "Object Release exception: "+plme.getMessage());
			return response;
		}
        // A successful check-in returns the server response with the four added header parameters.
        return response;
	}

}
