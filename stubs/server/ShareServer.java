// Stand-in for the share upload server and the link shortener that the app's fixed URLs name
// (POST /upload.php and GET /v3/shorten); tests point those host names at 127.0.0.1 via a hosts
// file. Every host name gets the same handler, over HTTP and HTTPS: a GET of an uploaded file's
// name serves its bytes, and a GET of a short link redirects to the long one.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShareServer {

    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> uploadFields = new ConcurrentHashMap<>();
    private final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    private ShareServer() {
    }

    /** Binds HTTP and HTTPS on 127.0.0.1. */
    public static ShareServer start(int httpPort, int httpsPort) throws Exception {
        ShareServer server = new ShareServer();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpHandler handler = server::handle;
        server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        server.http.createContext("/", handler);
        server.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.https.createContext("/", handler);
        server.http.start();
        server.https.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The bytes of the file uploaded under this name, or null. */
    public byte[] uploaded(String fileName) {
        return uploads.get(fileName);
    }

    /** The text fields sent along with the file uploaded under this name, or null. */
    public Map<String, String> fields(String fileName) {
        return uploadFields.get(fileName);
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "");
        if (path == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore is not set");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(1);
            if ("POST".equals(method) && "/upload.php".equals(path)) {
                handleUpload(exchange);
            } else if ("GET".equals(method) && "/v3/shorten".equals(path)) {
                handleShorten(exchange);
            } else if ("GET".equals(method) && shortLinks.containsKey(name)) {
                exchange.getResponseHeaders().set("Location", shortLinks.get(name));
                reply(exchange, 302, "Moved");
            } else if ("GET".equals(method) && uploads.containsKey(name)) {
                byte[] bytes = uploads.get(name);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } else {
                reply(exchange, 404, "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = parameter(contentType, "boundary");
        if (contentType == null || !contentType.startsWith("multipart/form-data") || boundary == null) {
            reply(exchange, 400, "Expected multipart/form-data");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] fileBytes = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, partStart);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = Math.max(contentStart, next - 2); // CRLF before the next delimiter
            String disposition = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    disposition = line;
                }
            }
            String name = parameter(disposition, "name");
            byte[] content = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            if ("afile".equals(name)) {
                fileName = parameter(disposition, "filename");
                fileBytes = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (fileName == null || fileBytes == null) {
            reply(exchange, 400, "Missing afile");
            return;
        }
        uploads.put(fileName, fileBytes);
        uploadFields.put(fileName, Collections.unmodifiableMap(fields));
        reply(exchange, 200, "OK " + fileName);
    }

    private void handleShorten(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String longUrl = null;
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "longUrl".equals(pair.substring(0, eq))) {
                    longUrl = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        if (longUrl == null || longUrl.isEmpty()) {
            reply(exchange, 400, "Missing longUrl");
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(longUrl.getBytes(StandardCharsets.UTF_8));
        String code = Long.toString(crc.getValue(), 36);
        shortLinks.put(code, longUrl);
        reply(exchange, 200, "http://s.example/" + code);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads name=value or name="value" out of a header such as Content-Disposition. */
    private static String parameter(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
