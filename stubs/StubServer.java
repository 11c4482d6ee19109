/*
 * Stand-in for the web system's server, which can't be had here. Bound to loopback, it answers the
 * entry check (a GET of ".../version.json") with the version it was started with, and serves a plain
 * HTML page on every other path.
 *
 * Run: java stubs/StubServer.java PORT VERSION
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StubServer {

    private final static String PAGE = "<!DOCTYPE html><html><head><title>Home - Web Office</title>"
            + "<meta name=\"theme-color\" content=\"#3F51B5\"></head><body><h1>Home</h1></body></html>";

    /**
     * Starts the server on the port (0 for any free one) and returns it running.
     */
    public static HttpServer start(int port, final String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean check = exchange.getRequestURI().getPath().endsWith("/version.json");
                byte[] body = (check ? "{\"version\":\"" + version + "\"}" : PAGE).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", check ? "application/json" : "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stub server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
