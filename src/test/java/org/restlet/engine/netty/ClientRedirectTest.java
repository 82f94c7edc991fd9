/*
 * Tests redirect following by the client against a Restlet server set up before each test: /rNNN
 * paths answer with status NNN and a Location taken from the query, while any other path is
 * echoed. The handler counts hits and keeps the last request it saw, so tests can check how many
 * requests a chain made and what the final request carried. send builds each request, runs it
 * through client.handle and checks that the Response still refers to the original Request after
 * any redirects.
 */
package org.restlet.engine.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.data.CacheDirective;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/** Redirects followed by the client (job C5). */
@Timeout(20)
class ClientRedirectTest {

    /**
     * Requests the server received, counting each hop of a redirect chain.
     */
    private final AtomicInteger hits = new AtomicInteger();

    private Server server;

    private Client client;

    /**
     * volatile because the handler writes it on a server thread and the test reads it afterwards.
     */
    private volatile Request last;

    /** /rNNN?LOCATION answers NNN with that Location (itself without one); others echo, " auth" with credentials. */
    @BeforeEach
    void start() throws Exception {
        server = Loopback.server(Protocol.HTTP, (request, response) -> {
            hits.incrementAndGet();
            last = request;
            Reference ref = request.getResourceRef();
            if (ref.getPath().startsWith("/r")) {
                // The status comes from the digits after "/r": /r307 answers 307.
                response.setStatus(new Status(Integer.parseInt(ref.getPath().substring(2)), null));
                // Without a query the Location is the path itself, so /r302 redirects to itself
                // again and again.
                response.setLocationRef(new Reference(ref.getQuery() == null ? ref.getPath() : ref.getQuery()));
                return;
            }
            ExchangeTest.ECHO.handle(request, response);
            if (request.getChallengeResponse() != null) {
                // Requests that reached the server with credentials get " auth" appended to the
                // echo.
                response.setEntity(Loopback.entity(text(response) + " auth"));
            }
        });
        client = Loopback.client(Protocol.HTTP);
    }

    @AfterEach
    void stop() throws Exception {
        client.stop();
        server.stop();
    }

    private static String text(Response response) {
        try {
            return response.getEntity().getText();
        } catch (Exception e) {
            // Returns the exception text instead of throwing, so an assertion shows it as the
            // mismatched value.
            return e.toString();
        }
    }

    /** A body that can be sent again. */
    private static Representation again(String text) {
        // getStream builds a new stream on each call, so the body can be read again when a 307 or
        // 308 resends it.
        Representation result = new Representation() {
            @Override
            public InputStream getStream() {
                return new ByteArrayInputStream(text.getBytes());
            }
        };
        result.setMediaType(MediaType.TEXT_PLAIN);
        // text.length() equals the byte count only for single-byte text such as "b".
        result.setSize(text.length());
        return result;
    }

    private Response send(Method method, String path, Representation body, ChallengeResponse credentials) {
        Request request = new Request(method, Loopback.uri(server, path));
        request.setEntity(body);
        request.setChallengeResponse(credentials);
        Response response = new Response(request);
        client.handle(request, response);
        assertSame(request, response.getRequest());
        return response;
    }

    @Test
    void methodAndBodyFollowTheStatus() {
        // 303, 302 and 301 turn a POST into a bodiless GET, while 307 and 308 keep method and
        // body; the locations /e and e both resolve to /e because the redirecting path sits at the
        // root.
        assertEquals("GET /e ", text(send(Method.POST, "/r303?/e", again("b"), null)));
        assertEquals("GET /e ", text(send(Method.POST, "/r302?/e", again("b"), null)));
        assertEquals("GET /e ", text(send(Method.POST, "/r301?e", again("b"), null)));
        assertEquals("POST /e b", text(send(Method.POST, "/r307?/e", again("b"), null)));
        assertEquals("PUT /e b", text(send(Method.valueOf("PUT"), "/r308?e", again("b"), null)));
    }

    @Test
    void redirectKeepsCacheDirectives() {
        Request request = new Request(Method.GET, Loopback.uri(server, "/r307?/e"));
        request.getCacheDirectives().add(new CacheDirective("no-cache", null));
        client.handle(request, new Response(request));
        // The final request, to /e after a 307, still carries the no-cache directive of the
        // original.
        assertEquals("/e [no-cache]", last.getResourceRef().getPath() + " "
                + last.getCacheDirectives().stream().map(CacheDirective::getName).toList());
    }

    @Test
    void credentialsDroppedOnChangeOfOrigin() {
        ChallengeResponse credentials = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, "u", "p".toCharArray());
        // Same origin: credentials follow the redirect, so the echo ends in " auth".
        assertEquals("GET /e  auth", text(send(Method.GET, "/r302?/e", null, credentials)));
        String other = "http://127.0.0.1:" + server.getPort() + "/e";
        assertEquals("GET /e ", text(send(Method.GET, "/r302?" + other, null, credentials)));
    }

    @Test
    void maxRedirectsAndFollowRedirects() {
        client.getContext().getParameters().add("maxRedirects", "2");
        // With maxRedirects=2 on a self-redirecting path, the first request plus two follows make
        // 3 hits, and the last 302 is returned.
        assertEquals(302, send(Method.GET, "/r302", null, null).getStatus().getCode());
        assertEquals(3, hits.getAndSet(0));
        client.getContext().getParameters().add("followRedirects", "false");
        // followRedirects=false returns the first 302 as it is, after a single hit.
        assertEquals(302, send(Method.GET, "/r302?/e", null, null).getStatus().getCode());
        assertEquals(1, hits.get());
    }
}
