/*
 * Stands in for the maker's service (the address in MainActivity's "makerApiUrl" setting, AppConfig.serverUrl):
 * an in-process HTTP server on 127.0.0.1. Every licence and account endpoint (/v1/...: challenge,
 * school, use, the licence request, direct request, check, cancel, ack, refresh and receipt calls)
 * gives one plain refusal, the same for every request: no licence, seat or request is ever granted
 * here. GET /config names the offer feed, GET /offer answers from stubs/offer.json, GET /update from
 * the update feed's file (stubs/update.json: no update; stubs/update-offered.json: an offered build),
 * and POST /diagnostics keeps what the app's sign-in diagnostics send.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class MakerServer {
    public static final String REFUSAL = "{\"error\":\"refused\",\"message\":\"الخدمة رفضت الطلب\"}";
    private final HttpServer server;
    // The paths asked, in order.
    public final List<String> asked = new CopyOnWriteArrayList<>();
    // The diagnostics uploads received, as sent.
    public final List<JSONObject> diagnostics = new CopyOnWriteArrayList<>();
    public volatile String updateFile = "stubs/update.json";

    private MakerServer(HttpServer server) {
        this.server = server;
    }

    public static MakerServer start() throws Exception {
        MakerServer stub = new MakerServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        asked.add(ex.getRequestMethod() + " " + path);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 403;
        String reply = REFUSAL;
        try {
            switch (ex.getRequestMethod() + " " + path) {
                case "GET /config":
                    status = 200;
                    reply = new JSONObject().put("feedUrl", url() + "/offer").toString();
                    break;
                case "GET /offer":
                    status = 200;
                    reply = new String(Files.readAllBytes(Paths.get("stubs/offer.json")), StandardCharsets.UTF_8);
                    break;
                case "GET /update":
                    status = 200;
                    reply = new String(Files.readAllBytes(Paths.get(updateFile)), StandardCharsets.UTF_8);
                    break;
                case "POST /diagnostics":
                    diagnostics.add(new JSONObject(body));
                    status = 200;
                    reply = "{}";
                    break;
                default:
                    if (!path.startsWith("/v1/")) status = 404;
            }
        } catch (Exception e) {
            status = 500;
            reply = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
