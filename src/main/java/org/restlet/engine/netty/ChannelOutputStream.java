package org.restlet.engine.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.handler.codec.http.HttpContent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;
import java.util.Objects;
import java.util.function.Function;

/**
 * A message body written to a channel as HTTP content chunks. Writes are buffered up to the buffer
 * size; each chunk waits for the channel to be writable first. Closing flushes the last bytes but
 * never writes the terminal chunk, which the caller writes.
 */
final class ChannelOutputStream extends OutputStream {

    private final Channel channel;

    private final Function<ByteBuf, HttpContent> chunkFactory;

    /** The chunk size; at least one byte, so a size of zero or less means unbuffered. */
    private final int bufferSize;

    /** The longest wait for writability, in milliseconds; zero or less waits with no limit. */
    private final long timeoutMs;

    /** The bytes not yet written, or null. */
    private ByteBuf buffer;

    private boolean closed;

    /** The failure of an earlier chunk write, reported by the next operation. */
    private volatile Throwable writeFailure;

    ChannelOutputStream(Channel channel, Function<ByteBuf, HttpContent> chunkFactory, int bufferSize,
            long timeoutMs) {
        this.channel = channel;
        this.chunkFactory = chunkFactory;
        this.bufferSize = Math.max(1, bufferSize);
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void write(int b) throws IOException {
        if (this.closed) {
            throw new IOException("Stream closed");
        }
        if (this.buffer == null) {
            this.buffer = this.channel.alloc().buffer(this.bufferSize);
        }
        this.buffer.writeByte(b);
        if (this.buffer.readableBytes() >= this.bufferSize) {
            writeBuffer();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        if (this.closed) {
            throw new IOException("Stream closed");
        }
        while (len > 0) {
            if (this.buffer == null) {
                this.buffer = this.channel.alloc().buffer(this.bufferSize);
            }
            int n = Math.min(len, this.bufferSize - this.buffer.readableBytes());
            this.buffer.writeBytes(b, off, n);
            off += n;
            len -= n;
            if (this.buffer.readableBytes() >= this.bufferSize) {
                writeBuffer();
            }
        }
    }

    /** Writes the buffered bytes, or flushes the channel when there are none. */
    @Override
    public void flush() throws IOException {
        if (this.closed) {
            return;
        }
        if ((this.buffer != null) && this.buffer.isReadable()) {
            writeBuffer();
        } else {
            checkWritten();
            this.channel.flush();
        }
    }

    /** Writes the buffered bytes, without the terminal chunk. Idempotent. */
    @Override
    public void close() throws IOException {
        if (this.closed) {
            return;
        }
        try {
            flush();
        } finally {
            this.closed = true;
            if (this.buffer != null) {
                this.buffer.release();
                this.buffer = null;
            }
        }
    }

    /** Hands the buffer over as one chunk, once the channel is writable. */
    private void writeBuffer() throws IOException {
        ByteBuf chunk = this.buffer;
        this.buffer = null;
        try {
            checkWritten();
            if (!this.channel.isActive()) {
                throw new ClosedChannelException();
            }
            Writability.await(this.channel, this.timeoutMs);
        } catch (IOException | RuntimeException e) {
            chunk.release();
            throw e;
        }
        ChannelFuture future = this.channel.writeAndFlush(this.chunkFactory.apply(chunk));
        if (!future.isDone()) {
            future.addListener(f -> {
                if (!f.isSuccess() && (this.writeFailure == null)) {
                    this.writeFailure = f.cause();
                }
            });
        } else if (!future.isSuccess()) {
            this.writeFailure = future.cause();
            checkWritten();
        }
    }

    private void checkWritten() throws IOException {
        Throwable failure = this.writeFailure;
        if (failure != null) {
            throw new IOException("Unable to write the body: " + failure, failure);
        }
    }
}
