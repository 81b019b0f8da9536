/*
 * Stand-in for the app's chart server (its maker's, not to be had here): a small HTTP server on
 * this machine serving the chart files NAME.json of a folder (stubs/data/charts), with {server}
 * in them replaced by its own address, and every thumbnail address /img/... with one placeholder
 * image (stubs/data/thumbnail.png).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ChartServer
{
    static final File THUMBNAIL = new File("stubs/data/thumbnail.png");

    private ChartServer()
    {
    }

    /**
     * Starts the server on a free port of the loopback address; returns its base address.
     */
    public static String start(File dir) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            File file = new File(dir, exchange.getRequestURI().getPath().substring(1));
            if (!file.getName().endsWith(".json") || !file.isFile() || !file.getParentFile().equals(dir))
            {
                send(exchange, 404, "{}");
            }
            else
            {
                send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .replace("{server}", base));
            }
        });
        server.createContext("/img/", ChartServer::sendThumbnail);
        server.start();
        return base;
    }

    static void sendThumbnail(HttpExchange exchange) throws IOException
    {
        send(exchange, 200, "image/png", Files.readAllBytes(THUMBNAIL.toPath()));
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException
    {
        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
