/*
 * Tests the Netty HTTP client's connection handling against a Restlet server and against raw
 * loopback socket servers. raw runs an accept loop on a virtual thread that counts each accepted
 * socket and hands it to a Serve handler on its own virtual thread; head and reply let handlers
 * read request heads and answer them. Pool reuse is detected through PORT, which echoes the
 * client's port, so the same answer twice means the same connection was reused. Further tests
 * cover the per-destination limit, idle timeout, custom routes, asynchronous callbacks, abort, and
 * how failures turn into connector statuses.
 */
package org.restlet.engine.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.resolver.DefaultAddressResolverGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.Uniform;
import org.restlet.data.Method;
import org.restlet.data.Protocol;

/** Client pooling, routes, asynchronous calls, abort and failures (jobs C2, C7 to C10). */
@Timeout(20)
class ClientConnectionTest {

    /** Answers the client's port, or 1 MB under /big. */
    static final Uniform PORT = (request, response) -> response.setEntity(Loopback.entity(
            request.getResourceRef().getPath().equals("/big") ? "x".repeat(1 << 20)
                    : "" + request.getClientInfo().getPort()));

    /**
     * Handler for one accepted connection; raw closes the socket after serve returns or throws, so
     * a handler need not close it.
     */
    interface Serve {
        void serve(Socket socket) throws Exception;
    }

    /** A raw server on loopback that runs the handler for each connection and counts them. */
    static ServerSocket raw(AtomicInteger accepted, Serve handler) throws IOException {
        // Port 0 picks a free port, 50 is the accept backlog, and the socket is bound to the
        // loopback address only.
        ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        // The accept loop ends only when accept throws, which happens once the caller closes the
        // returned ServerSocket, as the tests do through try-with-resources.
        Thread.startVirtualThread(() -> {
            while (true) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException e) {
                    return;
                }
                // Counted before the handler starts, so a handler reading accepted sees its own
                // connection included; abortEndsExchangeAndDropsConnection relies on this to tell
                // the first connection (count 1) from later ones.
                accepted.incrementAndGet();
                // Each connection gets its own virtual thread, so a handler that sleeps or waits
                // on a future does not hold up accepting the next connection.
                Thread.startVirtualThread(() -> {
                    // Any exception ends the exchange quietly, including the one raised when the
                    // client closes its side.
                    try (socket) {
                        handler.serve(socket);
                    } catch (Exception ignored) {
                        // the exchange ended
                    }
                });
            }
        });
        return server;
    }

    /** Reads a request head; null at the end of the stream. */
    static String head(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // Reads one byte at a time until the text ends with CRLF CRLF, so no byte of a following
        // body or pipelined request is consumed; each byte is cast straight to char, which keeps
        // ASCII heads intact.
        for (int b; !text.toString().endsWith("\r\n\r\n"); text.append((char) b)) {
            // End of stream before a full head returns null, even if part of a head was read;
            // reply stops its loop on that null.
            if ((b = in.read()) < 0) {
                return null;
            }
        }
        return text.toString();
    }

    /** Answers each request head on the connection with the same text. */
    static Serve reply(String text) {
        // Loops so every request on a kept-alive connection gets an answer, ending when the client
        // closes; the text goes out as-is, so it must be a full response with its own framing.
        return socket -> {
            while (head(socket.getInputStream()) != null) {
                socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
            }
        };
    }

    /**
     * Uses the name localhost while the server is bound to the loopback address, so it relies on
     * localhost resolving to loopback.
     */
    static String uri(ServerSocket server) {
        return "http://localhost:" + server.getLocalPort() + "/";
    }

    /**
     * With PORT as the handler, the returned text is the client port of the connection that
     * carried the call.
     */
    static String text(Client client, Server server, String path) throws IOException {
        return Loopback.call(client, Method.GET, Loopback.uri(server, path), null).getEntity().getText();
    }

    @Test
    void poolReusesIdleConnectionUnlessBodyUnread() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, PORT);
        Client client = Loopback.client(Protocol.HTTP);
        try {
            // Two GETs in a row giving the same port show the idle connection went back to the
            // pool and was reused.
            String first = text(client, server, "/");
            assertEquals(first, text(client, server, "/"));
            // The 1 MB body is released unread, so that connection cannot be reused and is
            // dropped.
            Loopback.call(client, Method.GET, Loopback.uri(server, "/big"), null).getEntity().release();
            // The next GET must therefore open a new connection, which shows up as a different
            // port.
            assertNotEquals(first, text(client, server, "/"));
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void connectionCloseIsNotReused() throws Exception {
        AtomicInteger accepted = new AtomicInteger();
        // Every answer carries Connection: close, so the client must not pool the connection, and
        // two calls cause two accepts.
        try (ServerSocket server = raw(accepted,
                reply("HTTP/1.1 200 OK\r\nContent-Length: 1\r\nConnection: close\r\n\r\nx"))) {
            Client client = Loopback.client(Protocol.HTTP);
            for (int i = 0; i < 2; i++) {
                assertEquals("x", Loopback.call(client, Method.GET, uri(server), null).getEntity().getText());
            }
            assertEquals(2, accepted.get());
            client.stop();
        }
    }

    @Test
    void maxConnectionsPerDestinationWaitsWithinConnectTimeout() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, PORT);
        // One connection per destination, with connectTimeout also bounding how long a call waits
        // for that connection.
        Client client = Loopback.client(Protocol.HTTP, "maxConnectionsPerDestination=1", "connectTimeout=500");
        try {
            // The /big body stays unread, so this exchange keeps the only allowed connection busy.
            Response big = Loopback.call(client, Method.GET, Loopback.uri(server, "/big"), null);
            long start = System.nanoTime();
            // The second call finds no free connection and fails with connector status 1000 once
            // the 500 ms wait runs out.
            assertEquals(1000, Loopback.call(client, Method.GET, Loopback.uri(server, "/"), null)
                    .getStatus().getCode());
            // More than 400 ms elapsed shows the call really waited instead of failing at once.
            assertTrue(System.nanoTime() - start > 400_000_000L);
            // A third call is started on another thread while the connection is still busy, so it
            // has to wait as well.
            CompletableFuture<String> next = CompletableFuture.supplyAsync(() -> {
                try {
                    return text(client, server, "/");
                } catch (IOException e) {
                    return e.toString();
                }
            });
            Thread.sleep(200);
            // Reading all 1 << 20 = 1048576 characters finishes the exchange and frees the
            // connection for the waiting call.
            assertEquals(1 << 20, big.getEntity().getText().length());
            // A digits-only result is a port from PORT; on failure it is the exception text, which
            // is also used as the assertion message.
            assertTrue(next.get().matches("\\d+"), next.get());
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void idleTimeoutClosesIdleConnections() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, PORT);
        // After 200 ms without use, a pooled connection is closed.
        Client client = Loopback.client(Protocol.HTTP, "idleTimeout=200");
        try {
            String first = text(client, server, "/");
            // Waiting 600 ms, three times the idle timeout, leaves the pooled connection closed,
            // so the next GET reports a new port.
            Thread.sleep(600);
            assertNotEquals(first, text(client, server, "/"));
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void routeSuppliesChannelFactoryAndResolver() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, ExchangeTest.ECHO);
        Client client = Loopback.client(Protocol.HTTP);
        List<String> routes = new CopyOnWriteArrayList<>();
        // The transport stored under NettyClientTransport.ATTRIBUTE is asked for a Route for each
        // host and port; the Route pairs a channel factory with an address resolver group, and
        // both calls are logged in order.
        client.getContext().getAttributes().put(NettyClientTransport.ATTRIBUTE, (NettyClientTransport) (host, port) -> {
            routes.add(host + ":" + port);
            return new NettyClientTransport.Route(() -> {
                routes.add("channel");
                return new NioSocketChannel();
            }, DefaultAddressResolverGroup.INSTANCE);
        });
        try {
            assertEquals("GET /r ", text(client, server, "/r"));
            // The route is asked once for the request's host and port, and only then is the
            // channel factory called, once, for the single call.
            assertEquals(List.of("localhost:" + server.getPort(), "channel"), routes);
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void asynchronousCallbacks() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, ExchangeTest.ECHO);
        Client client = Loopback.client(Protocol.HTTP);
        List<String> events = new CopyOnWriteArrayList<>();
        CompletableFuture<String> body = new CompletableFuture<>();
        Request request = new Request(Method.valueOf("PUT"), Loopback.uri(server, "/a"));
        request.setEntity(Loopback.entity("z"));
        // Setting onResponse makes handle asynchronous, so the test waits on the body future
        // instead of on the returned Response.
        request.setOnSent((rq, rs) -> events.add("sent"));
        request.setOnResponse((rq, rs) -> {
            events.add("response " + rs.getStatus().getCode());
            try {
                // The body is read inside the callback; ECHO answers "PUT /a z".
                body.complete(rs.getEntity().getText());
            } catch (IOException e) {
                body.completeExceptionally(e);
            }
        });
        try {
            client.handle(request, new Response(request));
            assertEquals("PUT /a z", body.get());
            // The order shows onSent fires before onResponse, and each fires once.
            assertEquals(List.of("sent", "response 200"), events);
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void asynchronousHandleReturnsBeforeTheResponse() throws Exception {
        CompletableFuture<Void> answer = new CompletableFuture<>();
        // The handler reads the head, then blocks on answer before replying, so no response can
        // arrive until answer completes.
        try (ServerSocket server = raw(new AtomicInteger(), socket -> {
            head(socket.getInputStream());
            answer.get();
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
        })) {
            Client client = Loopback.client(Protocol.HTTP, "idleTimeout=500");
            CompletableFuture<Integer> code = new CompletableFuture<>();
            Request request = new Request(Method.GET, uri(server));
            request.setOnResponse((rq, rs) -> code.complete(rs.getStatus().getCode()));
            // answer is completed only after handle returns, so a handle that waited for the
            // response would block until the test timeout.
            client.handle(request, new Response(request));
            answer.complete(null);
            assertEquals(200, code.get());
            client.stop();
        }
    }

    @Test
    void asynchronousFailureAfterHeadReachesCallbackOnce() throws Exception {
        // Content-Length promises 9 bytes but only 3 are sent, and the socket is closed 300 ms
        // later, so the body fails after the head has arrived.
        try (ServerSocket server = raw(new AtomicInteger(), socket -> {
            head(socket.getInputStream());
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nabc".getBytes());
            socket.getOutputStream().flush();
            Thread.sleep(300);
        })) {
            Client client = Loopback.client(Protocol.HTTP);
            List<Integer> codes = new CopyOnWriteArrayList<>();
            Request request = new Request(Method.GET, uri(server));
            request.setOnResponse((rq, rs) -> codes.add(rs.getStatus().getCode()));
            client.handle(request, new Response(request));
            // Polls until the failure status 1001 reaches the callback, then waits 200 ms more to
            // catch any second delivery.
            while (!codes.contains(1001)) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
            // Only 1001 entries are counted, so a callback with 200 for the head may also have
            // happened.
            assertEquals(1, codes.stream().filter(c -> c == 1001).count(), codes.toString());
            client.stop();
        }
    }

    @Test
    void abortEndsExchangeAndDropsConnection() throws Exception {
        AtomicInteger accepted = new AtomicInteger();
        try (ServerSocket server = raw(accepted, socket -> {
            // Connections after the first answer every request with "y".
            if (accepted.get() > 1) {
                reply("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\ny").serve(socket);
                return;
            }
            head(socket.getInputStream());
            // The first connection gets a chunked response with one chunk and no final chunk, then
            // blocks reading, so the body stays open.
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1\r\na\r\n"
                    .getBytes());
            socket.getInputStream().read();
        })) {
            Client client = Loopback.client(Protocol.HTTP);
            Request request = new Request(Method.GET, uri(server));
            Response response = new Response(request);
            client.handle(request, response);
            // handle returns once the head has arrived with 200, while the body is still
            // streaming.
            assertEquals(200, response.getStatus().getCode());
            // abort on an exchange still in progress returns true, and afterwards reading the body
            // fails with IOException.
            assertTrue(request.abort());
            assertThrows(IOException.class, () -> response.getEntity().getText());
            // The next call cannot reuse the aborted connection; it succeeds on a new one, so
            // exactly two connections were accepted.
            assertEquals("y", Loopback.call(client, Method.GET, uri(server), null).getEntity().getText());
            assertEquals(2, accepted.get());
            client.stop();
        }
    }

    @Test
    void abortReachesFollowedRedirect() throws Exception {
        CompletableFuture<Void> hang = new CompletableFuture<>();
        try (ServerSocket server = raw(new AtomicInteger(), socket -> {
            // Every path except /hang gets a 302 to /hang; /hang is never answered but completes
            // hang, which signals that the redirect was followed.
            for (String head; (head = head(socket.getInputStream())) != null; ) {
                if (head.startsWith("GET /hang")) {
                    hang.complete(null);
                } else {
                    socket.getOutputStream().write(
                            "HTTP/1.1 302 Found\r\nLocation: /hang\r\nContent-Length: 0\r\n\r\n".getBytes());
                }
            }
        })) {
            Client client = Loopback.client(Protocol.HTTP, "idleTimeout=2000");
            Request request = new Request(Method.GET, uri(server) + "r");
            // The abort runs on another thread once the followed request reaches the server, so it
            // must reach the redirected exchange and not only the first one.
            CompletableFuture<Boolean> aborted = hang.thenApplyAsync(v -> request.abort());
            Response response = new Response(request);
            long start = System.nanoTime();
            client.handle(request, response);
            assertTrue(aborted.get());
            assertEquals(1001, response.getStatus().getCode());
            // Finishing under 1.5 s, well before the 2000 ms idle timeout, shows the abort ended
            // the call, not the timeout.
            assertTrue(System.nanoTime() - start < 1_500_000_000L);
            client.stop();
        }
    }

    @Test
    void failuresBecomeConnectorStatuses() throws Exception {
        Client client = Loopback.client(Protocol.HTTP, "idleTimeout=300");
        int closed;
        // Taking a free port and closing its socket at once yields a port with nothing listening,
        // so the connect is refused.
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = free.getLocalPort();
        }
        // A refused connection becomes connector status 1000.
        assertEquals(1000, Loopback.call(client, Method.GET, "http://localhost:" + closed + "/", null)
                .getStatus().getCode());
        // silent accepts but never answers, and invalid answers with a status line that is not
        // HTTP.
        try (ServerSocket silent = raw(new AtomicInteger(), socket -> Thread.sleep(2000));
                ServerSocket invalid = raw(new AtomicInteger(), reply("garbage\r\n\r\n"))) {
            long start = System.nanoTime();
            // The 300 ms idle timeout ends the silent call with 1001 long before the handler's 2 s
            // sleep is over, hence the 1.5 s bound.
            assertEquals(1001, Loopback.call(client, Method.GET, uri(silent), null).getStatus().getCode());
            assertTrue(System.nanoTime() - start < 1_500_000_000L);
            // An unparsable answer also becomes 1001.
            assertEquals(1001, Loopback.call(client, Method.GET, uri(invalid), null).getStatus().getCode());
        }
        client.stop();
    }
}
