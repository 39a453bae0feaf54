/*
 * Serves update files over HTTPS on a loopback port for the tests. The static initializer loads
 * the PKCS12 store named by javax.net.ssl.trustStore as the server's key material, starts the
 * server on a free port, and only then writes that port into mu6.update.host, so the class must be
 * loaded before the app reads that property. Tests fill FILES through entry and publish, and serve
 * answers every request from that map.
 */
package com.selbenex.mu6;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servidor de atualização dos testes: HTTPS estático em 127.0.0.1, com o certificado que o pom gera
 * e em que os testes confiam (javax.net.ssl.trustStore), servindo
 * /updatemobile/manifest.json e /updatemobile/update/<path>, com Range. Aponta
 * LauncherConfig.HOST (propriedade mu6.update.host) para si antes da primeira leitura.
 */
final class UpdateServer {
    static final HttpsServer HTTP;
    /**
     * Keys are request paths after "/updatemobile/", such as "manifest.json" or
     * "update/Data/a.txt".
     */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /**
     * Every request sleeps this long before answering; lastRange keeps the Range header of the
     * latest found file, or null when it had none.
     */
    static volatile long delayMs;
    static volatile String lastRange;

    static {
        try {
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, pass); }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), null, null);
            // Port 0 lets the system choose a free port, which base() and the host property read
            // back through getAddress.
            HTTP = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            HTTP.setHttpsConfigurator(new HttpsConfigurator(tls));
            HTTP.createContext("/updatemobile/", UpdateServer::serve);
            HTTP.start();
        } catch (Exception e) { throw new RuntimeException(e); }
        System.setProperty("mu6.update.host", "127.0.0.1:" + HTTP.getAddress().getPort());
    }

    static String base() { return "https://127.0.0.1:" + HTTP.getAddress().getPort(); }

    private static void serve(HttpExchange ex) throws IOException {
        try { Thread.sleep(delayMs); } catch (InterruptedException ignored) { }
        byte[] body = FILES.get(ex.getRequestURI().getPath().substring("/updatemobile/".length()));
        // Unknown paths get 404 with length -1, which sends no body.
        if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        String range = lastRange = ex.getRequestHeaders().getFirst("Range");
        // All non-digits are stripped, so "bytes=10-" resumes at 10: from a 50-byte body that
        // sends 206, "bytes 10-49/50" and 40 bytes, while no header or "bytes=0-" gives a plain
        // 200.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = ex.getResponseBody()) { out.write(body, from, body.length - from); }
    }

    /** Uma entrada de files[], publicando os bytes (ou a variante ".z" quando comprimida). */
    static JSONObject entry(String path, byte[] data, boolean compressed) throws Exception {
        // The size and hash in the entry always describe the uncompressed bytes; when compressed,
        // only the ".z" copy is served, and its own size and hash go in the compressed block.
        JSONObject e = new JSONObject().put("path", path).put("size", data.length).put("hash", sha256(data));
        if (!compressed) { FILES.put("update/" + path, data); return e; }
        byte[] z = deflate(data);
        FILES.put("update/" + path + ".z", z);
        return e.put("compressed", new JSONObject().put("size", z.length).put("hash", sha256(z)));
    }

    /** Publica {@code manifest} com manifestVersion 1 e as entradas dadas. */
    static void publish(JSONObject manifest, JSONObject... entries) throws Exception {
        // Adds to the given object itself and replaces any manifest published earlier.
        manifest.put("manifestVersion", 1).put("files", new JSONArray(Arrays.asList(entries)));
        FILES.put("manifest.json", manifest.toString().getBytes("UTF-8"));
    }

    static byte[] deflate(byte[] data) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate before the buffer is read; the output is
        // zlib-wrapped, as DeflaterOutputStream's default Deflater writes it.
        try (DeflaterOutputStream z = new DeflaterOutputStream(buf)) { z.write(data); }
        return buf.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        return UpdateCache.toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private UpdateServer() {}
}
