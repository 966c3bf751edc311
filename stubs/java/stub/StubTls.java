/*
 * TLS for the stand-in servers: stubs/tls/server.p12 holds a self-signed certificate for the hosts
 * that stubs/hosts points here (open.t.qq.com, www.theme-shop.example); stubs/tls/trust.p12, given to
 * the app's JVM as javax.net.ssl.trustStore (pom.xml), makes it the only certificate trusted here.
 */
package stub;

import com.sun.net.httpserver.HttpsConfigurator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubTls {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpsConfigurator configurator() throws IOException {
        try (InputStream in = new FileInputStream("stubs/tls/server.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return new HttpsConfigurator(context);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
