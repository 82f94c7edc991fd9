package org.restlet.engine.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A message body received on a channel whose AUTO_READ is off. The event loop offers the content
 * buffers and one reader thread reads them. When too many bytes are buffered, offer() tells the
 * event loop to stop reading, and the stream asks the channel for the next read once the reader
 * has drained it below the mark.
 */
final class ChannelInputStream extends InputStream {

    /** Buffered bytes at which the event loop stops reading. */
    private static final int HIGH_WATER_MARK = 64 * 1024;

    private final Channel channel;

    /** The longest wait of a read, in milliseconds; zero or less waits with no limit. */
    private final long timeoutMs;

    private final ReentrantLock lock = new ReentrantLock();

    private final Condition changed = lock.newCondition();

    private final ArrayDeque<ByteBuf> buffers = new ArrayDeque<>();

    /** Readable bytes held in buffers. */
    private long buffered;

    /** All bytes offered, including the dropped ones. */
    private long received;

    /** True after offer() returned false, until the stream asks for a read again. */
    private boolean paused;

    private boolean ended;

    private boolean closed;

    private boolean discarding;

    private Throwable failure;

    ChannelInputStream(Channel channel, long timeoutMs) {
        this.channel = channel;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Hands a received buffer to the stream, which takes ownership of it.
     *
     * @return False when the caller must stop reading the channel; the stream then resumes it.
     */
    boolean offer(ByteBuf buf) {
        lock.lock();
        try {
            int size = buf.readableBytes();
            this.received += size;
            if (this.discarding) {
                buf.release();
                return true;
            }
            if (this.closed || this.failure != null) {
                buf.release();
                this.paused = true;
                return false;
            }
            if (size == 0) {
                buf.release();
            } else {
                this.buffers.add(buf);
                this.buffered += size;
                this.changed.signalAll();
            }
            if (this.buffered >= HIGH_WATER_MARK) {
                this.paused = true;
                return false;
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    /** Marks the end of the body; reads return -1 once the buffered bytes are consumed. */
    void end() {
        lock.lock();
        try {
            this.ended = true;
            this.changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Fails the body: pending and later reads throw an IOException with this cause. Ignored once
     * the body has ended, since it is then complete.
     */
    void fail(Throwable cause) {
        lock.lock();
        try {
            if (this.ended || this.failure != null) {
                return;
            }
            this.failure = cause;
            releaseBuffers();
            this.changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the buffered bytes and those still to come, and keeps the channel reading so that the
     * next message on the connection is parsed. Reading the stream is no longer possible.
     */
    void discard() {
        boolean resume;
        lock.lock();
        try {
            this.discarding = true;
            this.closed = true;
            releaseBuffers();
            resume = this.paused && !this.ended && this.failure == null;
            this.paused = false;
            this.changed.signalAll();
        } finally {
            lock.unlock();
        }
        if (resume) {
            this.channel.read();
        }
    }

    /** True once the whole body has been received. */
    boolean isFullyReceived() {
        lock.lock();
        try {
            return this.ended;
        } finally {
            lock.unlock();
        }
    }

    /** The number of body bytes offered so far, read or not. */
    long getReceivedBytes() {
        lock.lock();
        try {
            return this.received;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return (read(one, 0, 1) < 0) ? -1 : (one[0] & 0xFF);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) {
            return 0;
        }
        int count = 0;
        boolean resume;
        lock.lock();
        try {
            if (!awaitData()) {
                return -1;
            }
            // Copies from the buffers already received, without waiting for more.
            while ((count < len) && !this.buffers.isEmpty()) {
                ByteBuf head = this.buffers.peek();
                int n = Math.min(len - count, head.readableBytes());
                head.readBytes(b, off + count, n);
                count += n;
                if (!head.isReadable()) {
                    this.buffers.poll().release();
                }
            }
            this.buffered -= count;
            resume = this.paused && !this.ended && (this.buffered < HIGH_WATER_MARK);
            if (resume) {
                this.paused = false;
            }
        } finally {
            lock.unlock();
        }
        if (resume) {
            this.channel.read();
        }
        return count;
    }

    /** Waits until bytes are buffered (true) or the body has ended (false). Called with the lock held. */
    private boolean awaitData() throws IOException {
        long remaining = (this.timeoutMs > 0) ? TimeUnit.MILLISECONDS.toNanos(this.timeoutMs) : 0;
        try {
            while (true) {
                if (this.failure != null) {
                    throw new IOException("Unable to read the body: " + this.failure, this.failure);
                }
                if (this.closed) {
                    throw new IOException("Stream closed");
                }
                if (!this.buffers.isEmpty()) {
                    return true;
                }
                if (this.ended) {
                    return false;
                }
                if (this.timeoutMs <= 0) {
                    this.changed.await();
                } else if (remaining <= 0) {
                    throw new SocketTimeoutException("Read timed out after " + this.timeoutMs + " ms");
                } else {
                    remaining = this.changed.awaitNanos(remaining);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while reading the body");
        }
    }

    @Override
    public int available() {
        lock.lock();
        try {
            return (this.closed || this.failure != null) ? 0 : (int) Math.min(this.buffered, Integer.MAX_VALUE);
        } finally {
            lock.unlock();
        }
    }

    /** Releases the buffered bytes; later offers are released too. Idempotent. */
    @Override
    public void close() {
        lock.lock();
        try {
            if (!this.closed) {
                this.closed = true;
                releaseBuffers();
                this.changed.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /** Called with the lock held. */
    private void releaseBuffers() {
        ByteBuf buf;
        while ((buf = this.buffers.poll()) != null) {
            buf.release();
        }
        this.buffered = 0;
    }
}
