// Stand-in for the download site's version address: a tiny local HTTP server that answers the
// version string it was given, as one line of text.
package site;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VersionServer {
    private final HttpServer server;
    private volatile String version;

    public VersionServer(String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (this.version + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give DarkerNights in the system property "darkernights.update-url". */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/version";
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void stop() {
        server.stop(0);
    }
}
