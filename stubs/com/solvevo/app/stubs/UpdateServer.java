package com.solvevo.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the update server (https://update.example), which can't be had here. It answers
 * GUpdate's app and contents version checks from what it is given when started, and serves the
 * contents folder as a zip it makes. It listens on 127.0.0.1:443 with the key of
 * build/update-server.p12 (build/install.sh makes it and maps update.example to this machine).
 */
public class UpdateServer implements Closeable {
    public static final String BASE = "https://update.example";
    private static final String CHECK = "/verctrl/v1/check/";

    private final HttpsServer server;
    private final String appVersion;
    private final boolean appForced;
    private final String contentsVersion;
    private final String betaContentsVersion;
    private final byte[] contentsZip;

    public UpdateServer(String appVersion, boolean appForced, Path contentsDir, String contentsVersion,
                        String betaContentsVersion) throws Exception {
        this.appVersion = appVersion;
        this.appForced = appForced;
        this.contentsVersion = contentsVersion;
        this.betaContentsVersion = betaContentsVersion;
        this.contentsZip = zip(contentsDir);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream("build/update-server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals(CHECK + "office_app/ANDROID")) {
                JSONObject data = versionReply(appVersion, BASE + "/files/app-" + appVersion + ".apk").put("forced", appForced);
                reply(exchange, new JSONObject().put("data", data).toString());
            } else if (path.equals(CHECK + "office_contents/ANDROID")) {
                reply(exchange, contentsReply(contentsVersion));
            } else if (path.equals(CHECK + "office_contents/ANDROID/true")) {
                reply(exchange, contentsReply(betaContentsVersion));
            } else if (path.startsWith("/files/contents-") && path.endsWith(".zip")) {
                exchange.sendResponseHeaders(200, contentsZip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(contentsZip);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static JSONObject versionReply(String version, String fileUrl) throws JSONException {
        return new JSONObject().put("version", version).put("file_url", fileUrl);
    }

    private static String contentsReply(String version) throws JSONException {
        return new JSONObject().put("data", versionReply(version, BASE + "/files/contents-" + version + ".zip")).toString();
    }

    /** Answers 200 with the JSON body; the call API's stand-in answers the same way. */
    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            paths = walk.filter(path -> !path.equals(dir)).sorted().collect(Collectors.toList());
        }
        // Like zip tools, an entry for each folder (name ending in '/') comes before the files in it.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path path : paths) {
                String name = dir.relativize(path).toString().replace('\\', '/');
                boolean folder = Files.isDirectory(path);
                zip.putNextEntry(new ZipEntry(folder ? name + "/" : name));
                if (!folder) {
                    zip.write(Files.readAllBytes(path));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
