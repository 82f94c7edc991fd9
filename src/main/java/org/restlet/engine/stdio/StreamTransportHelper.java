/*
 * Serializes reads and writes over either caller-supplied streams or the stdin and stdout of a
 * subprocess it launches, while a virtual thread keeps the newest stderr bytes in a ring buffer.
 * Setters work only before start; start is idempotent, and a stopped transport cannot start again.
 * Each I/O call first takes its own read or write lock, then registers its thread through enter
 * and leave, so stop can interrupt it and wait until it finishes. The first stop call runs cleanup
 * once on a virtual thread, and every stop caller waits on that same future for at most
 * shutdownTimeout.
 */
package org.restlet.engine.stdio;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Orchestrates one already-open stream or one owned subprocess, ordered I/O, interrupt rendezvous, bounded stderr, and
 * cancellation-aware shutdown.
 */
public final class StreamTransportHelper {
    /**
     * Null in borrowed-stream mode; in subprocess mode it is the copied command.
     */
    private final List<String> command;
    private final Runnable cancelIo;
    /**
     * Separate locks let one read and one write run at the same time while still ordering reads
     * among themselves and writes among themselves.
     */
    private final ReentrantLock readLock = new ReentrantLock();
    private final ReentrantLock writeLock = new ReentrantLock();
    /**
     * Threads between enter and leave, guarded by the monitor; cleanup interrupts them and then
     * waits for this set to empty.
     */
    private final Set<Thread> operations = new HashSet<>();
    /**
     * Threads still blocked acquiring readLock or writeLock, so cleanup can interrupt them as
     * well.
     */
    private final Set<Thread> lockWaiters = new HashSet<>();
    private InputStream input;
    private OutputStream output;
    private Process process;
    private Thread stderrReader;
    private IOException stderrFailure;
    /**
     * Ring buffer: stderrPosition is the next slot to write, and stderrSize counts filled slots up
     * to the buffer length.
     */
    private byte[] stderrTail;
    private int stderrSize;
    private int stderrPosition;
    private int maxOperationBytes = 64 * 1024;
    private int maxStderrBytes = 8 * 1024;
    private Duration shutdownTimeout = Duration.ofSeconds(5);
    private Duration processExitGrace = Duration.ofMillis(250);
    private boolean started;
    private boolean stopped;
    /**
     * Created by the first stop call and returned to every later caller, so cleanup runs at most
     * once.
     */
    private CompletableFuture<Void> stopping;

    /** Constructs a borrowed-I/O transport. Its owner must provide cooperative cancellation of in-flight I/O. */
    public StreamTransportHelper(InputStream input, OutputStream output, Runnable cancelIo) {
        this.input = Objects.requireNonNull(input, "input");
        this.output = Objects.requireNonNull(output, "output");
        this.cancelIo = Objects.requireNonNull(cancelIo, "cancelIo");
        this.command = null;
    }

    /** Constructs an owned-subprocess transport. */
    public StreamTransportHelper(List<String> command) {
        // List.copyOf rejects null elements and isolates the command from later changes to the
        // caller's list.
        this.command = List.copyOf(command);
        if (this.command.isEmpty() || this.command.getFirst().isBlank()) {
            throw new IllegalArgumentException("An explicit executable is required");
        }
        this.cancelIo = null;
    }

    public synchronized int getMaxOperationBytes() {
        return maxOperationBytes;
    }

    public synchronized void setMaxOperationBytes(int bytes) {
        requireConfigurable();
        if (bytes <= 0) {
            throw new IllegalArgumentException("maxOperationBytes must be positive");
        }
        maxOperationBytes = bytes;
    }

    public synchronized int getMaxStderrBytes() {
        return maxStderrBytes;
    }

    public synchronized void setMaxStderrBytes(int bytes) {
        requireConfigurable();
        if (bytes <= 0) {
            throw new IllegalArgumentException("maxStderrBytes must be positive");
        }
        maxStderrBytes = bytes;
    }

    public synchronized Duration getShutdownTimeout() {
        return shutdownTimeout;
    }

    public synchronized void setShutdownTimeout(Duration timeout) {
        requireConfigurable();
        // The timeout must be strictly longer than the grace period, so with a 250 ms grace a 250
        // ms timeout is rejected; rebuilding from nanoseconds makes a duration too large for a
        // long fail here rather than during stop.
        if (timeout.isNegative() || timeout.isZero() || timeout.compareTo(processExitGrace) <= 0) {
            throw new IllegalArgumentException("shutdownTimeout must exceed processExitGrace");
        }
        shutdownTimeout = Duration.ofNanos(timeout.toNanos());
    }

    public synchronized Duration getProcessExitGrace() {
        return processExitGrace;
    }

    public synchronized void setProcessExitGrace(Duration grace) {
        requireConfigurable();
        // A zero grace is allowed; the exit waits then only poll.
        if (grace.isNegative() || grace.compareTo(shutdownTimeout) >= 0) {
            throw new IllegalArgumentException("processExitGrace must be nonnegative and below shutdownTimeout");
        }
        processExitGrace = Duration.ofNanos(grace.toNanos());
    }

    private void requireConfigurable() {
        if (started || stopped) {
            throw new IllegalStateException("Transport configuration is fixed after start or stop");
        }
    }

    public synchronized void start() throws IOException {
        if (stopped) {
            throw new IllegalStateException("A stopped transport cannot be restarted");
        }
        if (started) {
            return;
        }
        if (command != null) {
            // The drain thread is created before the process starts; if ProcessBuilder.start
            // throws, started stays false and start may be called again.
            stderrTail = new byte[maxStderrBytes];
            stderrReader = Thread.ofVirtual()
                    .name("restlet-stdio-stderr")
                    .unstarted(this::drainStderr);
            process = new ProcessBuilder(command).start();
            input = process.getInputStream();
            output = process.getOutputStream();
            // If the drain thread cannot start, the transport is marked stopped, the child is
            // killed and all three pipes are closed, with close failures attached as suppressed
            // exceptions.
            try {
                stderrReader.start();
            } catch (RuntimeException e) {
                stopped = true;
                process.destroyForcibly();
                IOException closeFailure = closePipes(null);
                if (closeFailure != null) {
                    e.addSuppressed(closeFailure);
                }
                try {
                    process.getErrorStream().close();
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }
        }
        started = true;
    }

    public synchronized boolean isStarted() {
        return started && !stopped;
    }

    /**
     * Fails once stop has begun, and reports a stderr drain failure on the next I/O call rather
     * than losing it.
     */
    private synchronized void enter() throws IOException {
        if (!isStarted()) {
            throw new IOException("Stream transport is not accepting I/O");
        }
        if (stderrFailure != null) {
            throw new IOException("Subprocess stderr drain failed", stderrFailure);
        }
        operations.add(Thread.currentThread());
    }

    private synchronized void leave() {
        operations.remove(Thread.currentThread());
        // Wakes awaitOperations, which waits on this monitor for the operation set to empty.
        notifyAll();
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        Objects.checkFromIndexSize(offset, length, buffer.length);
        lock(readLock);
        try {
            enter();
            try {
                // Each read is capped, so a 100000-byte request with the default cap returns at
                // most 65536 bytes.
                int count = input.read(buffer, offset, Math.min(length, maxOperationBytes));
                // At the end of the child's stdout, the code waits up to the exit grace; a nonzero
                // exit becomes an IOException unless stop is under way, and a child still running
                // after the grace just yields -1.
                if (count == -1 && process != null
                        && process.waitFor(processExitGrace) && process.exitValue() != 0
                        && !isStopped()) {
                    throw new IOException("Subprocess exited with code " + process.exitValue());
                }
                return count;
            } catch (InterruptedException e) {
                throw interrupted("Interrupted awaiting subprocess exit", e);
            } finally {
                leave();
            }
        } finally {
            readLock.unlock();
        }
    }

    public void write(byte[] bytes) throws IOException {
        Objects.requireNonNull(bytes, "bytes");
        // The size is checked before locking, so each write goes out whole and is flushed in one
        // call.
        if (bytes.length > getMaxOperationBytes()) {
            throw new IllegalArgumentException("Write exceeds maxOperationBytes");
        }
        lock(writeLock);
        try {
            enter();
            try {
                output.write(bytes);
                output.flush();
            } finally {
                leave();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The started check and the waiter registration share one monitor block, so any thread
     * registered before stop is seen and interrupted by cleanup. An interrupt that follows stop
     * reports the transport as closed; any other interrupt becomes InterruptedIOException with the
     * flag restored.
     */
    private void lock(ReentrantLock lock) throws IOException {
        synchronized (this) {
            if (!isStarted()) {
                throw new IOException("Stream transport is not accepting I/O");
            }
            lockWaiters.add(Thread.currentThread());
        }
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            if (isStopped()) {
                throw new IOException("Stream transport is not accepting I/O");
            }
            throw interrupted("Interrupted awaiting stream I/O", e);
        } finally {
            synchronized (this) {
                lockWaiters.remove(Thread.currentThread());
            }
        }
    }

    /**
     * Restores the interrupt flag and returns the exception for the caller to throw, keeping the
     * original as its cause.
     */
    private static InterruptedIOException interrupted(String message, InterruptedException cause) {
        Thread.currentThread().interrupt();
        InterruptedIOException failure = new InterruptedIOException(message);
        failure.initCause(cause);
        return failure;
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Bytes are copied one at a time so the oldest are overwritten once the buffer is full: with 8
     * slots, after 10 bytes stderrPosition is 2 and stderrSize is 8.
     */
    private void drainStderr() {
        try (InputStream errors = process.getErrorStream()) {
            byte[] chunk = new byte[Math.min(4096, maxStderrBytes)];
            int count;
            while ((count = errors.read(chunk)) != -1) {
                synchronized (this) {
                    for (int i = 0; i < count; i++) {
                        stderrTail[stderrPosition] = chunk[i];
                        stderrPosition = (stderrPosition + 1) % stderrTail.length;
                        stderrSize = Math.min(stderrSize + 1, stderrTail.length);
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                stderrFailure = e;
            }
        }
    }

    public synchronized byte[] getStderrTail() {
        byte[] result = new byte[stderrSize];
        for (int i = 0; i < result.length; i++) {
            // Output runs from oldest to newest, starting at (position - size + length) % length:
            // with 8 slots, position 2 and size 8, it reads slots 2 through 7, then 0 and 1.
            result[i] = stderrTail[(stderrPosition - stderrSize + i + stderrTail.length) % stderrTail.length];
        }
        return result;
    }

    public synchronized long getProcessId() {
        if (process == null) {
            throw new IllegalStateException("No owned subprocess has been started");
        }
        return process.pid();
    }

    /**
     * A stop before start completes at once, leaving the transport permanently stopped. A caller
     * that times out gets an IOException, but cleanup keeps running, and a later stop waits on the
     * same future again.
     */
    public void stop() throws IOException {
        CompletableFuture<Void> completion;
        synchronized (this) {
            if (stopping == null) {
                stopped = true;
                stopping = new CompletableFuture<>();
                if (!started) {
                    stopping.complete(null);
                } else {
                    Thread.startVirtualThread(this::cleanup);
                }
            }
            completion = stopping;
        }
        try {
            completion.get(shutdownTimeout.toNanos(), TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            throw interrupted("Interrupted stopping stream transport", e);
        } catch (TimeoutException e) {
            throw new IOException("Stream transport shutdown timed out; borrowed I/O must support cancellation", e);
        } catch (ExecutionException e) {
            throw new IOException("Stream transport shutdown failed", e.getCause());
        }
    }

    /**
     * Interrupts every blocked or active I/O thread, then either shuts down the child or cancels
     * the borrowed streams through the owner's callback. It then waits for operations to drain,
     * collecting failures into one exception; the finally block kills a child still alive on any
     * path.
     */
    private void cleanup() {
        try {
            long deadline = System.nanoTime() + shutdownTimeout.toNanos();
            synchronized (this) {
                operations.forEach(Thread::interrupt);
                lockWaiters.forEach(Thread::interrupt);
            }
            IOException failure = process != null ? stopProcess(deadline) : cancelBorrowedIo();
            failure = awaitOperations(failure);
            if (process == null) {
                failure = flushBorrowedOutput(failure);
            }
            if (failure != null) {
                throw failure;
            }
            stopping.complete(null);
        } catch (IOException | RuntimeException e) {
            stopping.completeExceptionally(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            stopping.completeExceptionally(e);
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    private IOException stopProcess(long deadline) throws InterruptedException {
        long grace = processExitGrace.toNanos();
        // The kill deadline falls halfway through the time left after one grace period: with a 5 s
        // timeout and 250 ms grace it comes 2.625 s after cleanup began.
        long killDeadline = deadline - (shutdownTimeout.toNanos() - grace) / 2;
        // Stdin is closed on its own virtual thread, so a close that blocks cannot delay the exit
        // wait.
        CompletableFuture<IOException> stdinClosed = CompletableFuture.supplyAsync(
                () -> close(output), Thread.ofVirtual()::start);
        boolean exited = waitForExit(grace, killDeadline);
        // An exit code is reported only if the child exited by itself within the grace, so codes
        // caused by destroy are not treated as failures.
        IOException failure = exited && process.exitValue() != 0
                ? new IOException("Subprocess exited with code " + process.exitValue()) : null;
        if (!exited) {
            process.destroy();
            if (!waitForExit(grace, killDeadline)) {
                process.destroyForcibly();
            }
        }
        process.waitFor();
        // A close failure only repeats a write that already failed to its caller (write flushes).
        stdinClosed.join();
        failure = append(failure, close(input));
        // Joining the drain thread makes stderrTail and stderrFailure final before awaitOperations
        // reads stderrFailure.
        stderrReader.join();
        return failure;
    }

    private boolean waitForExit(long nanos, long deadline)
            throws InterruptedException {
        // The wait is the smaller of the grace and the time left until the deadline, clamped at
        // zero once the deadline has passed.
        long remaining = Math.min(nanos, deadline - System.nanoTime());
        return process.waitFor(Duration.ofNanos(Math.max(0, remaining)));
    }

    private IOException cancelBorrowedIo() {
        try {
            cancelIo.run();
            return null;
        } catch (RuntimeException e) {
            return new IOException("Borrowed I/O cancellation failed", e);
        }
    }

    /**
     * wait releases the monitor, so leave can still run and notify; the stderr failure is added
     * only after all operations have ended.
     */
    private synchronized IOException awaitOperations(IOException failure)
            throws InterruptedException {
        while (!operations.isEmpty()) {
            wait();
        }
        return stderrFailure == null ? failure :
                append(failure, new IOException("Subprocess stderr drain failed", stderrFailure));
    }

    /**
     * Borrowed streams are flushed but not closed, because their owner keeps them.
     */
    private IOException flushBorrowedOutput(IOException failure) {
        try {
            output.flush();
            return failure;
        } catch (IOException e) {
            return append(failure, e);
        }
    }

    /**
     * Both pipes are closed even if the first close fails.
     */
    private IOException closePipes(IOException failure) {
        failure = append(failure, close(input));
        return append(failure, close(output));
    }

    private static IOException close(Closeable pipe) {
        try {
            pipe.close();
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    /**
     * The first failure stays primary and later ones are attached as suppressed; if either is
     * null, the other is returned.
     */
    private static IOException append(IOException failure, IOException next) {
        if (failure != null && next != null) {
            failure.addSuppressed(next);
            return failure;
        }
        return failure == null ? next : failure;
    }
}
