package com.jalvono.sd.cifclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvono.ecp.api.PlmObject;
import com.jalvono.ecp.api.PlmRelation;
import com.jalvono.ecp.api.PlmRequest;
import com.jalvono.ecp.api.PlmResponse;
import com.jalvono.ecp.api.PlmSession;
import com.jalvono.ecp.fm.server.WebFileServer;
import com.jalvono.ecp.fm.webfs.WebFileServerClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CifClientTest {

    private static final String WSURL = "http://localhost:7001/Agile";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CifClient mClient = new CifClient();

    private HttpServer mServer;

    @Before
    public void startFileServer() throws Exception {
        mServer = WebFileServer.start(0, mFolder.newFolder("vault"), "admin", "secret");
        System.setProperty("ifs.url", "http://localhost:" + mServer.getAddress().getPort() + "/Filemgr/AttachmentServlet");
    }

    @After
    public void stopFileServer() {
        mServer.stop(0);
    }

    @Test
    public void loginOpensSessionUntilClosed() {
        PlmSession session = mClient.plmLogin(WSURL, "admin", "secret");
        assertTrue(session.isValid());
        mClient.plmCloseSession(session);
        assertFalse(session.isValid());
    }

    @Test
    public void loginWithoutPasswordIsRefused() {
        try {
            mClient.plmLogin(WSURL, "admin", "");
            fail("login without password");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage().startsWith("Unable to open session"));
        }
    }

    @Test
    public void buildsRequestOfDocumentsFilesAndRelations() {
        PlmRequest request = mClient.plmCreateRequest();
        PlmObject document = mClient.plmAddObject(request);
        mClient.plmSetAttribute(document, "number", "D-100");
        PlmRelation fileRelation = mClient.plmAddFileAttachment(document, mClient.plmAddFile());
        mClient.plmSetAttribute(fileRelation, "filename", "a.txt");
        PlmObject child = mClient.plmAddObject();
        mClient.plmCreateRelation(document, child);
        mClient.plmAddFile(child);
        mClient.plmAddObjectToRequest(request, mClient.plmAddObject());

        assertEquals("D-100", mClient.plmGetAttribute(document, "number"));
        String xml = CifClient.plmDumpRequestXMLStr(request);
        assertTrue(xml.startsWith("------ Request ------"));
        assertTrue(xml.replaceAll(">\\s+<", "><").contains("<data><document>"
                + "<option name=\"internal.number\">D-100</option>"
                + "<documentfilerelation><option name=\"internal.filename\">a.txt</option><file/></documentfilerelation>"
                + "<documentrelation><document><documentfilerelation><file/></documentfilerelation></document></documentrelation>"
                + "</document><document/></data>"));
    }

    @Test
    public void totalsSizeAndCountOfFileRelationsOnly() {
        PlmRequest request = mClient.plmCreateRequest();
        PlmObject document = mClient.plmAddObject(request);
        mClient.plmAddFileAttachment(document, mClient.plmAddFile()).setAttributeValue("filesize", "10");
        mClient.plmAddFileAttachment(document, mClient.plmAddFile()).setAttributeValue("filesize", "32");
        mClient.plmAddFile(document);
        mClient.plmCreateRelation(document, mClient.plmAddObject()).setAttributeValue("filesize", "100");

        Map fileinfo = mClient.plmGetTotalFileUploadSize(request);
        assertEquals("42", fileinfo.get("size"));
        assertEquals("3", fileinfo.get("count"));
    }

    @Test
    public void checksInDocumentWithItsFiles() throws Exception {
        PlmSession session = mClient.plmLogin(WSURL, "admin", "secret");
        PlmRequest request = mClient.plmCreateRequest();
        PlmObject document = mClient.plmAddObject(request);
        File first = write("a.txt", "first file");
        File second = write("b.txt", "the second file");
        PlmRelation[] relations = { attach(document, first), attach(document, second) };

        PlmResponse response = mClient.plmCheckIn(session, request);

        assertFalse(response.getStatus().isError());
        assertEquals("2", response.getHeader().getParameterValue("total files for upload"));
        assertEquals("25 bytes", response.getHeader().getParameterValue("total fileupload size"));
        String fileID = relations[0].getAttributeValue("fileid");
        assertTrue(CifClient.plmDumpResponseXMLStr(response).contains("<attribute name=\"fileid\">" + fileID + "</attribute>"));
        WebFileServerClient fmsClient = new WebFileServerClient(session);
        assertEquals("first file", new String(fmsClient.checkOut("", fileID).readAllBytes(), "UTF-8"));
        assertEquals("the second file", new String(fmsClient.checkOut("", relations[1].getAttributeValue("fileid")).readAllBytes(), "UTF-8"));
    }

    @Test
    public void checkInAnswersErrorWhenAStepFails() throws Exception {
        PlmSession session = mClient.plmLogin(WSURL, "admin", "secret");

        PlmResponse response = mClient.plmCheckIn(session, mClient.plmCreateRequest());
        assertTrue(response.getStatus().toString().contains("Object Create/Reserve response status invalid"));

        PlmRequest request = mClient.plmCreateRequest();
        attach(mClient.plmAddObject(request), new File(mFolder.getRoot(), "missing.txt"));
        response = mClient.plmCheckIn(session, request);
        assertTrue(response.getStatus().toString().contains("file upload failed"));

        request = mClient.plmCreateRequest();
        mClient.plmAddFile(mClient.plmAddObject(request));
        response = mClient.plmCheckIn(session, request);
        assertTrue(response.getStatus().toString().contains("Object Release response status invalid"));
    }

    private PlmRelation attach(PlmObject document, File file) {
        PlmRelation relation = mClient.plmAddFileAttachment(document, mClient.plmAddFile());
        mClient.plmSetAttribute(relation, "filepath", file.getParent());
        mClient.plmSetAttribute(relation, "filename", file.getName());
        mClient.plmSetAttribute(relation, CifClient.CIFDEFAULTFILESIZESTR, String.valueOf(file.length()));
        return relation;
    }

    private File write(String name, String content) throws Exception {
        File file = new File(mFolder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }
}
