/*
 * Talks to the HTTP/1.1 server over raw sockets to check its answers to malformed and oversized
 * requests, the call and connection limits, the idle timeout, the pipelining bound and Expect:
 * 100-continue. Gate parks calls to /hold on a latch and reports each arrival through a semaphore,
 * so a test knows a call is inside the application before it acts. send writes ISO-8859-1 bytes,
 * until reads byte by byte up to a marker or to the end of the stream, and exchange combines the
 * two on a socket it closes. ServerLifecycleTest reuses Gate and these helpers.
 */
package org.restlet.engine.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.Uniform;
import org.restlet.data.Protocol;

/** Server errors and limits over raw connections (jobs S7 and S8). */
@Timeout(20)
class ServerLimitsTest {

    /**
     * A minimal request with a Host header; the echo answer contains "GET /x ".
     */
    static final String GET = "GET /x HTTP/1.1\r\nHost: x\r\n\r\n";

    /** Holds calls to /hold until released; answers the others like ExchangeTest.ECHO. */
    static final class Gate implements Uniform {
        /**
         * One permit is released for each call that reaches the hold, and hold waits for it.
         */
        final Semaphore entered = new Semaphore(0);
        /**
         * Records the thread of each held call, for checks on thread type, priority and reuse.
         */
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        /**
         * Volatile so a test can swap in a new latch; one countDown frees every call waiting on
         * the current latch.
         */
        volatile CountDownLatch release = new CountDownLatch(1);

        @Override
        public void handle(Request request, Response response) {
            if (request.getResourceRef().getPath().equals("/hold")) {
                threads.add(Thread.currentThread());
                entered.release();
                try {
                    // The wait is bounded at 5 s and its result is ignored, so an unreleased call
                    // goes on to answer anyway.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Held calls are echoed too once released, so their response contains "GET /hold ".
            ExchangeTest.ECHO.handle(request, response);
        }

        /** Opens a connection and returns once its call is held in the application. */
        Socket hold(Server server) throws Exception {
            Socket socket = send(server, "GET /hold HTTP/1.1\r\nHost: x\r\n\r\n");
            // Fails the test if the call has not reached the application within 3 s.
            assertTrue(entered.tryAcquire(3, TimeUnit.SECONDS));
            return socket;
        }
    }

    static Socket send(Server server, String text) throws IOException {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        // A 3 s read timeout makes until throw instead of hanging when the expected text never
        // comes.
        socket.setSoTimeout(3000);
        // ISO-8859-1 writes each character as exactly one byte.
        socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
        return socket;
    }

    /** Reads until the text read contains end, or until the end of the stream when end is null. */
    static String until(Socket socket, String end) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder text = new StringBuilder();
        // The marker is checked before each read, so reading stops right after the marker appears;
        // each byte is turned into one char.
        for (int b; (end == null || text.indexOf(end) < 0) && (b = in.read()) >= 0;) {
            text.append((char) b);
        }
        return text.toString();
    }

    /**
     * The socket is closed once the read ends, whether or not the marker was found.
     */
    static String exchange(Server server, String text, String end) throws IOException {
        try (Socket socket = send(server, text)) {
            return until(socket, end);
        }
    }

    @Test
    void malformedOverlongAndOversizedRequestsAreAnsweredAndClosed() throws Exception {
        // Limits request headers to 512 bytes, so the 600-byte header line below exceeds it.
        Server server = Loopback.server(Protocol.HTTP, ExchangeTest.ECHO, "http.requestHeaderSize=512");
        try {
            // An invalid version must give 400, a 4100-character target 414, and an oversized
            // header 431. Each answer is lowercased, and must also include "connection: close".
            for (String[] c : new String[][] { { "GET / HTTP/9.x\r\n\r\n", "400" },
                    { "GET /" + "a".repeat(4100) + " HTTP/1.1\r\n\r\n", "414" },
                    { "GET / HTTP/1.1\r\nX: " + "a".repeat(600) + "\r\n\r\n", "431" } }) {
                String answer = exchange(server, c[0], null).toLowerCase();
                assertTrue(answer.startsWith("http/1.1 " + c[1]) && answer.contains("connection: close"), answer);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void callsPastMaxConcurrentCallsGet503() throws Exception {
        Gate gate = new Gate();
        Server server = Loopback.server(Protocol.HTTP, gate, "server.maxConcurrentCalls=1");
        try (Socket held = gate.hold(server)) {
            // The one allowed call is held, so a second concurrent call must get 503.
            assertTrue(exchange(server, GET, null).startsWith("HTTP/1.1 503"));
            gate.release.countDown();
            // Once released, the held call completes normally with 200.
            assertTrue(until(held, "GET /hold ").startsWith("HTTP/1.1 200"));
        } finally {
            // Counting down again is harmless, since the latch stays at zero.
            gate.release.countDown();
            server.stop();
        }
    }

    @Test
    void connectionsPastMaxConnectionsAreClosed() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, ExchangeTest.ECHO, "server.maxConnections=1");
        try (Socket first = send(server, GET)) {
            assertTrue(until(first, "GET /x ").startsWith("HTTP/1.1 200"));
            try (Socket second = send(server, GET)) {
                // The connection beyond the limit is closed without any bytes being sent.
                assertEquals("", until(second, null));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void idleConnectionsAreClosed() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, ExchangeTest.ECHO, "connector.idleTimeout=200");
        try (Socket socket = send(server, GET)) {
            long start = System.nanoTime();
            // Reading to the end of the stream means the server closed the idle connection after
            // answering.
            assertTrue(until(socket, null).startsWith("HTTP/1.1 200"));
            // The close must come no sooner than about the 200 ms idle timeout; the 150 ms check
            // leaves room for timing slack.
            assertTrue(System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(150));
        } finally {
            server.stop();
        }
    }

    @Test
    void pipelinePastTheBoundFailsTheConnection() throws Exception {
        Gate gate = new Gate();
        Server server = Loopback.server(Protocol.HTTP, gate);
        // One held call followed by 300 pipelined GETs goes past the pipelining bound.
        try (Socket socket = send(server, "GET /hold HTTP/1.1\r\n\r\n" + GET.repeat(300))) {
            assertTrue(gate.entered.tryAcquire(3, TimeUnit.SECONDS));
            // The connection fails with no bytes written, not even the held call's answer.
            assertEquals("", until(socket, null));
        } finally {
            gate.release.countDown();
            server.stop();
        }
    }

    @Test
    void expectContinueGetsTheInterimResponseBeforeTheBody() throws Exception {
        Server server = Loopback.server(Protocol.HTTP, ExchangeTest.ECHO);
        try (Socket socket = send(server, "POST /e HTTP/1.1\r\nHost: x\r\nContent-Length: 5\r\n"
                + "Expect: 100-continue\r\n\r\n")) {
            // The interim 100 response must arrive before any body bytes are sent.
            assertEquals("HTTP/1.1 100 Continue\r\n\r\n", until(socket, "\r\n\r\n"));
            // Exactly five bytes, to match the declared Content-Length.
            socket.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
            assertTrue(until(socket, "POST /e hello").startsWith("HTTP/1.1 200"));
        } finally {
            server.stop();
        }
    }
}
