/*
 * Stand-in for the project's web server (the one behind IServiceRepository), which can't be had
 * here. It answers the three GET paths of IServiceRepository on this machine:
 *   /MobileAccess/AuthenticateWithAuthenticationToken  a plain sign-in stand-in: a non-empty
 *                                                      token is accepted, an empty one gets 401
 *   /MobileAccess/LogClientError                       recorded with its query values
 *   /MobileAccess/LogBTUserActivity                    recorded with its query values
 * Each record is printed and appended to web-server-standin.log, and answered with its number.
 *
 * Start: java stubs/WebServerStandIn.java [port]    (port 8080 by default, the app's setting)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebServerStandIn {
    private static int entries = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/MobileAccess/AuthenticateWithAuthenticationToken", exchange -> {
            String token = query(exchange).get("authenticationToken");
            if (token == null || token.isEmpty()) {
                answer(exchange, 401, "\"no token\"");
            } else {
                answer(exchange, 200, "\"authenticated\"");
            }
        });
        server.createContext("/MobileAccess/LogClientError", WebServerStandIn::record);
        server.createContext("/MobileAccess/LogBTUserActivity", WebServerStandIn::record);
        server.start();
        System.out.println("Web server stand-in on http://localhost:" + port);
    }

    private static synchronized void record(HttpExchange exchange) throws IOException {
        entries++;
        String line = entries + " " + exchange.getRequestURI().getPath() + " " + query(exchange);
        System.out.println(line);
        try (FileWriter log = new FileWriter("web-server-standin.log", true)) {
            log.write(line + "\n");
        }
        answer(exchange, 200, Integer.toString(entries));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
