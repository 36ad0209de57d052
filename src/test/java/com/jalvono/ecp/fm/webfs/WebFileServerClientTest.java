package com.jalvono.ecp.fm.webfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.jalvono.ecp.api.PlmException;
import com.jalvono.ecp.api.PlmObject;
import com.jalvono.ecp.api.PlmRelation;
import com.jalvono.ecp.api.PlmRequest;
import com.jalvono.ecp.fm.server.WebFileServer;
import com.jalvono.sd.cifclient.CifClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebFileServerClientTest {

    private static final String WSURL = "http://localhost:7001/Agile";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CifClient mCifClient = new CifClient();

    private HttpServer mServer;

    private WebFileServerClient mClient;

    private PlmRequest mRequest;

    private PlmObject mDocument;

    @Before
    public void startFileServer() throws Exception {
        mServer = WebFileServer.start(0, mFolder.newFolder("vault"), "admin", "secret");
        System.setProperty("ifs.url", "http://localhost:" + mServer.getAddress().getPort() + "/Filemgr/AttachmentServlet");
        mClient = new WebFileServerClient(mCifClient.plmLogin(WSURL, "admin", "secret"));
        mRequest = mCifClient.plmCreateRequest();
        mDocument = mCifClient.plmAddObject(mRequest);
    }

    @After
    public void stopFileServer() {
        mServer.stop(0);
    }

    @Test
    public void uploadsFilesAndDownloadsThemElsewhere() throws Exception {
        PlmRelation first = attach("a.txt", "first file");
        PlmRelation second = attach("b.txt", "the second file");

        mClient.uploadFiles(mRequest);

        assertEquals("10", first.getAttributeValue("filesize"));
        assertEquals("15", second.getAttributeValue("filesize"));
        File other = mFolder.newFolder("download");
        first.setAttributeValue("filepath", other.getPath());
        second.setAttributeValue("filepath", other.getPath());
        mClient.downloadFile(mRequest);
        assertEquals("first file", read(new File(other, "a.txt")));
        assertEquals("the second file", read(new File(other, "b.txt")));
    }

    @Test
    public void uploadsUncompressedWhenAsked() throws Exception {
        mRequest.getHeader().setParameter("filecompression", "false");
        PlmRelation relation = attach("a.txt", "plain file");

        mClient.uploadFiles(mRequest);

        File other = mFolder.newFolder("download");
        relation.setAttributeValue("filepath", other.getPath());
        mClient.downloadFile(mRequest);
        assertEquals("plain file", read(new File(other, "a.txt")));
    }

    @Test
    public void uploadWithWrongPasswordFailsWithServersMessage() throws Exception {
        attach("a.txt", "first file");
        WebFileServerClient client = new WebFileServerClient(mCifClient.plmLogin(WSURL, "admin", "wrong"));
        try {
            client.uploadFiles(mRequest);
            fail("upload with a wrong password");
        } catch (PlmException ex) {
            assertEquals("Invalid user name or password", ex.getMessage());
        }
    }

    @Test
    public void downloadSkipsOrRefusesRelations() throws Exception {
        PlmRelation relation = attach("a.txt", "first file");
        relation.setAttributeValue("fileid", "unknown");
        relation.setOptionValue("download-file", "false");
        mClient.downloadFile(mRequest);
        assertEquals("false", relation.getOptionValue("internal.file-downloaded"));

        relation.setOptionValue("download-file", "true");
        relation.setAttributeValue("filename", "../x");
        assertDownloadRefused("Invalid file name: ../x");

        relation.setAttributeValue("fileid", "");
        assertDownloadRefused("Could not locate the associated CAD file.");

        try {
            mClient.checkOut("", "unknown");
            fail("check-out of an unknown file id");
        } catch (PlmException ex) {
            assertEquals("Not Found", ex.getMessage());
        }
    }

    @Test
    public void failuresOnTheWayToTheServerAreReported() throws Exception {
        attach("a.txt", "first file");
        System.setProperty("ifs.url", "localhost:" + mServer.getAddress().getPort() + "/Filemgr/AttachmentServlet");
        try {
            new WebFileServerClient(mCifClient.plmLogin(WSURL, "admin", "secret")).uploadFiles(mRequest);
            fail("upload to an address without a scheme");
        } catch (PlmException ex) {
            assertEquals("unknown protocol: localhost", ex.getMessage());
        }

        // a proxy's error page, without the Exception header
        List<String> queries = new ArrayList<>();
        mServer.createContext("/Proxy/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        System.setProperty("ifs.url", "http://localhost:" + mServer.getAddress().getPort() + "/Proxy/AttachmentServlet");
        WebFileServerClient client = new WebFileServerClient(mCifClient.plmLogin(WSURL, "admin", "secret"));
        try {
            client.uploadFiles(mRequest);
            fail("upload answered by a proxy");
        } catch (PlmException ex) {
            assertEquals("Unable to get response", ex.getMessage());
        }
        try {
            client.checkOut("", "unknown");
            fail("check-out answered by a proxy");
        } catch (PlmException ex) {
            assertEquals("Bad Gateway", ex.getMessage());
        }
        // the credentials stay out of the URLs
        assertEquals(2, queries.size());
        for (String query : queries) {
            assertFalse(query, query.contains("token="));
        }
    }

    private void assertDownloadRefused(String message) {
        try {
            mClient.downloadFile(mRequest);
            fail(message);
        } catch (PlmException ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    private PlmRelation attach(String name, String content) throws Exception {
        File file = new File(mFolder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        PlmRelation relation = mCifClient.plmAddFileAttachment(mDocument, mCifClient.plmAddFile());
        relation.setAttributeValue("filepath", file.getParent());
        relation.setAttributeValue("filename", file.getName());
        return relation;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
