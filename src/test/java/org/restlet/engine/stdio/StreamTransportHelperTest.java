/*
 * Tests StreamTransportHelper both on borrowed streams with a cancel callback and on a child
 * process it starts from a command list. Tests cover reads and writes between start and stop, the
 * per-operation byte limit, and stop freeing blocked readers and writers. They also check the stop
 * timeout when cancellation frees nothing, exit-code reporting with a bounded stderr tail, and
 * settings fixed once started. The background helper runs a blocking call on a virtual thread so
 * the test thread can call stop. The tests that spawn cat, sh or sleep need those commands on the
 * path.
 */
package org.restlet.engine.stdio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class StreamTransportHelperTest {
    /**
     * FutureTask captures whatever the task throws, and get then reports it as ExecutionException,
     * which the tests assert on.
     */
    private static Future<Object> background(Callable<Object> task) {
        FutureTask<Object> future = new FutureTask<>(task);
        Thread.ofVirtual().start(future);
        return future;
    }

    @Test
    void borrowedStreams() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CountDownLatch cancelled = new CountDownLatch(1);
        // The third argument is the cancel callback, and the latch reaching zero after stop shows
        // that stop ran it.
        StreamTransportHelper t = new StreamTransportHelper(
                new ByteArrayInputStream("ping".getBytes(UTF_8)), out, cancelled::countDown);
        t.start();
        byte[] buffer = new byte[16];
        // The return value of read is the byte count, used here as the String length.
        assertEquals("ping", new String(buffer, 0, t.read(buffer, 0, 16), UTF_8));
        t.write("pong".getBytes(UTF_8));
        t.stop();
        assertEquals("pong", out.toString(UTF_8));
        assertEquals(0, cancelled.getCount());
    }

    @Test
    void ownedSubprocess() throws Exception {
        // cat copies stdin to stdout, so what is written comes back to read.
        StreamTransportHelper t = new StreamTransportHelper(List.of("cat"));
        t.start();
        assertTrue(t.getProcessId() > 0);
        t.write("hello\n".getBytes(UTF_8));
        byte[] buffer = new byte[16];
        assertEquals("hello\n", new String(buffer, 0, t.read(buffer, 0, 16), UTF_8));
        t.stop();
    }

    @Test
    void borrowedBoundsLifecycleAndCancellation() throws Exception {
        PipedInputStream in = new PipedInputStream();
        PipedOutputStream feed = new PipedOutputStream(in);
        AtomicInteger flushes = new AtomicInteger();
        OutputStream out = new ByteArrayOutputStream() {
            @Override
            public void flush() {
                flushes.incrementAndGet();
            }
        };
        CountDownLatch cancelled = new CountDownLatch(1);
        StreamTransportHelper t = new StreamTransportHelper(in, out, cancelled::countDown);
        // Each read or write may move at most 4 bytes.
        t.setMaxOperationBytes(4);
        byte[] buffer = new byte[16];
        // Before start both read and write fail with IOException.
        assertThrows(IOException.class, () -> t.read(buffer, 0, 16));
        assertThrows(IOException.class, () -> t.write(new byte[1]));
        t.start();
        feed.write(new byte[10]);
        // Ten bytes wait in the pipe, but a 16-byte read returns only 4.
        assertEquals(4, t.read(buffer, 0, 16));
        // A write larger than the limit is rejected outright with IllegalArgumentException, not
        // split.
        assertThrows(IllegalArgumentException.class, () -> t.write(new byte[5]));
        t.write(new byte[4]);
        // Six of the ten bytes remain, and each read is capped at 4: 4 + 2 = 6.
        assertEquals(6, t.read(buffer, 0, 6) + t.read(buffer, 0, 6));
        // The pipe is now empty, so this read blocks until stop frees it.
        Future<Object> blocked = background(() -> t.read(buffer, 0, 4));
        Thread.sleep(200);
        // Flushes are counted before stop so the check below can prove that stop flushed out.
        int flushesBeforeStop = flushes.get();
        t.stop();
        // The freed read fails, so its future reports ExecutionException.
        assertThrows(ExecutionException.class, () -> blocked.get(5, TimeUnit.SECONDS));
        assertEquals(0, cancelled.getCount());
        assertTrue(flushes.get() > flushesBeforeStop);
        // After stop both operations fail, just as before start.
        assertThrows(IOException.class, () -> t.read(buffer, 0, 4));
        assertThrows(IOException.class, () -> t.write(new byte[1]));
    }

    @Test
    void stopFailsClearlyWhenCancellationDoesNotFreeRead() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        InputStream deaf = new InputStream() {
            @Override
            public int read() {
                while (true) {
                    try {
                        gate.await();
                        return -1;
                    } catch (InterruptedException ignored) {
                        // ignores interrupts, as an uncancellable stream does
                    }
                }
            }
        };
        // The no-op cancel callback cannot free the read, which waits on the gate and ignores
        // interrupts.
        StreamTransportHelper t = new StreamTransportHelper(deaf, OutputStream.nullOutputStream(), () -> { });
        // With zero exit grace and a 200 ms shutdown timeout, stop must give up quickly, well
        // under the 2 s bound checked below.
        t.setProcessExitGrace(Duration.ZERO);
        t.setShutdownTimeout(Duration.ofMillis(200));
        t.start();
        Future<Object> reader = background(() -> t.read(new byte[4], 0, 4));
        Thread.sleep(100);
        long begin = System.nanoTime();
        IOException e = assertThrows(IOException.class, t::stop);
        assertTrue(System.nanoTime() - begin < 2_000_000_000L);
        assertTrue(e.getMessage().contains("timed out"), e.getMessage());
        // Opening the gate lets the stuck read finish with -1, end of stream.
        gate.countDown();
        assertEquals(-1, reader.get(5, TimeUnit.SECONDS));
    }

    @Test
    void nonZeroExitAndBoundedStderr() throws Exception {
        // The child writes 10 bytes to stderr and exits with code 3.
        StreamTransportHelper t = new StreamTransportHelper(List.of("sh", "-c", "printf 0123456789 >&2; exit 3"));
        // With a 4-byte cap only the last 4 bytes of "0123456789" are kept, giving "6789".
        t.setMaxStderrBytes(4);
        t.start();
        // Both the read and stop report the exit code, and stop does so through the cause of its
        // IOException.
        assertTrue(assertThrows(IOException.class, () -> t.read(new byte[8], 0, 8)).getMessage().contains("code 3"));
        assertTrue(assertThrows(IOException.class, t::stop).getCause().getMessage().contains("code 3"));
        assertEquals("6789", new String(t.getStderrTail(), UTF_8));
    }

    @Test
    void stopDestroysChildIgnoringStdinAfterGrace() throws Exception {
        // sleep never reads stdin, so writes to it eventually block.
        StreamTransportHelper t = new StreamTransportHelper(List.of("sleep", "30"));
        t.setProcessExitGrace(Duration.ofMillis(100));
        t.setShutdownTimeout(Duration.ofSeconds(3));
        t.start();
        long pid = t.getProcessId();
        Future<Object> writer = background(() -> {
            while (true) {
                // The loop ends only when write throws.
                t.write(new byte[1000]); // fills the pipe, then blocks
            }
        });
        Thread.sleep(300);
        long begin = System.nanoTime();
        t.stop();
        // Stop must finish within 2 s, because the child is destroyed after the 100 ms grace while
        // the writer is still blocked.
        assertTrue(System.nanoTime() - begin < 2_000_000_000L);
        assertThrows(ExecutionException.class, () -> writer.get(5, TimeUnit.SECONDS));
        // ProcessHandle.of is empty once the process is gone, which counts as not alive.
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    void configurationFixedAndNoRestart() throws Exception {
        // A blank program name or an empty command list is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new StreamTransportHelper(List.of(" ", "x")));
        assertThrows(IllegalArgumentException.class, () -> new StreamTransportHelper(List.of()));
        StreamTransportHelper t = new StreamTransportHelper(List.of("cat"));
        t.start();
        // Settings are refused once started, and still refused after stop.
        assertThrows(IllegalStateException.class, () -> t.setMaxOperationBytes(1));
        t.stop();
        assertThrows(IllegalStateException.class, () -> t.setMaxStderrBytes(1));
        // A stopped helper cannot be started again, and reads keep failing.
        assertThrows(IllegalStateException.class, t::start);
        assertThrows(IOException.class, () -> t.read(new byte[1], 0, 1));
    }
}
