/*
 * Tests TLS, client authentication, ALPN and cleartext HTTP/2 on the server and client connectors.
 * A one-time setup writes key stores into a temporary directory and uses the JDK keytool to build
 * a trust store holding the client certificate. The INFO handler answers with one space-separated
 * line, which the tests split or pattern-match. That line holds the protocol version, cipher
 * suite, key size, session presence, client certificate subjects and request body. Servers and
 * clients come from Loopback helpers and are stopped in finally blocks.
 */
package org.restlet.engine.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.Uniform;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.ssl.SslUtils;

/** HTTPS and HTTP/2 on both connectors (jobs S4, S5 and C3). */
@Timeout(30)
class TlsHttp2Test {

    /** Answers "version cipher keySize hasSessionId [certificate subjects] body". */
    static final Uniform INFO = (request, response) -> {
        // A missing attribute prints as null, so a cleartext HTTP/2 POST of "hi" yields "HTTP/2
        // null null false [] hi", as cleartextH2ByPriorKnowledgeAndUpgrade checks.
        Map<String, Object> a = request.getAttributes();
        try {
            // Each certificate is cast to X509Certificate and mapped to its subject name, and
            // List.toString renders the result like [CN=client], or [] when none was sent.
            response.setEntity(Loopback.entity(a.get("org.restlet.http.version") + " "
                    + request.getClientInfo().getCipherSuite() + " " + a.get("org.restlet.https.keySize") + " "
                    + a.containsKey("org.restlet.https.sslSessionId") + " " + request.getClientInfo().getCertificates()
                            .stream().map(c -> ((X509Certificate) c).getSubjectX500Principal().getName()).toList()
                    + " " + (request.isEntityAvailable() ? request.getEntity().getText() : "")));
        } catch (IOException e) {
            // A failure reading the request body becomes a 500 carrying the exception instead of
            // escaping the handler.
            response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
        }
    };

    /**
     * This is the shared temporary directory for every test. keytool runs inside it, so its
     * relative file names resolve here.
     */
    private static Path dir;

    @BeforeAll
    static void keys() throws Exception {
        dir = Files.createTempDirectory("tls");
        // deleteOnExit removes entries in reverse order of registration. Registering the directory
        // first lets it be deleted last, after the files registered later in this method.
        dir.toFile().deleteOnExit();
        // client.p12 supplies the certificate the client presents. other.p12 holds a certificate
        // for other.example, a name that differs from the loopback host, for the host-name check.
        Loopback.keyStore(dir.resolve("client.p12"), "client", "SAN=dns:client");
        Loopback.keyStore(dir.resolve("other.p12"), "other.example", "SAN=dns:other.example");
        // The server's trust store holds the client certificate.
        keytool("-exportcert", "-alias", "client", "-keystore", "client.p12", "-file", "client.crt");
        // -noprompt imports without asking for confirmation, and the resulting PKCS12 store is
        // what the client-auth servers load as their trust store.
        keytool("-importcert", "-noprompt", "-alias", "client", "-file", "client.crt", "-keystore", "trust.p12",
                "-storetype", "PKCS12");
        dir.resolve("trust.p12").toFile().deleteOnExit();
        dir.resolve("client.crt").toFile().deleteOnExit();
    }

    /**
     * The keytool binary is taken from java.home, so it belongs to the running JDK. Every call has
     * -storepass with Loopback.PASSWORD appended after its own arguments.
     */
    private static void keytool(String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool")
                .toString());
        builder.command().addAll(java.util.List.of(args));
        builder.command().addAll(java.util.List.of("-storepass", Loopback.PASSWORD));
        // The process runs in dir, and waitFor blocks until keytool exits; any exit code other
        // than 0 fails the setup.
        assertEquals(0, builder.directory(dir.toFile()).redirectErrorStream(true).start().waitFor());
    }

    /** An HTTPS client without the test trust store. */
    private static Client client(String... parameters) {
        Client client = new Client(new Context(), Protocol.HTTPS);
        for (String parameter : parameters) {
            // Each parameter is split at the first '=' only, so a value may itself contain '='. A
            // parameter with no '=' leaves a one-element array and fails on pair[1].
            String[] pair = parameter.split("=", 2);
            client.getContext().getParameters().add(pair[0], pair[1]);
        }
        return client;
    }

    private static String text(Response response) throws IOException {
        // The status is asserted before the body is read, so a refused call fails here rather than
        // on a missing entity.
        assertEquals(Status.SUCCESS_OK, response.getStatus());
        return response.getEntity().getText();
    }

    @Test
    void serverTlsGivesClientCertificatesCipherKeySizeAndSession() throws Exception {
        String trust = "trustStorePath=" + dir.resolve("trust.p12");
        // need refuses clients without a trusted certificate, while want asks for one but still
        // serves clients that send none.
        Server need = Loopback.server(Protocol.HTTPS, INFO, trust, "trustStorePassword=changeit",
                "needClientAuthentication=true");
        Server want = Loopback.server(Protocol.HTTPS, INFO, trust, "trustStorePassword=changeit",
                "wantClientAuthentication=true");
        Client withCertificate = Loopback.client(Protocol.HTTPS, "keyStorePath=" + dir.resolve("client.p12"),
                "keyStorePassword=changeit");
        Client without = Loopback.client(Protocol.HTTPS);
        try {
            // For body x the split gives [HTTP/1.1, cipher, keySize, true, [CN=client], x]. The
            // key size must equal what SslUtils derives from the cipher-suite name.
            String[] got = text(Loopback.call(withCertificate, Method.POST, Loopback.uri(need, "/"), "x")).split(" ");
            assertEquals("HTTP/1.1", got[0]);
            assertEquals(String.valueOf(SslUtils.extractKeySize(got[1])), got[2]);
            assertEquals("true [CN=client] x", got[3] + " " + got[4] + " " + got[5]);
            // Without a certificate the need server fails the handshake, which shows up as a
            // connector error rather than an HTTP status. The want server still answers, with an
            // empty subject list.
            assertTrue(Loopback.call(without, Method.GET, Loopback.uri(need, "/"), null).getStatus().isConnectorError());
            assertTrue(text(Loopback.call(without, Method.GET, Loopback.uri(want, "/"), null)).contains(" true [] "));
        } finally {
            withCertificate.stop();
            without.stop();
            need.stop();
            want.stop();
        }
    }

    @Test
    void alpnPicksH2OrFallsBackToHttp11() throws Exception {
        Server h2 = Loopback.server(Protocol.HTTPS, INFO, "http.protocols=HTTP2,HTTP1_1");
        Server h1 = Loopback.server(Protocol.HTTPS, INFO);
        Client dynamic = Loopback.client(Protocol.HTTPS, "httpClientTransportMode=DYNAMIC");
        Client http2 = Loopback.client(Protocol.HTTPS, "httpClientTransportMode=HTTP2");
        Client http1 = Loopback.client(Protocol.HTTPS);
        try {
            // The dynamic client gets h2 from a server offering both protocols. The default client
            // stays on HTTP/1.1 even there.
            assertTrue(text(Loopback.call(dynamic, Method.GET, Loopback.uri(h2, "/"), null)).startsWith("HTTP/2 "));
            assertTrue(text(Loopback.call(http2, Method.POST, Loopback.uri(h2, "/"), "b")).matches("HTTP/2 .* b"));
            assertTrue(text(Loopback.call(http1, Method.GET, Loopback.uri(h2, "/"), null)).startsWith("HTTP/1.1 "));
            // Against an HTTP/1.1-only server the dynamic client falls back, while the client
            // forced to HTTP/2 cannot connect at all.
            assertTrue(text(Loopback.call(dynamic, Method.GET, Loopback.uri(h1, "/"), null)).startsWith("HTTP/1.1 "));
            assertEquals(Status.CONNECTOR_ERROR_CONNECTION,
                    Loopback.call(http2, Method.GET, Loopback.uri(h1, "/"), null).getStatus());
        } finally {
            dynamic.stop();
            http2.stop();
            http1.stop();
            h2.stop();
            h1.stop();
        }
    }

    @Test
    void cleartextH2ByPriorKnowledgeAndUpgrade() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, INFO, "http.protocols=HTTP2,HTTP1_1");
        Client client = Loopback.client(Protocol.HTTP, "httpClientTransportMode=HTTP2");
        // This raw socket is opened before the client call and is used afterwards for the h2c
        // upgrade steps.
        try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
            // The client forced to HTTP/2 over cleartext speaks it with no upgrade, and with no
            // TLS the key-size, cipher and session fields come out as null, null and false.
            assertEquals("HTTP/2 null null false [] hi",
                    text(Loopback.call(client, Method.POST, Loopback.uri(server, "/"), "hi")));
            socket.setSoTimeout(10000);
            // These headers form an h2c upgrade request, with the HTTP2-Settings header that such
            // a request must carry.
            String upgrade = "Host: x\r\nConnection: Upgrade, HTTP2-Settings\r\nUpgrade: h2c\r\n"
                    + "HTTP2-Settings: AAMAAABkAAQCAAAAAAIAAAAA\r\n";
            // A request with a body is served over HTTP/1.1.
            socket.getOutputStream().write(("POST / HTTP/1.1\r\n" + upgrade + "Content-Length: 1\r\n\r\nz")
                    .getBytes(StandardCharsets.US_ASCII));
            // The POST is answered on HTTP/1.1 with 200, and the echoed body ends the reply with "
            // z".
            assertTrue(read(socket.getInputStream(), " z").contains("HTTP/1.1 200"));
            socket.getOutputStream().write(("GET / HTTP/1.1\r\n" + upgrade + "\r\n").getBytes(StandardCharsets.US_ASCII));
            // The bodyless GET with the same headers is switched, so the reply starts with 101.
            assertTrue(read(socket.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 101"));
            // After the 101 the client sends the HTTP/2 connection preface and a first frame
            // before the server will go on.
            socket.getOutputStream().write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n\0\0\0\4\0\0\0\0\0"
                    .getBytes(StandardCharsets.ISO_8859_1));
            // The upgraded GET is answered over HTTP/2, and INFO's text is found by scanning the
            // binary frames for "HTTP/2 null".
            read(socket.getInputStream(), "HTTP/2 null");
        } finally {
            client.stop();
            server.stop();
        }
    }

    /**
     * Reads one byte at a time, casting each to a char, until the marker appears. If the stream
     * ends first, the assertion fails with the text read so far.
     */
    private static String read(InputStream in, String end) throws IOException {
        StringBuilder text = new StringBuilder();
        while (!text.toString().contains(end)) {
            int b = in.read();
            assertTrue(b >= 0, text.toString());
            text.append((char) b);
        }
        return text.toString();
    }

    @Test
    void clientVerifiesServerCertificateAndHostName() throws Exception {
        // The server presents the other.example certificate while clients connect to the loopback
        // address, so host names cannot match.
        Server server = Loopback.server(Protocol.HTTPS, INFO, "keyStorePath=" + dir.resolve("other.p12"));
        String trust = "trustStorePath=" + dir.resolve("other.p12");
        Client verifying = client(trust, "trustStorePassword=changeit");
        Client lax = client(trust, "trustStorePassword=changeit", "hostnameVerification=false");
        Client jdkTrust = client("hostnameVerification=false");
        try {
            // verifying trusts the certificate but checks the host name, so the connection fails.
            // lax skips that check and gets an answer.
            assertEquals(Status.CONNECTOR_ERROR_CONNECTION,
                    Loopback.call(verifying, Method.GET, Loopback.uri(server, "/"), null).getStatus());
            assertTrue(text(Loopback.call(lax, Method.GET, Loopback.uri(server, "/"), null)).startsWith("HTTP/1.1"));
            // Without the test trust store the certificate is not trusted, even with host-name
            // checks turned off.
            assertEquals(Status.CONNECTOR_ERROR_CONNECTION,
                    Loopback.call(jdkTrust, Method.GET, Loopback.uri(server, "/"), null).getStatus());
        } finally {
            verifying.stop();
            lax.stop();
            jdkTrust.stop();
            server.stop();
        }
    }

    @Test
    void http2ClientMultiplexesConcurrentRequestsOnOneConnection() throws Exception {
        // The latch counts all four requests. Each handler waits on it, so four handled requests
        // must be open together on the server.
        CountDownLatch all = new CountDownLatch(4);
        Server server = Loopback.server(Protocol.HTTPS, (request, response) -> {
            all.countDown();
            try {
                // Every request is answered only once all four are in flight together.
                assertTrue(all.await(10, TimeUnit.SECONDS));
                // Each answer is the client's source port, so requests sharing one connection
                // report the same value.
                response.setEntity(Loopback.entity(request.getClientInfo().getPort() + ""));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "http.protocols=HTTP2");
        Client client = Loopback.client(Protocol.HTTPS, "httpClientTransportMode=HTTP2");
        Set<String> ports = ConcurrentHashMap.newKeySet();
        // Closing the virtual-thread executor at the end of try waits for all submitted calls to
        // finish before the clients stop.
        try (var threads = Executors.newVirtualThreadPerTaskExecutor()) {
            for (int i = 0; i < 4; i++) {
                // ports.add returns a value, so each task is a Callable whose failure stays inside
                // its future. A failed call shows up only as a missing port.
                threads.submit(() -> ports.add(text(Loopback.call(client, Method.GET, Loopback.uri(server, "/"), null))));
            }
        } finally {
            client.stop();
            server.stop();
        }
        // Exactly one distinct port means all four concurrent requests were carried on a single
        // connection.
        assertEquals(1, ports.size(), ports.toString());
    }

    @Test
    void serverStartFailsOnMissingKeyStoreOrWrongPassword() {
        // A missing key-store file surfaces as NoSuchFileException at start, and a wrong password
        // as a plain IOException.
        assertThrows(NoSuchFileException.class,
                () -> Loopback.server(Protocol.HTTPS, INFO, "keyStorePath=" + dir.resolve("none.p12")));
        assertThrows(IOException.class, () -> Loopback.server(Protocol.HTTPS, INFO, "keyStorePassword=wrong"));
    }
}
