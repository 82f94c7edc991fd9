/*
 * Passes each decoded response message on a connection to the call set by bind, until unbind
 * clears it. channelRead sends decoder failures to the call and closes the connection, hands heads
 * to onHead, which hides 1xx interim responses except 101, and hands content to onContent, which
 * drops interim bodies and completes the exchange on the last chunk. Reading is pulled one message
 * at a time through ctx.read, matching streams opened with AUTO_READ off. channelInactive and
 * exceptionCaught report failure only while a call is bound.
 */
package org.restlet.engine.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResultProvider;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpStatusClass;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;

/**
 * Hands the responses decoded on a connection to the {@link NettyClientCall}
 * bound to the exchange in progress.
 */
class NettyClientHandler extends ChannelInboundHandlerAdapter {

    /**
     * When set on a channel or any ancestor, a close is reported to the call as "Client stopped"
     * rather than as a peer close.
     */
    static final AttributeKey<Boolean> CLIENT_STOPPED = AttributeKey.valueOf(NettyClientHandler.class,
            "clientStopped");

    /**
     * Each callback copies this once into a local, so an unbind on another thread cannot null it
     * halfway through.
     */
    private volatile NettyClientCall call;

    /**
     * True while the body of a hidden interim response is being dropped; cleared by bind and by
     * that response's last content.
     */
    private boolean skippingInterim;

    void bind(NettyClientCall call) {
        this.skippingInterim = false;
        this.call = call;
    }

    void unbind() {
        this.call = null;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        NettyClientCall currentCall = this.call;
        if (currentCall == null) {
            // No exchange bound: discard the message and close.
            ReferenceCountUtil.release(msg);
            ctx.close();
            return;
        }
        // A failed decode ends the exchange; the message is released before the failure is
        // reported.
        if (msg instanceof DecoderResultProvider drp && drp.decoderResult().isFailure()) {
            Throwable cause = drp.decoderResult().cause();
            ReferenceCountUtil.release(msg);
            currentCall.onFailure(new IOException("Invalid HTTP response: " + cause.getMessage(), cause));
            ctx.close();
            return;
        }
        if (msg instanceof HttpResponse response) {
            onHead(currentCall, response);
        }
        boolean readMore = true;
        if (msg instanceof HttpContent httpContent) {
            readMore = onContent(currentCall, httpContent);
        } else if (!(msg instanceof HttpResponse)) {
            ReferenceCountUtil.release(msg);
        }
        // Asks for the next message, unless the reader requested a pause or
        // the response is complete.
        if (readMore) {
            ctx.read();
        }
    }

    private void onHead(NettyClientCall currentCall, HttpResponse response) {
        HttpResponseStatus status = response.status();
        // For example, 100 Continue or 103 sets the flag so the call never sees them, while 101
        // and 200 reach onResponseHead.
        this.skippingInterim = status.codeClass() == HttpStatusClass.INFORMATIONAL
                && status.code() != HttpResponseStatus.SWITCHING_PROTOCOLS.code();
        if (!this.skippingInterim) {
            currentCall.onResponseHead(response);
        }
    }

    /** Returns false when the reader requested a pause or the response is complete. */
    private boolean onContent(NettyClientCall currentCall, HttpContent content) {
        boolean last = content instanceof LastHttpContent;
        if (this.skippingInterim) {
            content.release();
            if (last) {
                this.skippingInterim = false;
            }
            return true;
        }
        // The reader returns false to pause; reading resumes only when something else calls read.
        boolean readMore = currentCall.onResponseContent(content.content());
        if (last) {
            currentCall.onResponseComplete(((LastHttpContent) content).trailingHeaders());
            // After the last chunk no read is requested, so nothing more is pulled for this
            // exchange.
            return false;
        }
        return readMore;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        NettyClientCall currentCall = this.call;
        if (currentCall != null) {
            currentCall.onFailure(new IOException(
                    isClientStopped(ctx.channel()) ? "Client stopped" : "Connection closed by peer"));
        }
        super.channelInactive(ctx);
    }

    /**
     * True when the channel, or one of its ancestors, has been flagged as
     * stopped.
     */
    private static boolean isClientStopped(Channel channel) {
        // Walks up the parents, so a stream sees a flag set on its connection or datagram channel.
        for (Channel c = channel; c != null; c = c.parent()) {
            if (Boolean.TRUE.equals(c.attr(CLIENT_STOPPED).get())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        NettyClientCall currentCall = this.call;
        if (currentCall != null) {
            currentCall.onFailure(cause);
        }
        ctx.close();
    }

}
