/*
 * Stand-in for the ad server, on 127.0.0.1 and a free port: records each request's path and query, answers
 * /track/... with an empty success, /cover?w=W&h=H with a W x H PNG and the rest with 404.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class AdServer {

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String pathAndQuery) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    /** The requests so far, once one of them contains {@code part} or 5 s have passed. */
    public List<String> awaitRequest(String part) throws InterruptedException {
        for (int i = 0; i < 50 && requests.stream().noneMatch(r -> r.contains(part)); i++) {
            Thread.sleep(100);
        }
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (uri.getPath().equals("/cover")) {
            String[] size = uri.getQuery().split("[=&]");
            ImageIO.write(new BufferedImage(Integer.parseInt(size[1]), Integer.parseInt(size[3]),
                    BufferedImage.TYPE_INT_RGB), "png", body);
        }
        exchange.sendResponseHeaders(uri.getPath().matches("/cover|/track/.*") ? 200 : 404,
                body.size() == 0 ? -1 : body.size());
        body.writeTo(exchange.getResponseBody());
        exchange.close();
    }
}
