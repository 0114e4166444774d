package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taltanix.daijia.consumer.lyrenanclient.utils.SecurityUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's server, a small HTTP server on 127.0.0.1 (not the real service).
 * POST /api/member/bindDevice binds a phone to a push client id when the token signs the fields;
 * GET /api/member/orders?phone= lists the orders that its caller put in {@link #orders}.
 */
public class Server {
    /** phone to client id, as bound */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** orders as the server holds them: id, phone, type, status */
    public final List<JsonObject> orders = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/member/bindDevice", exchange -> {
            Map<String, String> fields = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = fields.remove("token");
            JsonObject reply = new JsonObject();
            if (isEmpty(fields.get("phone")) || isEmpty(fields.get("cid"))) {
                reply.addProperty("code", 1);
                reply.addProperty("message", "phone and cid are required");
            } else if (!SecurityUtils.getToken(fields).equals(token)) {
                reply.addProperty("code", 2);
                reply.addProperty("message", "bad token");
            } else {
                devices.put(fields.get("phone"), fields.get("cid"));
                reply.addProperty("code", 0);
                reply.addProperty("message", "ok");
            }
            answer(exchange, reply.toString());
        });
        http.createContext("/api/member/orders", exchange -> {
            String phone = parse(exchange.getRequestURI().getRawQuery()).get("phone");
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject order : orders) {
                if (order.get("phone").getAsString().equals(phone)) {
                    mine.add(order);
                }
            }
            answer(exchange, new Gson().toJson(mine));
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
