/*
 * Stand-in for the theme server www.theme-shop.example (ThemeManager.readNetTheme reads
 * http://www.theme-shop.example/apps/ma/topicshop): serves the files of a folder by their URL path,
 * by default stubs/theme-shop with the theme list apps/ma/topicshop, its logos and placeholder
 * theme jars. The list is read over https (port 443, stubs/tls), the logos and jars it names over http
 * (port 80); stubs/hosts points the host at 127.0.0.1.
 * Run: java example.themeshop.ThemeShopServer [folder], or start(folder, 80) and start(folder, 443) from a test.
 */
package example.themeshop;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import stub.StubTls;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ThemeShopServer {

    /** Port 443 answers over TLS, any other port over plain http. */
    public static HttpServer start(final File folder, int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server = port == 443 ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (server instanceof HttpsServer) {
            ((HttpsServer) server).setHttpsConfigurator(StubTls.configurator());
        }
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
        File folder = new File(args.length > 0 ? args[0] : "stubs/theme-shop");
        start(folder, 80);
        start(folder, 443);
    }
}
