package com.jalvono.ecp.fm.webfs;

import com.jalvono.ecp.api.PlmData;
import com.jalvono.ecp.api.PlmException;
import com.jalvono.ecp.api.PlmObject;
import com.jalvono.ecp.api.PlmRelation;
import com.jalvono.ecp.api.PlmRequest;
import com.jalvono.ecp.api.PlmSession;
import com.jalvono.ecp.api.PlmUserData;
import com.jalvono.ecp.fm.EcpFmsClient;
import com.jalvono.ecp.util.BlowFishEncrypter;
import com.jalvono.share.io.StreamHelper;
import com.jalvono.share.lang.Encoding;
import com.jalvono.share.lang.StringHelper;
import com.jalvono.share.trace.Logger;
import com.jalvono.share.trace.Trace;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.RequestEntity;

import java.util.Base64;

/**
 * Web File Server implementation of the EcpFmsClient interface. Here, check-in and check-out are performed directly against the
 * file server using HTTP. The connection settings are taken from the user data of the session. This class defines methods on the
 * basis of the request we intend to perform and manages the status of our intended action. This also takes care of sending user
 * credentials to the server.
 */
public class WebFileServerClient implements EcpFmsClient {

    private static final Logger LOGGER = Trace.getLogger(WebFileServerClient.class);

    private static final String AUTH_TYPE = "BASIC_AUTHENTICATION";

    /**
     * File URL - parameter to hold the url used to access a file manager.
     */
    private String mFsUrl = "";

    /**
     * User name for accessing the file manager.
     */
    private String mUserName = "";

    /**
     * Password for accessing the file manager.
     */
    private String mPassword = "";

    /**
     * Encoding for URLEncoding.
     */
    private String mEncoding;

    /**
     * Delimiter between the parts of the authentication token.
     */
    public static final String ENCODING_DELIMITER = ":";

    /**
     * Creates new WebFileServerClient Initializes the parameters needed for connecting to web file server.
     */
    public WebFileServerClient(PlmSession session) throws PlmException {
        // The connection settings are read once here and stay fixed for the lifetime of this
        // client.
        PlmUserData userData = session.getUserData();
        mFsUrl = userData.getIFSUrl();
        mUserName = userData.getUserName();
        mPassword = userData.getPassword();
        // This encoding is used for URL parameters, for decoding server messages and for the bytes
        // of the Basic credentials.
        mEncoding = Encoding.getInstance().getEncoding();
    }

    /**
     * Upload a file from the client to the server via an HTTP POST operation
     *
     * @param request the PlmRequest object
     *
     * @exception PlmException thrown if upload process failed
     */
    public void uploadFiles(PlmRequest request) throws PlmException {
        try {
            PlmData data = request.getData();
            String wfsCompression = request.getHeader().getParameterValue("filecompression");
            // Compression is on unless the parameter is set. Any non-empty value other than "true"
            // (case-insensitive) turns it off, because Boolean.valueOf("yes") is false.
            boolean compression = true;
            if (!StringHelper.isEmpty(wfsCompression)) {
                compression = Boolean.valueOf(wfsCompression).booleanValue();
            }
            if (data != null && data.getObjects() != null) {
                for (Iterator oIter = data.getObjects().iterator(); oIter.hasNext();) {
                    PlmObject object = (PlmObject) oIter.next();
                    if (object != null && object.getRelations() != null) {
                        for (Iterator rIter = object.getRelations().iterator(); rIter.hasNext();) {
                            PlmRelation relation = (PlmRelation) rIter.next();
                            // Only "documentfilerelation" relations are uploaded. Relations with a
                            // null or empty path or name are skipped and get no fileid.
                            if ("documentfilerelation".equals(relation.getEntity().getName())) {
                                String path = relation.getAttributeValue("filepath");
                                String file = relation.getAttributeValue("filename");
                                if (path != null && file != null && (file.length() != 0) && (path.length() != 0)) {

                                    // set check-in fix version request header
                                    request.getHeader().setParameter("wfsversion", "ciffixed");

                                    File localFile = new File(path, file);
                                    InputStream is = new FileInputStream(localFile);
                                    // checkin the file into the plm file manager

                                    String fileIDFromFM = checkIn("", file, null, is,
                                            getEncryptedAuthToken(mUserName, mPassword),
                                            getBasicAuth(mUserName, mPassword), compression);

                                    // The value comes from the FILE-ID response header, and is
                                    // null if the server omits that header.
                                    relation.setAttributeValue("fileid", fileIDFromFM);

                                    // This records the local, uncompressed size, not the number of
                                    // bytes sent.
                                    relation.setAttributeValue("filesize", String.valueOf(localFile.length()));

                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O failure, such as a missing local file, stops the loop. Relations processed
            // before it keep their new fileid and filesize.
            throw new PlmException(e.getMessage(), e);
        }
    }

    /**
     * Download a file from the server via an HTTP GET operation
     *
     * @param request the PlmRequest object
     *
     * @exception PlmException thrown if download process failed
     */
    public void downloadFile(PlmRequest request) throws PlmException {

        PlmData data = request.getData();

        if (data != null && data.getObjects() != null) {

            String fileID = null;
            String fileName = null;
            String filePath = null;

            for (Iterator oIter = data.getObjects().iterator(); oIter.hasNext();) {

                PlmObject object = (PlmObject) oIter.next();

                if (object != null && object.getRelations() != null && object.getRelations().size() > 0) {

                    for (Iterator rIter = object.getRelations().iterator(); rIter.hasNext();) {

                        PlmRelation relation = (PlmRelation) rIter.next();

                        if ("documentfilerelation".equals(relation.getEntity().getName())) {

                            String downloadFile = relation.getOptionValue("download-file");
                            // Only the exact option value "false" skips the download. A null or
                            // any other value downloads the file.
                            if (String.valueOf(false).equals(downloadFile)) {
                                // Don't try to download the file
                                relation.setOptionValue("internal.file-downloaded", String.valueOf(false));
                                continue;
                            }

                            fileID = relation.getAttributeValue("fileid");

                            // A relation without a fileid aborts the whole request. Files already
                            // written for earlier relations remain on disk.
                            if (fileID == null || "".equals(fileID)) {
                                throw new PlmException("Could not locate the associated CAD file.");
                            }

                            filePath = relation.getAttributeValue("filepath");
                            fileName = relation.getAttributeValue("filename");
                            File file = new File(filePath, fileName);

                            boolean inDirectory;
                            try {
                                // Appending "." makes the directory canonicalise to filePath
                                // itself. A fileName such as "../x.dat" resolves outside it and is
                                // rejected before any file is deleted or opened.
                                inDirectory = isWithinDirectory(new File(filePath, "."), file);
                            } catch (IOException ex) {
                                throw new PlmException("Unable to resolve output file: " + file.getAbsolutePath(), ex);
                            }
                            if (!inDirectory) {
                                throw new PlmException("Invalid file name: " + fileName);
                            }

                            OutputStream os;
                            try {
                                // An existing file is removed before the output stream is opened,
                                // which truncates or creates it.
                                if (file.exists()) {
                                    file.delete();
                                }

                                os = new FileOutputStream(file);
                            } catch (FileNotFoundException ex) {
                                throw new PlmException("Unable to open output file: " + file.getAbsolutePath(), ex);
                            }

                            InputStream is = checkOut("", fileID);

                            try {
                                StreamHelper.copy(is, os);
                            } catch (IllegalArgumentException iaex) {
                                throw new PlmException("Invalid stream", iaex);
                            } catch (IOException ioex) {
                                throw new PlmException("Copying between streams failed", ioex);
                            } finally {
                                // Close failures are only logged, so a completed copy is not
                                // reported as failed.
                                try {
                                    os.close();
                                    is.close();
                                } catch (Exception exception) {
                                    LOGGER.error("Exception while trying to close the streams. Error is: " + exception.getMessage(), exception);
                                }
                            }

                            // Failure to record the path is only logged. The relation is still
                            // marked as downloaded.
                            try {
                                // Save the complete file name in the option called "file"
                                object.setOptionValue("file", file.getAbsolutePath());
                            } catch (PlmException pex) {
                                LOGGER.error("PlmException while trying to save the complete filename. Error is: " + pex.getMessage(), pex);
                            }

                            relation.setOptionValue("internal.file-downloaded", String.valueOf(true));
                        }
                    }
                }
            }
        }
    }

    /**
     * Upload a file from the client to the server via an HTTP POST operation
     *
     * @param vault the name of the vault where file to be checked into is located.
     * @param fileName the name of the file to be checked into the Fms.
     * @param fileID the file id of the file only if a reCheckin operation is being performed
     * @param is the input stream for the file which is being checkedIn.
     * @param encToken the encrypted token to send in a request header to the servlet
     * @param auth - basic authorization header value for accessing file manager
     * @param compression - A parameter to indicate compression
     * @return the file id returned by the file manager
     *
     * @exception PlmException thrown if upload process failed.
     */
    private String checkIn(String vault, String fileName, String fileID, InputStream is, String encToken, String auth,
            boolean compression) throws PlmException, UnsupportedEncodingException {

        try {
            if (is != null) {
                HttpURLConnection conn = postCheckInRequest(mFsUrl, encToken, auth, vault, fileName, fileID, is, 0,
                        compression);
                String excpn = conn.getHeaderField("Exception");
                // Success requires an "Exception" header equal to "Success", ignoring case and
                // surrounding whitespace. A missing header counts as failure, and the error text
                // is then taken from the response body.
                if (excpn == null || !excpn.trim().equalsIgnoreCase("Success")) {
                    String eMsg = extractMessageFromResponse(conn, "<message>", "</message>");
                    System.out.println("no file-id:" + eMsg);
                    throw new PlmException(eMsg);
                } else {
                    fileID = conn.getHeaderField("FILE-ID");
                }
            } else {
                throw new PlmException("Cannot upload file. InputStream is null.");
            }
        } catch (IOException ioe) {
            throw new PlmException(ioe.getMessage(), ioe);
        } finally {
            if (is != null) {
                try {
                    // The caller's stream is closed on every path, so uploadFiles does not close
                    // the FileInputStream itself.
                    is.close();
                } catch (IOException ioe) {
                    // Do nothing
                }
            }
        }

        return fileID;
    }

    /**
     * This method returns the status of the connection. The method is used to know whether the Web file Manager server is up and
     * running or not.
     *
     * @param fileServerURL - The file manager URL used to talk to the file manager
     * @param userName - The username to connect to the file manager.
     * @return retcode - an integer value which is returned as result
     * @exception PlmException in case of any failure along the way.
     */
    private int pingFileManager(String fileServerURL, String userName) throws PlmException {

        int pos = fileServerURL.lastIndexOf('/');
        String pathUrl = fileServerURL.substring(0, pos);

        pos = pathUrl.lastIndexOf('/');
        pathUrl = pathUrl.substring(0, pos);

        pathUrl = pathUrl + "/PingServlet";

        try {
            URL pingURL = new URL(pathUrl);
            URLConnection urlConn = pingURL.openConnection();

            int retcode = ((HttpURLConnection) urlConn).getResponseCode();

            return retcode;
        } catch (Exception e) {
            throw new PlmException("FileServer configured for user '" + mUserName + "' is not responding.");
        }
    }

    /**
     * Builds the authentication token from the user name and password and encrypts it.
     *
     * @param userName - The user name to be encrypted for passing along as a parameter
     * @param password - The password.
     * @return a String - encrypted value of user username and password
     */
    private String getEncryptedAuthToken(String userName, String password) {
        // The token has the form "BASIC_AUTHENTICATION:user:password" before encryption. No part
        // is escaped, so a ':' inside the name or password is indistinguishable from the
        // delimiter.
        String encodeToken = AUTH_TYPE + ENCODING_DELIMITER + userName + ENCODING_DELIMITER + password;
        return BlowFishEncrypter.encrypt(encodeToken);
    }

    /**
     * This function is used to extract the exception message from the body of the response to our action.
     *
     * @param conn - The HttpURLConnection object to be parsed to get the exception message.
     * @param startString - The string at which to start parsing.
     * @param endString - The string until which to parse.
     * @return a String - The exception message on success
     * @exception PlmException in case of any failure along the way.
     */
    private String extractMessageFromResponse(HttpURLConnection conn, String startString, String endString)
            throws PlmException, UnsupportedEncodingException {

        String responseString = null;
        try {
            InputStream ins = conn.getInputStream();
            // The body is read with the platform default charset and the lines are joined without
            // separators, so a message split across lines is glued together.
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
            StringBuffer sb = new StringBuffer(100);
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            responseString = sb.toString();
        } catch (IOException e) {
            throw new PlmException("Unable to get response", e);
        }

        // The message is the text between the tags, cut after its last ':' and then URL-decoded
        // with mEncoding. For example, "<message>java.io.IOException: Disk%20full</message>" gives
        // " Disk full", keeping the leading space.
        int beginIndex = responseString.indexOf(startString);
        int endIndex = responseString.indexOf(endString);
        String message = null;

        if (beginIndex != -1) {
            message = responseString.substring(beginIndex + startString.length(), endIndex);
            int pos = message.lastIndexOf(':');
            if (pos != -1) {
                message = message.substring(pos + 1);
            }
        } else {
            message = "Could not get the exception message from the response";
        }

        return URLDecoder.decode(message, mEncoding);
    }

    /**
     * Upload a file from the client to the server via an HTTP POST operation
     *
     * @param encodedToken The encrypted token
     * @param auth The basic authorization header value.
     *
     * @exception PlmException thrown if upload process failed.
     * @exception IOException thrown if upload process failed.
     */
    private HttpURLConnection postCheckInRequest(String fsUrl, String encodedToken, String auth, String vault,
            String fileName, String fileID, InputStream is, long contentLength, boolean agileCompressionEnabled)
            throws PlmException, IOException {

        StringBuffer url = constructServletUrl(fsUrl);
        url.append("CheckInServlet?");

        try {
            // A non-null fileID selects "recheckin" and adds the fileid parameter. uploadFiles
            // always passes null, so it always performs a plain "checkin".
            if (fileID != null) {
                url
                        .append("vault="
                                + URLEncoder.encode(vault, mEncoding) + "&filename="
                                + URLEncoder.encode(fileName, mEncoding) + "&fileid="
                                + URLEncoder.encode(fileID, mEncoding) + "&opcode="
                                + URLEncoder.encode("recheckin", mEncoding));
            } else {
                url.append("vault="
                        + URLEncoder.encode(vault, mEncoding) + "&filename=" + URLEncoder.encode(fileName, mEncoding)
                        + "&opcode=" + URLEncoder.encode("checkin", mEncoding));
            }
        } catch (UnsupportedEncodingException e) {
            throw new PlmException("Unable to encode", e);
        }
        URL svrURL = new URL(url.toString());
        HttpURLConnection conn = (HttpURLConnection) svrURL.openConnection();

        // setDoOutput(true) and every request property must be set before connect(). Changing them
        // afterwards throws IllegalStateException.
        conn.setDoOutput(true);
        conn.addRequestProperty("Cookie", "SMCHALLENGE=YES");
        // Each request carries both the Basic credentials and the encrypted token.
        conn.addRequestProperty("Authorization", auth);
        conn.addRequestProperty("token", encodedToken);
        conn.addRequestProperty("Content-Type", "application/octet-stream");

        // use a post method
        conn.setRequestMethod("POST");

        if (agileCompressionEnabled) {
            // Indicating that the uploaded data is compressed.
            conn.addRequestProperty("AgileCompression", "true");
        } else {
            conn.addRequestProperty("AgileCompression", "false");
        }

        conn.addRequestProperty("keepOldfiles", "true");

        try {
            FileRequestEntity fileEntity = new FileRequestEntity(is, contentLength, agileCompressionEnabled);

            conn.addRequestProperty("Content-Length", "" + fileEntity.getContentLength());

            conn.connect();
            OutputStream os = conn.getOutputStream();

            fileEntity.writeRequest(os);
            os.flush();

        } catch (IOException e) {
            throw new PlmException("HTTP transport error", e);
        }

        return conn;
    }

    private InputStream getDecompressedStream(InputStream is) throws IOException {

        // GZIPInputStream reads the gzip header in its constructor, so a body that is not gzip
        // fails here with an IOException.
        return new GZIPInputStream(new BufferedInputStream(is));
    }

    /**
     * Method handleCheckoutResponse.
     *
     * @param conn
     * @param agileCompressionEnabled
     * @return is
     * @throws PlmException
     */
    private InputStream handleCheckoutResponse(HttpURLConnection conn, boolean agileCompressionEnabled)
            throws PlmException {

        InputStream is = null;

        String excpn = conn.getHeaderField("Exception");

        try {
            // This uses the same success rule as check-in, but the error text comes from the HTTP
            // status line rather than the body.
            if (excpn == null || !excpn.trim().equalsIgnoreCase("Success")) {
                String eMsg = conn.getResponseMessage();
                throw new PlmException(eMsg);
            } else {
                if (agileCompressionEnabled) {
                    // The response body is gzip-compressed, so decompress it here.
                    is = getDecompressedStream(conn.getInputStream());
                } else {
                    is = conn.getInputStream();
                }
            }
        } catch (IOException e) {
            throw new PlmException("Unable to get response", e);
        }

        return is;
    }

    /**
     * Checks out a file from the server via an HTTP GET operation. This method will first establish a connection with the FMS
     * server and then send a GET request consisting of the vault name,and the fileID to the server host URL.
     *
     * @param vault the name of the vault where file to be checked out is located.
     * @param fileID the file id of the file we want to checkout.
     * @return InputStream the checkedout file expected from the checkout operation.
     * @exception PlmException All errors thrown out as a result of connection failure etc. are wrapped within this.
     */
    public InputStream checkOut(String vault, String fileID) throws PlmException {

        String encToken = getEncryptedAuthToken(mUserName, mPassword);
        String basicAuth = getBasicAuth(mUserName, mPassword);

        StringBuffer url = constructServletUrl(mFsUrl);
        url.append("CheckOutServlet?");

        try {
            url
                    .append("vault="
                            + URLEncoder.encode(vault, mEncoding) + "&fileID=" + URLEncoder.encode(fileID, mEncoding)
                            + "&opcode=" + URLEncoder.encode("checkoutSingleFile", mEncoding));
        } catch (UnsupportedEncodingException e) {
            throw new PlmException("Unable to encode", e);
        }

        HttpURLConnection conn;

        try {
            URL fmUrl = new URL(url.toString());
            conn = (HttpURLConnection) fmUrl.openConnection();
            conn.addRequestProperty("Cookie", "SMCHALLENGE=YES");
            conn.addRequestProperty("Authorization", basicAuth);
            conn.addRequestProperty("token", encToken);
            conn.setRequestMethod("GET");
            conn.connect();
        } catch (HttpException e) {
            throw new PlmException("HTTP protocol error", e);
        } catch (IOException e) {
            throw new PlmException("HTTP transport error", e);
        }

        // Check-out responses are always read as sent, with no gzip decoding.
        return handleCheckoutResponse(conn, false);

    }

    private StringBuffer constructServletUrl(String webServiceUrl) {

        StringBuffer url = new StringBuffer();

        String[] s = split(webServiceUrl, "/");

        url.append(s[0] + "//" + s[1] + "/" + s[2]);
        url.append("/");
        return url;
    }

    /**
     * Both paths are made canonical, which resolves "..", "." and symbolic links before comparing.
     * A separator is appended to the base so that a sibling with a shared prefix does not pass:
     * with base "/data/out", the file "/data/outside/a.txt" fails because it does not start with
     * "/data/out/".
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * A null string or delimiter returns null instead of an empty array.
     */
    private String[] split(String str, String delim) {
        if (str == null || delim == null) {
            return null;
        }

        StringTokenizer t = new StringTokenizer(str, delim);
        String[] values = new String[t.countTokens()];
        int i = 0;
        while (t.hasMoreTokens()) {
            values[i] = t.nextToken();
            i++;
        }
        return values;
    }

    /**
     * Builds the value of the HTTP basic authorization header.
     *
     * @param username
     * @param password
     * @return username password encoded string
     */
    private String getBasicAuth(String username, String password) {
        // For example, "user:pw" encodes to "dXNlcjpwdw==". If encoding fails, the header becomes
        // "Basic " with an empty credential rather than an exception.
        String credential = "";
        try {
            String userpass = username + ":" + password;
            credential = Base64.getEncoder().encodeToString(userpass.getBytes(mEncoding));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "Basic " + credential;
    }

    /**
     * Request entity that streams the file content, optionally gzip-compressed.
     */
    class FileRequestEntity implements RequestEntity {

        /**
         * Data is read and written in 16 KiB chunks.
         */
        public static final int CHUNK_SIZE = 16384;
        private InputStream is = null;
        private long contentLength;
        private boolean compressionEnabled = false;

        public FileRequestEntity(InputStream is, long contentLength, boolean compressionEnabled) {
            this.is = is;
            this.contentLength = contentLength;
            this.compressionEnabled = compressionEnabled;
        }

        /**
         * The entity reads a one-shot input stream, so its content cannot be sent a second time.
         */
        public boolean isRepeatable() {
            return false;
        }

        public String getContentType() {
            return "application/octet-stream";
        }

        /**
         * @param out
         *
         * @exception IOException
         */
        public void writeRequest(OutputStream out) throws IOException {
            byte[] buffer = new byte[CHUNK_SIZE];
            int length = 0;

            if (compressionEnabled) {
                // Compress the data stream
                GZIPOutputStream gZipOS = null;
                try {
                    gZipOS = new GZIPOutputStream(out);
                    while ((length = is.read(buffer, 0, CHUNK_SIZE)) != -1) {
                        gZipOS.write(buffer, 0, length);
                    }
                } catch (IOException ex) {
                    throw ex;
                } finally {
                    // finish() writes the gzip trailer that the receiver needs to recognise the
                    // end of the compressed data. Closing gZipOS also closes out.
                    gZipOS.finish();
                    gZipOS.flush();
                    gZipOS.close();
                    out.flush();
                }
            }
            // Copy any remaining data without compression
            try {
                // After the compressed loop, the input is already at end of stream, so this loop
                // only transfers data when compression is off.
                while ((length = is.read(buffer, 0, CHUNK_SIZE)) != -1) {
                    out.write(buffer, 0, length);
                }
            } catch (IOException ex) {
                throw ex;
            }
            out.flush();
        }

        public long getContentLength() {
            return contentLength;
        }

    }
}
