/*
 * Blocks the caller until a Netty future completes, turning timeout, interruption and failure into
 * IOExceptions whose message starts with the caller's text. A timeoutMs of zero or less waits
 * without limit. One variant returns the future's value; the ChannelFuture variant returns the
 * channel and also closes it on timeout or interruption.
 */
package org.restlet.engine.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

/** Synchronous waiting of Netty futures with a timeout. */
final class NettyFutures {

    private NettyFutures() {
    }

    /** Waits for completion of a future and returns its value. */
    static <T> T await(Future<T> future, long timeoutMs, String message) throws IOException {
        try {
            // With 5000 the wait lasts at most five seconds; with 0 it waits until completion, so
            // done is then true.
            boolean done = timeoutMs > 0 ? future.await(timeoutMs, TimeUnit.MILLISECONDS) : future.await().isDone();
            if (!done) {
                future.cancel(false);
                throw new ConnectException(message + ": timed out");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up still see the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(message + ": interrupted");
        }
        if (!future.isSuccess()) {
            Throwable cause = future.cause();
            // A ConnectException cause is rethrown as is; any other cause is wrapped with its text
            // and kept as the cause.
            if (cause instanceof ConnectException ce) {
                throw ce;
            }
            ConnectException ce = new ConnectException(message + ": " + cause);
            ce.initCause(cause);
            throw ce;
        }
        return future.getNow();
    }

    /**
     * Waits for completion of a channel future and returns the channel.
     * 
     * @throws IOException
     *             When the connection is not established.
     */
    static Channel await(ChannelFuture future, long timeoutMs, String message) throws IOException {
        try {
            boolean done = timeoutMs > 0 ? future.await(timeoutMs, TimeUnit.MILLISECONDS) : future.await().isDone();
            if (!done) {
                future.cancel(false);
                // Closes the channel so a connection finishing after the timeout is not left open.
                future.channel().close();
                throw new ConnectException(message + ": timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            future.channel().close();
            throw new InterruptedIOException(message + ": interrupted");
        }
        if (!future.isSuccess()) {
            Throwable cause = future.cause();
            ConnectException ce = new ConnectException(message + ": " + cause);
            ce.initCause(cause);
            throw ce;
        }
        return future.channel();
    }
}
