// Stand-in for the company's push server and log backend, for runs on this machine:
// java stubs/server/StubServer.java PORT
// It speaks the push API the app calls (PUT and DELETE /1.0/devices/{appInstanceId}) and takes
// HttpLogger's POST /api/_/native_log/android. It keeps what it is sent in memory and prints each
// request; GET /1.0/devices and GET /api/_/native_log/android list what it holds.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StubServer {
    private static final String DEVICES = "/1.0/devices/";
    private static final String LOGS = "/api/_/native_log/android";

    private final Map<String, String> devices = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub = new StubServer();
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Stub push and log server on http://127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), String.join(",", values)));
        System.out.println(method + " " + path + " " + headers + (body.isEmpty() ? "" : "\n  " + body));

        if (path.startsWith(DEVICES) && path.length() > DEVICES.length()) {
            String id = path.substring(DEVICES.length());
            if (method.equals("PUT")) {
                devices.put(id, "{\"headers\":" + json(headers) + ",\"body\":" + (body.isEmpty() ? "null" : body) + "}");
                respond(exchange, 200, "{\"status\":\"registered\",\"appInstanceId\":" + quote(id) + "}");
            } else if (method.equals("DELETE")) {
                String removed = devices.remove(id);
                respond(exchange, 200, "{\"status\":\"" + (removed == null ? "absent" : "deleted") + "\",\"appInstanceId\":" + quote(id) + "}");
            } else {
                respond(exchange, 405, "{\"status\":\"method not allowed\"}");
            }
        } else if (path.equals("/1.0/devices") && method.equals("GET")) {
            StringBuilder out = new StringBuilder("{");
            devices.forEach((id, entry) -> out.append(out.length() > 1 ? "," : "").append(quote(id)).append(':').append(entry));
            respond(exchange, 200, out.append('}').toString());
        } else if (path.equals(LOGS) && method.equals("POST")) {
            logs.add(body);
            respond(exchange, 200, "{\"status\":\"accepted\",\"count\":" + logs.size() + "}");
        } else if (path.equals(LOGS) && method.equals("GET")) {
            respond(exchange, 200, "[" + String.join(",", logs) + "]");
        } else {
            respond(exchange, 404, "{\"status\":\"not found\"}");
        }
    }

    private static void respond(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(Map<String, String> map) {
        StringBuilder out = new StringBuilder("{");
        map.forEach((key, value) -> out.append(out.length() > 1 ? "," : "").append(quote(key)).append(':').append(quote(value)));
        return out.append('}').toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
