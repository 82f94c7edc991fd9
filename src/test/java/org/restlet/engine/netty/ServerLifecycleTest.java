/*
 * Checks how the server dispatches calls and how it stops, using ServerLimitsTest.Gate to park
 * calls in the application and its raw-socket helpers to talk to the server. Calls run on virtual
 * threads by default. With threadPool.virtual=false, a platform pool applies its bounds, idle
 * timeout and priority, and answers 503 when all its threads are busy. A stop with
 * shutdown.timeout closes the listener at once but waits for held calls, and the same Server
 * object can then start again.
 */
package org.restlet.engine.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.restlet.engine.netty.ServerLimitsTest.GET;
import static org.restlet.engine.netty.ServerLimitsTest.exchange;
import static org.restlet.engine.netty.ServerLimitsTest.until;

import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.restlet.Server;
import org.restlet.data.Protocol;

/** Call dispatch and graceful stop (jobs S12 and S13). */
@Timeout(20)
class ServerLifecycleTest {

    @Test
    void callsRunOnVirtualThreadsByDefault() throws Exception {
        ServerLimitsTest.Gate gate = new ServerLimitsTest.Gate();
        Server server = Loopback.server(Protocol.HTTP, gate);
        try (Socket held = gate.hold(server)) {
            // The Gate records the thread that entered the held call, so its type can be checked
            // here.
            assertTrue(gate.threads.get(0).isVirtual());
        } finally {
            gate.release.countDown();
            server.stop();
        }
    }

    @Test
    void platformPoolHonoursItsBoundsIdleTimeoutAndPriority() throws Exception {
        ServerLimitsTest.Gate gate = new ServerLimitsTest.Gate();
        // A platform pool of one to two threads whose extra thread expires after 100 ms idle, with
        // threads at priority 3.
        Server server = Loopback.server(Protocol.HTTP, gate, "threadPool.virtual=false", "threadPool.minThreads=1",
                "threadPool.maxThreads=2", "threadPool.idleTimeout=100", "threadPool.threadsPriority=3");
        try {
            try (Socket a = gate.hold(server); Socket b = gate.hold(server)) {
                // Both threads are held, so a third call has no thread and must get 503.
                assertTrue(exchange(server, GET, null).startsWith("HTTP/1.1 503"));
                gate.release.countDown();
                // Both held responses are read up to their echoed text, so those calls have
                // finished before the sockets close.
                until(a, "GET /hold ");
                until(b, "GET /hold ");
            }
            // 400 ms is well past the 100 ms idle timeout, so the thread above the minimum has
            // time to end.
            Thread.sleep(400);
            // The first latch is already at zero; release is volatile, so the Gate's handlers see
            // this new latch.
            gate.release = new CountDownLatch(1);
            try (Socket a = gate.hold(server); Socket b = gate.hold(server)) {
                // The thread above the minimum ended when idle; the other one serves again.
                assertEquals(3, gate.threads.stream().map(Thread::getName).collect(Collectors.toSet()).size());
                // Every recorded thread must be a platform thread at the configured priority 3.
                assertTrue(gate.threads.stream().allMatch(t -> !t.isVirtual() && t.getPriority() == 3));
            }
        } finally {
            gate.release.countDown();
            server.stop();
        }
    }

    @Test
    void maxThreadsBelowTheDefaultMinimumBoundsThePlatformPool() throws Exception {
        ServerLimitsTest.Gate gate = new ServerLimitsTest.Gate();
        // A maxThreads of 1 caps the pool even though it is below the default minimum, so one held
        // call blocks the next and that call gets 503.
        Server server = Loopback.server(Protocol.HTTP, gate, "threadPool.virtual=false", "threadPool.maxThreads=1");
        try (Socket held = gate.hold(server)) {
            assertTrue(exchange(server, GET, null).startsWith("HTTP/1.1 503"));
        } finally {
            gate.release.countDown();
            server.stop();
        }
    }

    @Test
    void stopLetsInFlightCallsFinishThenStartServesAgain() throws Exception {
        ServerLimitsTest.Gate gate = new ServerLimitsTest.Gate();
        // Lets stop wait up to 3000 ms for calls still running.
        Server server = Loopback.server(Protocol.HTTP, gate, "shutdown.timeout=3000");
        try (Socket held = gate.hold(server)) {
            // stop runs on another thread because it blocks until the held call ends.
            Thread stopper = Thread.ofVirtual().start(() -> {
                try {
                    server.stop();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // New connections are opened until one is refused; the listener must close while the
            // held call is still running.
            assertThrows(SocketException.class, () -> {
                while (true) {
                    new Socket("127.0.0.1", server.getPort()).close();
                }
            });
            gate.release.countDown();
            // The held call still completes with 200 after the stop has begun.
            assertTrue(until(held, null).startsWith("HTTP/1.1 200"));
            // Once released, stop must return within the shutdown timeout.
            stopper.join(3000);
            assertFalse(stopper.isAlive());
        }
        // The same Server instance is started again and must serve a normal request.
        server.start();
        try {
            assertTrue(exchange(server, GET, "GET /x ").startsWith("HTTP/1.1 200"));
        } finally {
            server.stop();
        }
    }
}
