/*
 * Tests the Netty HTTP server through raw loopback sockets and the Restlet client, covering
 * event-stream responses fed through pipes, protocol-switch handoff to a NettyConnectionUpgrade
 * callback, and the onSent and disconnect notices. Each test starts its own server with connector
 * parameters, drives it, and stops it in a finally block. Handlers pass their piped feeds to the
 * test thread through a blocking queue, so the test decides when response bytes appear. The
 * upgrading helper builds the 101 handler that the upgrade tests share.
 */
package org.restlet.engine.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.restlet.engine.netty.ServerLimitsTest.GET;
import static org.restlet.engine.netty.ServerLimitsTest.exchange;
import static org.restlet.engine.netty.ServerLimitsTest.send;
import static org.restlet.engine.netty.ServerLimitsTest.until;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.restlet.Client;
import org.restlet.Server;
import org.restlet.Uniform;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.representation.InputRepresentation;
import org.restlet.util.Series;

/** Event streams, upgrade handoff and delivery notices (jobs S9, S10 and S11). */
@Timeout(20)
class ServerStreamsTest {

    /**
     * Every response this handler sees is marked 101 Switching Protocols and carries the upgrade
     * callback under NettyConnectionUpgrade.ATTRIBUTE. The tests then expect the server to call it
     * with the raw channel once the 101 head is out.
     */
    static Uniform upgrading(NettyConnectionUpgrade upgrade) {
        return (request, response) -> {
            response.setStatus(Status.INFO_SWITCHING_PROTOCOL);
            response.getAttributes().put(NettyConnectionUpgrade.ATTRIBUTE, upgrade);
        };
    }

    @Test
    void eventStreamsStayOpenPastTheIdleTimeoutUpToTheirBound() throws Exception {
        // Each handled request adds its own feed in arrival order, so feeds.take() blocks the test
        // until a handler has run and then yields the writer for that response.
        BlockingQueue<PipedOutputStream> feeds = new LinkedBlockingQueue<>();
        Uniform events = (request, response) -> {
            try {
                PipedOutputStream feed = new PipedOutputStream();
                // The piped body has no bytes until the test writes to feed, so the response stays
                // open for as long as the test keeps the feed open.
                response.setEntity(new InputRepresentation(new PipedInputStream(feed), MediaType.TEXT_EVENT_STREAM));
                feeds.add(feed);
            } catch (IOException e) {
                // Connecting the PipedInputStream can throw IOException, which the lambda cannot
                // declare, so it is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        };
        // The 200 ms idle timeout is shorter than the 500 ms pause below, and maxEventStreams=1
        // admits only the first stream.
        Server server = Loopback.server(Protocol.HTTP, events, "connector.idleTimeout=200",
                "server.maxEventStreams=1");
        try (Socket first = send(server, GET)) {
            PipedOutputStream feed = feeds.take();
            feed.write("data: 1\n\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(until(first, "data: 1\n\n").contains("text/event-stream"));
            // While the one allowed stream is busy, a second GET on a new connection is expected
            // to get 503.
            assertTrue(exchange(server, GET, "\r\n\r\n").startsWith("HTTP/1.1 503"));
            // No bytes pass on the first connection for more than twice the idle timeout, yet the
            // next write must still arrive, so an open event stream is not closed as idle.
            Thread.sleep(500);
            feed.write("data: 2\n\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(until(first, "data: 2\n\n").endsWith("data: 2\n\n"));
            // Closing the feed ends the piped body, so the server can finish the response before
            // stop.
            feed.close();
        } finally {
            server.stop();
        }
    }

    @Test
    void droppedEntitiesAreReleased() throws Exception {
        BlockingQueue<PipedOutputStream> feeds = new LinkedBlockingQueue<>();
        Server server = Loopback.server(Protocol.HTTP, (request, response) -> {
            try {
                PipedOutputStream feed = new PipedOutputStream();
                response.setEntity(new InputRepresentation(new PipedInputStream(feed),
                        Method.HEAD.equals(request.getMethod()) ? MediaType.TEXT_PLAIN : MediaType.TEXT_EVENT_STREAM));
                feeds.add(feed);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "server.maxEventStreams=1");
        try (Socket first = send(server, GET)) {
            PipedOutputStream feed = feeds.take();
            feed.write("data: 1\n\n".getBytes(StandardCharsets.UTF_8));
            until(first, "data: 1\n\n");
            // The refused event stream and the HEAD answer drop their entities, whose feeders then fail.
            assertTrue(exchange(server, GET, "\r\n\r\n").startsWith("HTTP/1.1 503"));
            // PipedOutputStream.write throws IOException once its reading side is closed. The
            // throw on the second queued feed therefore shows that the server closed the refused
            // response's entity.
            assertThrows(IOException.class, () -> feeds.take().write(1));
            assertTrue(exchange(server, "HEAD /x HTTP/1.1\r\nHost: x\r\n\r\n", "\r\n\r\n").startsWith("HTTP/1.1 200"));
            // The same check applies to the feed queued by the HEAD request, whose 200 head
            // carries no body.
            assertThrows(IOException.class, () -> feeds.take().write(1));
            feed.close();
        } finally {
            server.stop();
        }
    }

    @Test
    void switchingProtocolsHandsTheChannelOver() throws Exception {
        AtomicReference<NettyUpgradeContext> seen = new AtomicReference<>();
        // The callback records the context it is given and adds an echo handler that writes each
        // inbound message straight back.
        Server server = Loopback.server(Protocol.HTTP, upgrading(context -> {
            seen.set(context);
            context.getChannel().pipeline().addLast(new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                    ctx.writeAndFlush(msg);
                }
            });
            // Auto-read is switched on only after the echo handler is in the pipeline. The test
            // relies on this so that bytes sent after the 101 reach the handler.
            context.getChannel().config().setAutoRead(true);
        }), "a=b");
        // Here the application sets no Upgrade header of its own, and the 101 head is expected to
        // carry the requested echo token.
        try (Socket socket = send(server, "GET /u HTTP/1.1\r\nHost: x\r\nConnection: Upgrade\r\nUpgrade: echo\r\n\r\n")) {
            String head = until(socket, "\r\n\r\n").toLowerCase();
            assertTrue(head.startsWith("http/1.1 101") && head.contains("upgrade: echo"), head);
            // After the head the socket carries raw bytes, so ping must come back unchanged from
            // the echo handler.
            socket.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
            assertEquals("ping", until(socket, "ping"));
            // The context exposes the request-line URI, the server parameters given at start
            // (a=b), and a confidential flag that is false on this plain HTTP connection.
            assertEquals("/u", seen.get().getRequest().uri());
            assertEquals("b", seen.get().getParameters().getFirstValue("a", true));
            assertFalse(seen.get().isConfidential());
        } finally {
            server.stop();
        }
    }

    @Test
    void switchingProtocolsSendsTheApplicationsUpgradeToken() throws Exception {
        // The callback only closes the channel, because this test inspects nothing but the 101
        // head.
        Uniform upgrading = upgrading(context -> context.getChannel().close());
        Server server = Loopback.server(Protocol.HTTP, (request, response) -> {
            upgrading.handle(request, response);
            // The raw response header picks echo/1 out of the two tokens the client offered, and
            // the head must carry exactly that value.
            Series<Header> raw = new Series<>(Header.class);
            raw.add("Upgrade", "echo/1");
            response.getAttributes().put("org.restlet.http.rawResponseHeaders", raw);
        });
        try {
            String head = exchange(server, "GET /u HTTP/1.1\r\nHost: x\r\nConnection: Upgrade\r\n"
                    + "Upgrade: foo, echo/1\r\n\r\n", null).toLowerCase();
            assertTrue(head.startsWith("http/1.1 101") && head.contains("upgrade: echo/1\r\n"), head);
        } finally {
            server.stop();
        }
    }

    @Test
    void switchingProtocolsOverHttp2IsNotImplemented() throws Exception {
        // HTTP/2 has no 101 Switching Protocols, so with both ends on HTTP/2 the upgrading
        // handler's answer reaches the client as 501 Not Implemented.
        Server server = Loopback.server(Protocol.HTTP, upgrading(context -> context.getChannel().close()),
                "http.protocols=HTTP2");
        Client client = Loopback.client(Protocol.HTTP, "httpClientTransportMode=HTTP2");
        try {
            assertEquals(Status.SERVER_ERROR_NOT_IMPLEMENTED,
                    Loopback.call(client, Method.GET, Loopback.uri(server, "/u"), null).getStatus());
        } finally {
            client.stop();
            server.stop();
        }
    }

    @Test
    void onSentRunsAfterDelivery() throws Exception {
        CompletableFuture<Status> sent = new CompletableFuture<>();
        Server server = Loopback.server(Protocol.HTTP, (request, response) -> {
            ExchangeTest.ECHO.handle(request, response);
            // The callback completes with the status only if the delivery signal is already done,
            // and with null otherwise. A SUCCESS_OK result therefore shows that onSent ran after
            // delivery.
            response.setOnSent((rq, rs) -> sent.complete(rs.getDeliverySignal().isDone() ? rs.getStatus() : null));
        });
        try {
            assertTrue(exchange(server, GET.replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n"), null)
                    .startsWith("HTTP/1.1 200"));
            assertEquals(Status.SUCCESS_OK, sent.get(3, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }

    @Test
    void clientGoneMidCallSignalsDisconnectAndFailsDelivery() throws Exception {
        ServerLimitsTest.Gate gate = new ServerLimitsTest.Gate();
        CompletableFuture<Throwable> disconnected = new CompletableFuture<>();
        CompletableFuture<Status> sent = new CompletableFuture<>();
        Server server = Loopback.server(Protocol.HTTP, (request, response) -> {
            request.getDisconnectSignal().thenAccept(disconnected::complete);
            response.setOnSent((rq, rs) -> sent.complete(rs.getStatus()));
            gate.handle(request, response);
        });
        try {
            // Closing what hold returns drops the client while the handler is still parked at the
            // gate, so the disconnect signal must complete before the handler returns.
            gate.hold(server).close();
            assertNotNull(disconnected.get(3, TimeUnit.SECONDS));
            // The handler is released only after the disconnect is seen, so its response has no
            // client to reach and onSent reports CONNECTOR_ERROR_COMMUNICATION.
            gate.release.countDown();
            assertEquals(Status.CONNECTOR_ERROR_COMMUNICATION, sent.get(3, TimeUnit.SECONDS));
        } finally {
            // Releasing again in finally frees the parked handler when an assertion fails before
            // the release above.
            gate.release.countDown();
            server.stop();
        }
    }
}
