/*
 * Drives one Netty channel on the server side. Auto-read is off, and reads are requested only when
 * needed. Each decoded HTTP request becomes a NettyServerCall whose body is a ChannelInputStream;
 * the call runs on the helper's executor while event-loop reads push body chunks into that stream,
 * and reads pause when the stream declines more data. For HTTP/1.1, messages that arrive while a
 * call is active and its body is complete are held in a bounded queue, and responseComplete
 * replays them once that response finishes. Closure, errors and idle events fail the body, notify
 * the active call and release queued messages.
 */
package org.restlet.engine.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.TooLongHttpHeaderException;
import io.netty.handler.codec.http.TooLongHttpLineException;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.restlet.engine.Engine;

/**
 * Server-side channel handler that dispatches requests to the call executor and
 * feeds their bodies while Netty threads keep reading.
 */
class NettyServerHandler extends ChannelInboundHandlerAdapter {

   /**
    * Channel attribute which, when TRUE, stops an idle event from closing the connection.
    */
   static final AttributeKey<Boolean> EVENT_STREAM_ACTIVE = AttributeKey
         .valueOf("restlet.eventStreamActive");

   private final NettyServerHelper helper;
   private final boolean confidential;
   private final StreamKind kind;
   /**
    * Stream of the request body still being received. It becomes null when the last content
    * arrives, on failure, or on dispatch rejection. currentCall is cleared with the last content,
    * after its trailers are handed over.
    */
   private ChannelInputStream currentBody;
   private NettyServerCall currentCall;
   /**
    * Call whose response has not finished. It is atomic because runCall clears it from an executor
    * thread for stream kinds.
    */
   private final AtomicReference<NettyServerCall> activeCall = new AtomicReference<>();
   /**
    * Pipelined HTTP/1.1 messages waiting for the active response to finish, bounded by count and
    * by the byte estimate from pendingSize.
    */
   private final Deque<Object> pending = new ArrayDeque<>();
   private long pendingBytes;
   private static final int MAX_PENDING_MESSAGES = 1024;
   private static final int MAX_PENDING_BYTES = 1024 * 1024;
   /**
    * Set after a non-stream request is dispatched, so channelReadComplete issues one read for its
    * body.
    */
   private boolean readRequestBody;
   /**
    * False for Upgrade or CONNECT requests, which keeps reads from being requested after their
    * body ends.
    */
   private boolean readAfterBody;

   NettyServerHandler(NettyServerHelper helper, boolean confidential, StreamKind kind) {
      this.helper = helper;
      this.confidential = confidential;
      this.kind = kind;
   }

   @Override
   public void channelActive(ChannelHandlerContext ctx) throws Exception {
      // With auto-read disabled, each read must be requested explicitly; one read is issued to
      // receive the first request.
      ctx.channel().config().setAutoRead(false);
      ctx.read();
      super.channelActive(ctx);
   }

   @Override
   public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
      // A stream handler can be added to a channel that is already active, so the manual-read
      // setup is done here as well.
      if (kind.isStream() && ctx.channel().isActive()) {
         ctx.channel().config().setAutoRead(false);
         ctx.read();
      }
      super.handlerAdded(ctx);
   }

   /**
    * While an HTTP/1.1 call is active and its body has been fully read, further
    * pipelined messages are queued up to a fixed limit; beyond it the connection
    * is failed.
    */
   @Override
   public void channelRead(ChannelHandlerContext ctx, Object msg) {
      if (kind == StreamKind.HTTP1 && currentBody == null && activeCall.get() != null) {
         long bytes = pendingSize(msg);
         // Example: with 1,000,000 estimated bytes queued, a 50,000-byte message is refused,
         // because 1,050,000 exceeds the 1,048,576 limit.
         if (pending.size() < MAX_PENDING_MESSAGES
               && pendingBytes + bytes <= MAX_PENDING_BYTES) {
            pending.addLast(msg);
            pendingBytes += bytes;
         } else {
            // The refused message never enters the queue, so it is released here before the
            // connection is failed and closed.
            ReferenceCountUtil.release(msg);
            exceptionCaught(ctx, new IOException("HTTP/1.1 pipelined request limit exceeded"));
         }
         return;
      }
      try {
         // A full request is both an HttpRequest and an HttpContent, so both branches can run,
         // request first.
         if (msg instanceof HttpRequest request) {
            onRequest(ctx, request);
         }
         if (msg instanceof HttpContent content) {
            onContent(ctx, content);
         }
      } finally {
         // HttpContent messages are released in onContent; everything else here.
         if (!(msg instanceof HttpContent)) {
            ReferenceCountUtil.release(msg);
         }
      }
   }

   private static long pendingSize(Object msg) {
      // The estimate is the content bytes plus two bytes per character of URI, header and trailer
      // names and values. For example, URI /a and header Host: h give 2·2 + 2·(4+1) = 14.
      long bytes = msg instanceof HttpContent content ? content.content().readableBytes() : 0;
      if (msg instanceof HttpRequest request) {
         bytes += 2L * request.uri().length();
         for (Map.Entry<String, String> header : request.headers()) {
            bytes += 2L * (header.getKey().length() + header.getValue().length());
         }
      }
      if (msg instanceof LastHttpContent lastContent) {
         for (Map.Entry<String, String> header : lastContent.trailingHeaders()) {
            bytes += 2L * (header.getKey().length() + header.getValue().length());
         }
      }
      return bytes;
   }

   void responseComplete(ChannelHandlerContext ctx, NettyServerCall call) {
      // Clears activeCall only if it still points to the finished call. Replay continues while no
      // call is active or a replayed request is still receiving its body, and stops once a
      // replayed call is active with its body complete.
      activeCall.compareAndSet(call, null);
      while (!pending.isEmpty()
            && (activeCall.get() == null || currentBody != null)) {
         Object msg = pending.removeFirst();
         // The size is subtracted before channelRead, because content is released during handling
         // and could not be measured afterwards.
         pendingBytes -= pendingSize(msg);
         channelRead(ctx, msg);
      }
      // Reads resume only when nothing is queued and the connection is idle, a body is still
      // arriving, or the request allows reading after its body.
      if (pending.isEmpty()
            && (activeCall.get() == null || currentBody != null || readAfterBody)) {
         ctx.read();
      }
   }

   boolean isExchangeActive() {
      return activeCall.get() != null || !pending.isEmpty();
   }

   private void onRequest(ChannelHandlerContext ctx, HttpRequest request) {
      DecoderResult result = request.decoderResult();
      // Decoding failures are answered with 431, 414 or 400 and the connection is closed, without
      // creating a call.
      if (result.isFailure()) {
         sendError(ctx, getFailureStatus(result.cause()));
         return;
      }
      readAfterBody = !request.headers().contains(HttpHeaderNames.UPGRADE)
            && !request.method().equals(HttpMethod.CONNECT);
      // An Expect: 100-continue request gets an interim 100 response at once, and the Expect
      // header is removed from what the call sees.
      if (HttpUtil.is100ContinueExpected(request)) {
         ctx.writeAndFlush(
               new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
         request.headers().remove(HttpHeaderNames.EXPECT);
      }

      ChannelInputStream body = new ChannelInputStream(ctx.channel(),
            helper.getConnectorIdleTimeout());
      currentBody = body;
      // HTTP/1.1 requests that are neither chunked nor have a non-zero Content-Length get their
      // stream ended immediately. currentBody stays set until the decoder's last content arrives.
      if (kind == StreamKind.HTTP1 && !hasBody(request)) {
         body.end();
      }
      NettyServerCall call = new NettyServerCall(helper, ctx.channel(), kind, request, body,
            confidential);
      currentCall = call;
      activeCall.set(call);
      if (kind != StreamKind.HTTP3) {
         call.setAltSvc(helper.getAltSvc());
      }
      // Without a call permit, the state set above is rolled back and the request gets a 503.
      if (!helper.tryAcquireCall()) {
         body.close();
         currentBody = null;
         currentCall = null;
         activeCall.compareAndSet(call, null);
         sendError(ctx, HttpResponseStatus.SERVICE_UNAVAILABLE);
         return;
      }
      try {
         helper.getCallExecutor().execute(() -> runCall(call));
      } catch (RejectedExecutionException e) {
         // runCall, which does its own cleanup, never runs for a rejected task, so the helper's
         // releaseCall is invoked here instead.
         helper.releaseCall();
         body.close();
         currentBody = null;
         currentCall = null;
         activeCall.compareAndSet(call, null);
         sendError(ctx, HttpResponseStatus.SERVICE_UNAVAILABLE);
         return;
      }
      // Stream kinds request the next read right away; other kinds defer it to channelReadComplete
      // through readRequestBody.
      if (kind.isStream()) {
         ctx.read();
      } else {
         readRequestBody = true;
      }
   }

   @Override
   public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
      if (readRequestBody) {
         readRequestBody = false;
         ctx.read();
      }
      super.channelReadComplete(ctx);
   }

   private void onContent(ChannelHandlerContext ctx, HttpContent content) {
      // Any content clears the deferred read, because this method decides on the next read itself.
      readRequestBody = false;
      ChannelInputStream body = currentBody;
      // Content with no body to receive it, for example after a failure, is released and dropped.
      if (body == null) {
         content.release();
         return;
      }
      boolean readMore = true;
      if (content.content().isReadable()) {
         // retain gives the stream its own reference, since the message is released below. offer
         // reports whether the stream accepts more, which decides the next read.
         readMore = body.offer(content.content().retain());
      }
      boolean last = content instanceof LastHttpContent;
      if (last && currentCall != null) {
         currentCall.setRequestTrailers(((LastHttpContent) content).trailingHeaders());
         currentCall = null;
      }
      content.release();
      if (last) {
         body.end();
         currentBody = null;
         // After the last chunk, HTTP/1.1 reads on only if reading after the body is allowed and
         // nothing is queued; otherwise responseComplete resumes reading.
         if (kind == StreamKind.HTTP1 && readAfterBody && pending.isEmpty()) {
            ctx.read();
         }
      } else if (readMore) {
         ctx.read();
      }
   }

   private static boolean hasBody(HttpRequest request) {
      // A missing Content-Length counts as 0, meaning no body.
      return HttpUtil.isTransferEncodingChunked(request)
            || HttpUtil.getContentLength(request, 0L) != 0L;
   }

   private void runCall(NettyServerCall call) {
      // If the handler throws, the call is aborted. The finally block still runs after the return,
      // releasing the permit, completing the call and ending it even if complete throws; other
      // throwables propagate after it.
      try {
         helper.handle(call);
      } catch (RuntimeException | LinkageError | AssertionError e) {
         helper.getLogger().log(Level.WARNING, "Error while handling an HTTP server call", e);
         call.abort();
         return;
      } finally {
         helper.releaseCallPermit();
         try {
            call.complete();
         } finally {
            // Stream kinds clear the active call here; for HTTP/1.1 it is cleared in
            // responseComplete.
            if (kind.isStream()) {
               activeCall.compareAndSet(call, null);
            }
            helper.endCall();
            // Drop any thread-local state left behind by the call.
            Engine.clearThreadLocalVariables();
         }
      }
   }

   @Override
   public void channelInactive(ChannelHandlerContext ctx) throws Exception {
      // A closed channel fails any body still being read and releases buffers held in the queue.
      failBody(new ClosedChannelException());
      releasePending();
      super.channelInactive(ctx);
   }

   @Override
   public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
      // Queued messages hold reference-counted buffers, so they are released when the handler
      // leaves the pipeline.
      releasePending();
      super.handlerRemoved(ctx);
   }

   private void releasePending() {
      while (!pending.isEmpty()) {
         ReferenceCountUtil.release(pending.removeFirst());
      }
      pendingBytes = 0;
   }

   @Override
   public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
         throws Exception {
      if (evt instanceof IdleStateEvent) {
         // An idle connection is closed unless the channel is marked as carrying an active event
         // stream.
         if (!Boolean.TRUE.equals(ctx.channel().attr(EVENT_STREAM_ACTIVE).get())) {
            ctx.close();
         }
      } else {
         super.userEventTriggered(ctx, evt);
      }
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      // I/O errors are logged at FINE; anything else is logged at WARNING. Both fail the body and
      // close the connection.
      if (cause instanceof IOException) {
         helper.getLogger().log(Level.FINE, "Connection error", cause);
      } else {
         helper.getLogger().log(Level.WARNING, "Unexpected error on HTTP connection", cause);
      }
      failBody(cause);
      ctx.close();
   }

   private void failBody(Throwable cause) {
      // The active call is told of the disconnect, and the body stream is failed so a blocked
      // reader receives the cause. Both are null-checked because either may already be finished.
      NettyServerCall call = activeCall.get();
      if (call != null) {
         call.onDisconnect(cause);
      }
      ChannelInputStream body = currentBody;
      if (body != null) {
         body.fail(cause);
         currentBody = null;
      }
   }

   private static HttpResponseStatus getFailureStatus(Throwable cause) {
      if (cause instanceof TooLongHttpHeaderException) {
         return HttpResponseStatus.REQUEST_HEADER_FIELDS_TOO_LARGE;
      }
      if (cause instanceof TooLongHttpLineException) {
         return HttpResponseStatus.REQUEST_URI_TOO_LONG;
      }
      return HttpResponseStatus.BAD_REQUEST;
   }

   private static void sendError(ChannelHandlerContext ctx, HttpResponseStatus status) {
      // Error replies use HTTP/1.1 with an empty body and Connection: close, and the channel is
      // closed once the write completes, whether it succeeded or not.
      DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
      response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
      response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
      ctx.writeAndFlush(response).addListener(f -> ctx.close());
   }
}
