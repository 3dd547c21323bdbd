/*
 * STAND-IN: the update server, which can't be had here. A JDK HttpServer on 127.0.0.1 that serves
 * the version file (/update.json, {"latestVersion":"<version>"}) and a download (/setup.exe) of
 * the given size. Point the program at it with the properties updateJsonUrl and
 * updateDownloadUrl. Run it alone with: java simulated.update.UpdateServer PORT VERSION
 */
package simulated.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    private final HttpServer server;

    public UpdateServer(int port, String latestVersion, int downloadSize) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update.json", exchange ->
                send(exchange, ("{\"latestVersion\": \"" + latestVersion + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/setup.exe", exchange -> {
            byte[] installer = new byte[downloadSize];
            for (int i = 0; i < installer.length; i++) {
                installer[i] = (byte) i;
            }
            send(exchange, installer);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer updateServer = new UpdateServer(Integer.parseInt(args[0]), args[1], 1 << 20);
        System.out.println("Update server: " + updateServer.url("/update.json") + " " + updateServer.url("/setup.exe"));
    }
}
