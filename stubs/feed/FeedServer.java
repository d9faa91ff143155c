/*
 * Stand-in for the calendar site (https://festivals.example/calendar/), which can't be reached
 * here: a small HTTPS file server on this machine's port 443. It serves the files under a folder as
 * the site's /calendar/ path, so CalendarEvent.refresh downloads its feed from
 * /calendar/assets/data/festivals-2027.json. The test JVM reaches it through
 * -Djdk.net.hosts.file (festivals.example is 127.0.0.1) and trusts its key through
 * -Djavax.net.ssl.trustStore, both made by src/build/android.sh and set in pom.xml.
 */
package feed;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FeedServer {
    private FeedServer() {}

    /** Serves folder as https://festivals.example/calendar/ until stopped. */
    public static HttpsServer start(Path folder) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/calendar/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring("/calendar/".length())).normalize();
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "src/main"));
        System.out.println("Serving https://festivals.example/calendar/ on 127.0.0.1:443");
    }
}
