/*
 * Stand-in for the catalog and image servers (catalog.example, image.tmdb.org and
 * images.metahub.space), which cannot be reached here. An HTTPS server on 127.0.0.1:443 that
 * answers every host with the file under stubs/site at the request's path, and 404 for anything
 * else. stubs/hosts points the names at this machine (-Djdk.net.hosts.file); stubs/keys makes its
 * self-signed key pair and the trust store the app's side reads (-Djavax.net.ssl.trustStore).
 */
package stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server implements AutoCloseable {
    final HttpsServer server;

    Server(HttpsServer server) { this.server = server; }

    /** Reads the key pair, site folder and password from the stub.* properties the build sets. */
    public static Server start() throws Exception {
        char[] pass = System.getProperty("stub.pass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keys"))) {
            keys.load(input, pass);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path site = Paths.get(System.getProperty("stub.site")).toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = site.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(site) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return new Server(server);
    }

    @Override public void close() { server.stop(0); }
}
