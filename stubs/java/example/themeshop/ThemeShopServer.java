/*
 * Stand-in for the theme server www.theme-shop.example (ThemeManager.readNetTheme reads
 * http://www.theme-shop.example/apps/ma/topicshop): serves the files of a folder by their URL path,
 * by default stubs/theme-shop with the theme list apps/ma/topicshop, its logos and placeholder
 * theme jars. The URL has no port, so it listens on 80; stubs/hosts points the host at 127.0.0.1.
 * Run: java example.themeshop.ThemeShopServer [folder [port]], or start(...) from a test.
 */
package example.themeshop;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ThemeShopServer {

    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/theme-shop"), args.length > 1 ? Integer.parseInt(args[1]) : 80);
    }
}
