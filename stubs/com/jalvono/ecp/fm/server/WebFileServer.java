/*
 * Stand-in for the maker's web file server (CheckInServlet, CheckOutServlet), which can't be had here:
 * a small server on the JDK's com.sun.net.httpserver that keeps each checked-in file in a folder under a new file id.
 *
 * Usage: WebFileServer <port> <storage folder> <user> <password>
 */
package com.jalvono.ecp.fm.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class WebFileServer implements HttpHandler {

    private File mFolder;

    private String mAuth;

    public WebFileServer(File folder, String user, String password) {
        mFolder = folder;
        mAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    //
    // start the server on localhost; port 0 takes a free port
    //
    public static HttpServer start(int port, File folder, String user, String password) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new WebFileServer(folder, user, password));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("web file server on http://localhost:" + server.getAddress().getPort() + "/Filemgr/AttachmentServlet");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!mAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                refuse(exchange, 401, "Invalid user name or password");
            } else if (path.endsWith("/CheckInServlet")) {
                checkIn(exchange);
            } else if (path.endsWith("/CheckOutServlet")) {
                checkOut(exchange);
            } else {
                refuse(exchange, 404, "Unknown servlet " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private void checkIn(HttpExchange exchange) throws IOException {
        InputStream is = exchange.getRequestBody();
        if ("true".equals(exchange.getRequestHeaders().getFirst("AgileCompression"))) {
            is = new GZIPInputStream(is);
        }
        String fileID = UUID.randomUUID().toString();
        Files.copy(is, new File(mFolder, fileID).toPath());
        exchange.getResponseHeaders().set("Exception", "Success");
        exchange.getResponseHeaders().set("FILE-ID", fileID);
        exchange.sendResponseHeaders(200, -1);
    }

    private void checkOut(HttpExchange exchange) throws IOException {
        String fileID = "";
        String[] params = exchange.getRequestURI().getRawQuery().split("&");
        for (int i = 0; i < params.length; i++) {
            if (params[i].startsWith("fileID=")) {
                fileID = URLDecoder.decode(params[i].substring("fileID=".length()), "UTF-8");
            }
        }
        File file = new File(mFolder, fileID);
        // only a file kept in the folder itself
        if (!file.isFile() || !mFolder.equals(file.getParentFile())) {
            refuse(exchange, 404, "Unknown file id " + fileID);
            return;
        }
        exchange.getResponseHeaders().set("Exception", "Success");
        exchange.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), exchange.getResponseBody());
    }

    //
    // a refused check-in answers 200 with the reason in a message; any other request an HTTP error status
    //
    private void refuse(HttpExchange exchange, int status, String reason) throws IOException {
        exchange.getResponseHeaders().set("Exception", reason);
        if (exchange.getRequestURI().getPath().endsWith("/CheckInServlet")) {
            byte[] body = ("<message>Error:" + URLEncoder.encode(reason, "UTF-8") + "</message>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(status, -1);
        }
    }
}
