// Host stand-in for the pen firmware server: serves the firmware lists (firmware_all_3.json) and the
// firmware files of stubs/firmware/ (fw20/ and dev_fw/) under /resource/, on a free local port that
// LocalHosts routes firmware.example to, so the app's URLs stay as written.
package kr.dravevel.papertube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FirmwareServer {
    private static final File ROOT = new File("stubs/firmware");
    private static HttpServer server;

    private FirmwareServer() {
    }

    /** Starts the server once per JVM and points firmware.example at it. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/resource/", FirmwareServer::serve);
        server.start();
        LocalHosts.route("firmware.example", server.getAddress().getPort());
    }

    /** GET /resource/PATH answers stubs/firmware/PATH, or 404. */
    private static void serve(HttpExchange exchange) throws IOException {
        File file = new File(ROOT, exchange.getRequestURI().getPath().substring("/resource/".length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
