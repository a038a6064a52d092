package com.solvevo.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the call API behind the astro_api_url setting, which can't be had here. It takes the
 * bearer token and the forwarded caller numbers it is started with, refuses another token, and on
 * POST ipecscm/v1/rest/callrequest answers data.data.result "true" exactly when the callerId in the
 * posted url is one of those numbers. It listens on 127.0.0.1 at a free port: url() is what the
 * app's astro_api_url setting points at.
 */
public class CallApiServer implements Closeable {
    private final HttpServer server;
    private final String token;
    private final Set<String> forwardedNumbers;
    private final AtomicInteger answered = new AtomicInteger();

    public CallApiServer(String token, Set<String> forwardedNumbers) throws IOException {
        this.token = token;
        this.forwardedNumbers = forwardedNumbers;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ipecscm/v1/rest/callrequest", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** How many requests it has answered, refusals included. */
    public int answered() {
        return answered.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                boolean forwarded = forwardedNumbers.contains(callerId(new JSONObject(body).getString("url")));
                JSONObject result = new JSONObject().put("result", String.valueOf(forwarded));
                UpdateServer.reply(exchange, new JSONObject().put("data", new JSONObject().put("data", result)).toString());
            }
        } catch (JSONException | IllegalArgumentException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            answered.incrementAndGet();
            exchange.close();
        }
    }

    private static String callerId(String url) {
        String query = URI.create(url).getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("callerId=")) {
                    return URLDecoder.decode(pair.substring("callerId=".length()), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
