/*
 * Tests HTTP/3 on an HTTPS server that lists HTTP1_1 and HTTP3. The main test sends calls over
 * QUIC with an HTTP3-mode client and trailers in both directions, then checks over TCP that the
 * server advertises its UDP port in Alt-Svc. A second test checks that the QUIC client verifies
 * the certificate host name only while hostnameVerification is true. A third checks that the
 * server refuses HTTP/3 on cleartext HTTP or as its only protocol. Every connector is stopped in a
 * finally block.
 */
package org.restlet.engine.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.data.Header;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.util.Series;

/** HTTP/3 on the TLS port's UDP twin, and the client over QUIC (jobs S6 and C4). */
@Timeout(30)
class Http3Test {

    @Test
    void roundTripOverQuic() throws Exception {
        // Each server call adds one "version port trailer" entry; the GET has no x-t trailer, so
        // its entry ends in "null".
        List<String> seen = new ArrayList<>();
        Server server = Loopback.server(Protocol.HTTPS, (request, response) -> {
            // The echo runs before the trailer is added, so the response trailer is set on top of
            // the echoed entity.
            ExchangeTest.ECHO.handle(request, response);
            seen.add(request.getAttributes().get("org.restlet.http.version") + " "
                    + request.getClientInfo().getPort() + " " + request.getTrailers().getFirstValue("x-t", true));
            response.getTrailers().add("x-r", "done");
        }, "http.protocols=HTTP1_1,HTTP3");
        // The h3 client is forced onto QUIC by its transport mode, while the tcp client keeps its
        // default TCP transport.
        Client h3 = Loopback.client(Protocol.HTTPS, "httpClientTransportMode=HTTP3");
        Client tcp = Loopback.client(Protocol.HTTPS);
        try {
            String uri = Loopback.uri(server, "/a");
            // The echo body is method, path and body joined by spaces, so a GET without a body
            // gives "GET /a " with a trailing space.
            assertEquals("GET /a ", Loopback.call(h3, Method.GET, uri, null).getEntity().getText());
            Request request = new Request(Method.POST, uri);
            request.setEntity(Loopback.entity("body"));
            // This request trailer should reach the server, which records it as "1" in the second
            // entry.
            request.getTrailers().add("x-t", "1");
            Response response = new Response(request);
            h3.handle(request, response);
            assertEquals("POST /a body", response.getEntity().getText());
            assertEquals("done", response.getTrailers().getFirstValue("x-r", true));
            // The client port is read from the first entry, so the next assertion requires both
            // calls to come from that same client port.
            int port = Integer.parseInt(seen.get(0).split(" ")[1]);
            assertEquals(List.of("HTTP/3 " + port + " null", "HTTP/3 " + port + " 1"), seen);
            response = Loopback.call(tcp, Method.GET, uri, null);
            Series<?> headers = (Series<?>) response.getAttributes().get("org.restlet.http.headers");
            // The reply over TCP must carry an Alt-Svc entry for h3 on the server's own port
            // number, with ma=86400.
            assertEquals("h3=\":" + server.getPort() + "\"; ma=86400",
                    ((Header) headers.getFirst("Alt-Svc", true)).getValue());
        } finally {
            tcp.stop();
            h3.stop();
            server.stop();
        }
    }

    @Test
    void clientChecksHostNameUnlessTurnedOff() throws Exception {
        // This certificate names only "other", so it cannot match the "localhost" host that
        // Loopback.uri puts in the request.
        Path keys = Loopback.keyStore(Files.createTempDirectory("keys").resolve("other.p12"), "other", "SAN=dns:other");
        // The server is built by hand so that its only key store parameters point at the "other"
        // certificate; Loopback.server would also add the shared localhost key store.
        Server server = new Server(Protocol.HTTPS, "127.0.0.1", 0, ExchangeTest.ECHO);
        set(server.getContext().getParameters(), "http.protocols=HTTP1_1,HTTP3", "keyStorePath=" + keys,
                "keyStorePassword=" + Loopback.PASSWORD);
        server.start();
        try {
            // The same key store serves as the trust store, so the certificate is trusted either
            // way and only the name check differs: "true" must fail with
            // CONNECTOR_ERROR_CONNECTION, and "false" must get 200.
            for (String check : new String[] { "true", "false" }) {
                Client client = new Client(new Context(), Protocol.HTTPS);
                set(client.getContext().getParameters(), "httpClientTransportMode=HTTP3",
                        "trustStorePath=" + keys, "trustStorePassword=" + Loopback.PASSWORD,
                        "hostnameVerification=" + check);
                Status status = Loopback.call(client, Method.GET, Loopback.uri(server, "/"), null).getStatus();
                // The client is stopped before the assertion so that a failed check does not leave
                // it running.
                client.stop();
                assertEquals(check.equals("true") ? Status.CONNECTOR_ERROR_CONNECTION : Status.SUCCESS_OK, status);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void refusesCleartextAndHttp3Alone() {
        // Plain HTTP with HTTP3 in the list must fail at start with this exact message.
        assertEquals("HTTP/3 requires TLS", assertThrows(IllegalArgumentException.class,
                () -> Loopback.server(Protocol.HTTP, ExchangeTest.ECHO, "http.protocols=HTTP1_1,HTTP3")).getMessage());
        // HTTPS with HTTP3 as its only protocol must also fail, because HTTP/3 needs HTTP1_1 or
        // HTTP2 alongside it.
        assertEquals("HTTP/3 must be combined with HTTP1_1 or HTTP2", assertThrows(IllegalArgumentException.class,
                () -> Loopback.server(Protocol.HTTPS, ExchangeTest.ECHO, "http.protocols=HTTP3")).getMessage());
    }

    /**
     * Each "name=value" string is split at its first '=', so a value may itself contain '='; add
     * appends, so a name given twice gives two entries.
     */
    private static void set(Series<?> series, String... parameters) {
        for (String parameter : parameters) {
            series.add(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
        }
    }
}
