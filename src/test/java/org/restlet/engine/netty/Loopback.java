/*
 * Builds loopback servers and clients for the connector tests, text entities for them, and
 * self-signed PKCS12 key stores made by running the JDK's keytool. HTTPS servers get the shared
 * key store as their key store, and HTTPS clients get it as their trust store, so both sides of a
 * test trust the same certificate. keyStore() creates that store on first use under a lock and
 * returns the cached path after that. A server's key store parameters are added after the
 * caller's, while a client's trust store parameters come before them. Every request goes to
 * "localhost", which the shared certificate names.
 */
package org.restlet.engine.netty;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.Uniform;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.representation.InputRepresentation;
import org.restlet.util.Series;

/** Test helpers: connectors on loopback, entities, and key material made with keytool. */
final class Loopback {

    /**
     * One password serves every key store this class makes, both as the key store password and as
     * the trust store password.
     */
    static final String PASSWORD = "changeit";

    /**
     * Null until the first keyStore() call, and read and written only inside that synchronized
     * method.
     */
    private static Path keyStore;

    private Loopback() {
    }

    /** Starts a server on 127.0.0.1 and an ephemeral port; each parameter is "name=value". */
    static Server server(Protocol protocol, Uniform target, String... parameters) throws Exception {
        // Port 0 lets the system pick a free port; callers read the bound port back through
        // getPort.
        Server server = new Server(protocol, "127.0.0.1", 0, target);
        set(server.getContext().getParameters(), parameters);
        // The key store parameters are added after the caller's parameters, so a caller cannot
        // keep them from being set on an HTTPS server.
        if (protocol.equals(Protocol.HTTPS)) {
            set(server.getContext().getParameters(), "keyStorePath=" + keyStore(), "keyStorePassword=" + PASSWORD);
        }
        server.start();
        return server;
    }

    /** Creates a client; an HTTPS client trusts the test key store. */
    static Client client(Protocol protocol, String... parameters) throws Exception {
        // Each client gets a fresh Context, so its parameters do not affect other connectors.
        Client client = new Client(new Context(), protocol);
        // Trust store parameters go in before the caller's, so a caller's parameters are added
        // after them.
        if (protocol.equals(Protocol.HTTPS)) {
            set(client.getContext().getParameters(), "trustStorePath=" + keyStore(), "trustStorePassword=" + PASSWORD);
        }
        set(client.getContext().getParameters(), parameters);
        return client;
    }

    /** Sends one request; a non-null body is sent as text/plain. */
    static Response call(Client client, Method method, String uri, String body) {
        // Failures are not thrown; a connection error shows up as the response status, which tests
        // such as the host name check depend on.
        Request request = new Request(method, uri);
        if (body != null) {
            request.setEntity(entity(body));
        }
        Response response = new Response(request);
        client.handle(request, response);
        return response;
    }

    static InputRepresentation entity(String text) {
        // The length is the UTF-8 byte count, which is not always the character count; "body"
        // gives 4.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new InputRepresentation(new ByteArrayInputStream(bytes), MediaType.TEXT_PLAIN, bytes.length);
    }

    static String uri(Server server, String path) {
        return (server.getProtocols().get(0).equals(Protocol.HTTPS) ? "https" : "http") + "://localhost:"
                + server.getPort() + path;
    }

    /** A PKCS12 key store holding a self-signed certificate for localhost and 127.0.0.1, made once. */
    static synchronized Path keyStore() throws Exception {
        // The store is created only once; later calls, from any test, return the same file.
        if (keyStore == null) {
            Path dir = Files.createTempDirectory("keys");
            // deleteOnExit deletes in the reverse order of registration, so registering the
            // directory before the file lets the file go first and the directory be empty when it
            // is removed.
            dir.toFile().deleteOnExit();
            keyStore = keyStore(dir.resolve("server.p12"), "localhost", "SAN=dns:localhost,ip:127.0.0.1");
        }
        return keyStore;
    }

    /** Makes a key store with one self-signed key pair. */
    static Path keyStore(Path file, String commonName, String extension) throws Exception {
        // keytool is taken from the running JDK's java.home, so no PATH lookup is needed.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", commonName, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=" + commonName, "-ext", extension,
                "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", PASSWORD)
                .redirectErrorStream(true).start();
        // Standard error is merged into the output stream, and the output is read fully before
        // waitFor, so a full pipe cannot block keytool before it exits.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit status becomes an exception that carries keytool's output.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        file.toFile().deleteOnExit();
        return file;
    }

    /**
     * Splits at the first '=' the same way as the helper in Http3Test, so values containing '='
     * stay whole.
     */
    private static void set(Series<?> series, String... parameters) {
        for (String parameter : parameters) {
            int equals = parameter.indexOf('=');
            series.add(parameter.substring(0, equals), parameter.substring(equals + 1));
        }
    }
}
