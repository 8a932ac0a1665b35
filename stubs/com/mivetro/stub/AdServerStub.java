package com.mivetro.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A plain stand-in for the ad server (an ad service, not rebuilt), on a loopback port. POST
 * getVideo answers stubs/ads/PLACEMENT.json with {server} replaced by its own URL, or
 * {"error": 0} when there is none; every other POST answers {}. Every POST body is kept in
 * received. GET serves stubs/files.
 */
public class AdServerStub {
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final String url;
    private final HttpServer server;

    /**
     * Port 0 takes a free one.
     */
    public AdServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            byte[] answer = new byte[0];
            int code = 200;
            try {
                if (exchange.getRequestMethod().equals("POST")) {
                    JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    received.add(body);
                    String reply = "{}";
                    if (body.has("getVideo")) {
                        File ad = new File("stubs/ads", body.getJSONObject("getVideo").getString("placementId") + ".json");
                        reply = ad.exists() ? Files.readString(ad.toPath()).replace("{server}", url) : "{\"error\": 0}";
                    }
                    answer = reply.getBytes(StandardCharsets.UTF_8);
                } else {
                    File file = new File("stubs/files", exchange.getRequestURI().getPath());
                    if (file.isFile()) {
                        answer = Files.readAllBytes(file.toPath());
                    } else {
                        code = 404;
                    }
                }
            } catch (Exception e) {
                code = 400;
            }
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
    }

    /**
     * The fields of the kept requests of that kind, for that placement unless it is null.
     */
    public List<JSONObject> received(String request, String placementId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject body : received) {
            JSONObject fields = body.optJSONObject(request);
            if (fields != null && (placementId == null || placementId.equals(fields.optString("placementId")))) {
                found.add(fields);
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }
}
