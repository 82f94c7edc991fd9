/*
 * Lets a thread writing to a Netty channel block until the channel is writable again, closes, or a
 * timeout passes. Each channel gets one Writability, stored as a channel attribute, whose lock and
 * condition are shared by every waiter on that channel. The shared handler, when placed in a
 * channel's pipeline, wakes those waiters when writability returns or the channel goes inactive.
 * Waiters also recheck every 100 ms, so they see a closed or writable channel even without a
 * signal.
 */
package org.restlet.engine.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class Writability {

    private static final AttributeKey<Writability> KEY =
            AttributeKey.valueOf(Writability.class, "writability");

    public static final ChannelDuplexHandler HANDLER = new SignalHandler();

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();

    /**
     * setIfAbsent returns the value already stored, or null if ours was stored, so racing callers
     * all end up with the same instance.
     */
    public static Writability of(Channel channel) {
        Writability result = channel.attr(KEY).get();
        if (result == null) {
            Writability created = new Writability();
            result = channel.attr(KEY).setIfAbsent(created);
            if (result == null) {
                result = created;
            }
        }
        return result;
    }

    public static void await(Channel channel, long timeoutMs) throws IOException {
        if (channel.isWritable()) {
            return;
        }
        // Queued bytes are flushed before waiting so they can drain; otherwise writability might
        // never come back.
        channel.flush();
        of(channel).awaitWritable(channel, timeoutMs);
    }

    private void awaitWritable(Channel channel, long timeoutMs)
            throws IOException {
        // A timeout of zero or less means no limit; Long.MAX_VALUE is then never reduced.
        long remaining =
                timeoutMs > 0 ? TimeUnit.MILLISECONDS.toNanos(timeoutMs)
                        : Long.MAX_VALUE;
        lock.lock();
        try {
            while (!channel.isWritable()) {
                if (!channel.isActive()) {
                    throw new IOException("Connection closed by peer");
                }
                if (remaining <= 0) {
                    throw new InterruptedIOException("Write timed out");
                }
                long slice =
                        Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(100));
                long left = changed.awaitNanos(slice);
                if (timeoutMs > 0) {
                    // Only the time actually waited is charged: a 100 ms slice that returns with
                    // 30 ms left costs 70 ms, and a negative leftover counts as the whole slice.
                    remaining -= slice - Math.max(0, left);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while writing");
        } finally {
            lock.unlock();
        }
    }

    private void signal() {
        lock.lock();
        try {
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sharable because it holds no per-channel state, so the single HANDLER instance can be added
     * to many pipelines.
     */
    @ChannelHandler.Sharable
    private static final class SignalHandler extends ChannelDuplexHandler {
        @Override
        public void channelWritabilityChanged(ChannelHandlerContext ctx)
                throws Exception {
            if (ctx.channel().isWritable()) {
                Writability.of(ctx.channel()).signal();
            }
            super.channelWritabilityChanged(ctx);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            Writability.of(ctx.channel()).signal();
            super.channelInactive(ctx);
        }
    }
}
