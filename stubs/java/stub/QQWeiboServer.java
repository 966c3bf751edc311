/*
 * Stand-in for the QQ Weibo OAuth 1.0 server (open.t.qq.com, pointed at 127.0.0.1 by stubs/hosts).
 * https on port 443 (stubs/tls, StubTls): /cgi-bin/request_token makes a request token, /cgi-bin/authorize shows its
 * six-digit code (授权码) as the sign-in page does, /cgi-bin/access_token trades token + code once for
 * an access token. Anything else answers 401. Signatures are not checked.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class QQWeiboServer {
    private final HttpsServer server;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Random random = new Random();
    /** The last access token and secret handed out. */
    public volatile String accessToken, accessTokenSecret;
    /** How many access token requests came in, answered or not. */
    public final AtomicInteger exchanges = new AtomicInteger();

    public QQWeiboServer() throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(StubTls.configurator());
        server.createContext("/cgi-bin/", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getQuery();
        for (String p : query == null ? new String[0] : query.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(p.substring(0, eq), p.substring(eq + 1));
        }
        String token = q.get("oauth_token"), body = null;
        if (path.equals("/cgi-bin/access_token")) exchanges.incrementAndGet();
        // Any consumer key and any signature value are accepted as long as both are present,
        // whereas the QQ Weibo service rejects a consumer key it did not issue.
        if (path.equals("/cgi-bin/request_token") && q.containsKey("oauth_consumer_key") && q.containsKey("oauth_signature")) {
            token = newToken();
            codes.put(token, String.format("%06d", random.nextInt(1000000)));
            body = "oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true";
        } else if (path.equals("/cgi-bin/authorize") && token != null && codes.containsKey(token)) {
            body = "<html><body>授权码：" + codes.get(token) + "</body></html>";
        } else if (path.equals("/cgi-bin/access_token") && token != null && q.get("oauth_verifier") != null
                && q.get("oauth_verifier").equals(codes.remove(token))) {
            accessToken = newToken();
            accessTokenSecret = newToken();
            body = "oauth_token=" + accessToken + "&oauth_token_secret=" + accessTokenSecret + "&name=qq_user";
        }
        byte[] b = (body == null ? "error" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 401 : 200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
