package org.restlet.engine.netty;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerUpgradeHandler;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http2.DefaultHttp2ResetFrame;
import io.netty.handler.codec.http2.Http2Error;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.restlet.Context;
import org.restlet.Response;
import org.restlet.Uniform;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.header.HeaderUtils;
import org.restlet.engine.ssl.SslUtils;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.ConnectorService;
import org.restlet.util.Series;

/**
 * One exchange over a Netty channel, adapted to a Restlet {@link org.restlet.Request}/{@link Response} pair.
 *
 * <p>The request entity is read lazily and the response is written in the style of the channel's
 * {@link StreamKind}: HTTP/1 framing headers on the byte stream, or frames on HTTP/2 and HTTP/3
 * streams. Connection-specific response headers are filtered on streams, status-code entity-body
 * rules are enforced, a body-less response without trailers ends the stream on its head, and an
 * unfinished request body is discarded, closed, or answered with a stream reset.</p>
 */
class NettyServerCall {

    /**
     * The maximum number of remaining request-body bytes the server is willing to read and discard on
     * a keep-alive connection so its next request can be parsed. Above the limit, the connection is
     * closed instead.
     */
    static final long MAX_DISCARDED_BYTES = 256 * 1024;

    /** Response headers owned by the connection and excluded when raw headers are copied. */
    private static final Set<String> FRAMING_HEADERS = Set.of("content-type", "content-length",
            "content-encoding", "transfer-encoding", "connection", "keep-alive", "proxy-connection",
            "upgrade", "te", "trailer");

    private final NettyServerHelper helper;

    /** The stream (HTTP/2, HTTP/3) or the connection (HTTP/1) the call runs on. */
    private final Channel channel;

    /**
     * The connection-level channel the transport security is attached to. Equals {@link #channel} for
     * HTTP/1; the parent channel for HTTP/2 and HTTP/3 streams.
     */
    private final Channel connection;

    private final StreamKind kind;

    private final HttpRequest request;

    private final ChannelInputStream requestBody;

    private final boolean confidential;

    /** The request headers, captured eagerly while Netty still owns the head object. */
    private final Series<Header> requestHeaders;

    /** The response headers. */
    private final Series<Header> responseHeaders = new Series<>(Header.class);

    /** Non-null when the response could not be written because the connection was broken. */
    private volatile Throwable bodyFailure;

    /** The trailers received at the end of the request entity. */
    private final Series<Header> requestTrailers = new Series<>(Header.class);

    private Series<Header> responseTrailers = new Series<>(Header.class);

    /** True when the terminal chunk or frame must carry the response trailers. */
    private boolean responseTrailersEnabled;

    /**
     * The status starts at 200 and is overwritten by addResponseHeaders or handleException before
     * the head is written.
     */
    private volatile int statusCode = 200;

    private volatile String reasonPhrase;

    private volatile boolean responseHeadWritten;

    /** True when the HTTP/1 response head keeps the connection alive. */
    private volatile boolean keepAliveAnnounced;

    /** True when the response ended directly on its head, with neither body nor trailers. */
    private boolean responseEndedWithHead;

    private volatile boolean completed;

    /** The request created for this call; the transport reports disconnections to it. */
    private NettyRequest restletRequest;

    /** Non-null once the transport reported a disconnection before the response was delivered. */
    private Throwable disconnectCause;

    /** True once the response was delivered or the connection upgraded; later disconnects are ignored. */
    private boolean responseDelivered;

    /** The write of the response head that ends the stream; non-null only when {@link #responseEndedWithHead}. */
    private ChannelFuture responseEndFuture;

    private volatile ChannelOutputStream responseBody;

    /** True when this call holds one of the helper's {@code text/event-stream} concurrency permits. */
    private boolean eventStreamPermit;

    /**
     * The {@code Alt-Svc} advertisement injected on response heads that do not carry one;
     * {@code null} disables injection.
     */
    private volatile String altSvc;

    NettyServerCall(final NettyServerHelper helper, final Channel channel, final StreamKind kind,
            final HttpRequest request, final ChannelInputStream requestBody, final boolean confidential) {
        this.helper = helper;
        this.channel = channel;
        this.kind = kind;
        // TLS details and addresses live on the connection, which for streams is the parent
        // channel.
        this.connection = kind.isStream() ? channel.parent() : channel;
        this.request = request;
        this.requestBody = requestBody;
        this.confidential = confidential;
        // Copied at construction, so later changes to the Netty head do not affect what the
        // application sees.
        this.requestHeaders = copyHeaders(request, kind.isStream());
    }

    /** Copies the request headers, excluding pseudo-headers and normalizing names to lower case on streams. */
    private static Series<Header> copyHeaders(final HttpRequest request, final boolean lowerCaseNames) {
        final Series<Header> result = new Series<>(Header.class);
        for (final Map.Entry<String, String> header : request.headers()) {
            if (!header.getKey().startsWith(":")) {
                final String name = lowerCaseNames ? header.getKey().toLowerCase(Locale.ROOT) : header.getKey();
                result.add(name, header.getValue());
            }
        }
        // Over HTTP/2 and HTTP/3 the authority may come only as :authority. It fills Host only
        // when no Host header, compared case-insensitively, exists.
        if (result.getFirstValue("Host", true) == null) {
            final String authority = request.headers().get(":authority");
            if (authority != null) {
                result.add(lowerCaseNames ? "host" : "Host", authority);
            }
        }
        return result;
    }

    /** Sets the {@code Alt-Svc} value, before any response head is written. */
    void setAltSvc(final String altSvc) {
        this.altSvc = altSvc;
    }

    private Logger getLogger() {
        return helper.getLogger();
    }

    /** Builds the Restlet request. The entity stays unread until it is requested. */
    synchronized NettyRequest toRequest(final Context context) {
        final NettyRequest result = new NettyRequest(context, this);
        this.restletRequest = result;
        // A disconnect seen before the request existed is replayed onto it, so the application
        // still learns of it.
        if (this.disconnectCause != null) {
            result.notifyDisconnect(this.disconnectCause);
        }
        result.getAttributes().put("org.restlet.http.headers", this.requestHeaders);
        result.getAttributes().put("org.restlet.http.version", this.kind.version());

        if (this.confidential) {
            final List<Certificate> certificates = getCertificates();
            if (!certificates.isEmpty()) {
                result.getClientInfo().setCertificates(certificates);
            }

            final String cipherSuite = getCipherSuite();
            if (cipherSuite != null) {
                result.getClientInfo().setCipherSuite(cipherSuite);
                final Integer keySize = SslUtils.extractKeySize(cipherSuite);
                if (keySize != null) {
                    result.getAttributes().put("org.restlet.https.keySize", keySize);
                }
            }

            final String sslSessionId = getSslSessionId();
            if (sslSessionId != null) {
                result.getAttributes().put("org.restlet.https.sslSessionId", sslSessionId);
            }
        }

        return result;
    }

    /**
     * Called by the transport when the exchange gets unreliable. The first cause arriving before the
     * response was delivered is recorded and reported to the request; later ones are ignored.
     */
    synchronized void onDisconnect(final Throwable cause) {
        // Only the first cause counts, and none counts after the response was delivered.
        if (responseDelivered || disconnectCause != null) {
            return;
        }
        disconnectCause = cause;
        if (restletRequest != null) {
            restletRequest.notifyDisconnect(cause);
        }
    }

    /** Prepares a response to the request, configured with the local address. */
    Response toResponse(final NettyRequest request) {
        final Response result = new Response(request);
        final InetSocketAddress local = getLocalAddress();
        if (local != null) {
            result.getServerInfo().setAddress(local.getAddress().getHostAddress());
            result.getServerInfo().setPort(local.getPort());
        }
        result.getServerInfo().setAgent("Restlet-Framework/3.0.0-m2");
        return result;
    }

    /** Returns the request method. */
    String getMethod() {
        return this.request.method().name();
    }

    /** Returns the request URI in origin-form or asterisk-form. */
    String getRequestUri() {
        String uri = this.request.uri();
        // A bare "/" is also treated as missing. For example, uri "/" with :path "/a?b" yields
        // "/a?b".
        if ((uri == null) || uri.isEmpty() || "/".equals(uri)) {
            // Over HTTP/2 and HTTP/3 the path may only be available as the ":path" pseudo-header.
            final String path = this.request.headers().get(":path");
            if ((path != null) && !path.isEmpty()) {
                uri = path;
            }
        }
        return ((uri == null) || uri.isEmpty()) ? "/" : uri;
    }

    /** Returns the headers of the request, excluding pseudo-headers. */
    Series<Header> getRequestHeaders() {
        return this.requestHeaders;
    }

    /** The request trailers received so far; complete once the entity stream is exhausted. */
    Series<Header> getRequestTrailers() {
        return this.requestTrailers;
    }

    /**
     * Records the trailer headers of the current request.
     *
     * @param trailers
     *            The trailing HTTP headers of the request, terminating the entity.
     */
    void setRequestTrailers(final HttpHeaders trailers) {
        for (final Map.Entry<String, String> trailer : trailers) {
            // Trailer names are lower-cased on HTTP/2 and HTTP/3.
            final String name = this.kind.isStream() ? trailer.getKey().toLowerCase(Locale.ROOT) : trailer.getKey();
            this.requestTrailers.add(name, trailer.getValue());
        }
    }

    /** Returns the protocol of the request. */
    Protocol getProtocol() {
        return this.confidential ? Protocol.HTTPS : Protocol.HTTP;
    }

    /** Returns the HTTP version of the request, e.g. "1.1" or "2". */
    String getVersion() {
        final String version = (this.kind == StreamKind.HTTP1) ? this.request.protocolVersion().text() : this.kind.version();
        final int slash = version.lastIndexOf('/');
        // For example, "HTTP/1.1" gives "1.1". A version ending in a slash is returned whole.
        return ((slash >= 0) && (slash + 1 < version.length())) ? version.substring(slash + 1) : version;
    }

    /** Returns the remote address of the connection, or null. */
    InetSocketAddress getRemoteAddress() {
        final SocketAddress address = (this.kind == StreamKind.HTTP3) ? Http3Support.remoteSocketAddress(this.connection)
                : this.connection.remoteAddress();
        return (address instanceof InetSocketAddress inet) ? inet : null;
    }

    /** Returns the local address of the connection, or null. */
    InetSocketAddress getLocalAddress() {
        final SocketAddress address = (this.kind == StreamKind.HTTP3) ? Http3Support.localSocketAddress(this.connection)
                : this.connection.localAddress();
        return (address instanceof InetSocketAddress inet) ? inet : null;
    }

    /** Returns the entity of the request, based on its content headers. */
    Representation getRequestEntity() {
        final long contentLength = HeaderUtils.getContentLength(this.requestHeaders);
        final boolean chunked = HeaderUtils.isChunkedEncoding(this.requestHeaders);
        final boolean connectionClosed = HeaderUtils.isConnectionClose(this.requestHeaders);

        Representation result = null;

        // A length of -1 means unknown. A body is read when the length is known and non-zero, or
        // when the body is chunked.
        if (((contentLength != -1) && (contentLength != 0)) || chunked) {
            result = new InputRepresentation(this.requestBody, null, contentLength);
        } else if (connectionClosed) {
            // It is possible there is a non-empty body sent by the client.
            final InputStream is = peek(this.requestBody);
            if (is != null) {
                result = new InputRepresentation(is, null, contentLength);
            }
        }

        if (result == null) {
            result = new EmptyRepresentation();
        }
        return HeaderUtils.extractEntityHeaders(this.requestHeaders, result);
    }

    /** Returns a stream that is never empty - the peer is connected and sent a body - or null otherwise. */
    private InputStream peek(final InputStream stream) {
        final PushbackInputStream result = new PushbackInputStream(stream);
        try {
            final int next = result.read();
            if (next == -1) {
                return null;
            }
            // The probed byte is pushed back so the entity still starts with it.
            result.unread(next);
            return result;
        } catch (final IOException e) {
            getLogger().log(Level.FINE, "Unable to read the request entity", e);
            return null;
        }
    }

    /** Writes the response and completes the exchange. */
    void commit(final Response response) {
        final Representation entity = response.getEntity();
        final Object upgrade = response.getAttributes().get("org.restlet.engine.netty.connectionUpgrade");
        // An upgrade needs both the attribute and a 101 status; on streams it becomes a 501 with
        // no entity.
        if ((upgrade instanceof NettyConnectionUpgrade nettyConnectionUpgrade) && Status.INFO_SWITCHING_PROTOCOL.equals(response.getStatus())) {
            if (this.kind == StreamKind.HTTP1) {
                upgrade(response, nettyConnectionUpgrade);
                return;
            }
            response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED, "Protocol upgrades are only supported over HTTP/1.1");
            response.setEntity(null);
        }

        try {
            this.responseTrailers = response.getTrailers();

            if (isEventStream(response.getEntity())) {
                // When no permit is left, the event stream is refused with a 503 instead of
                // holding the connection.
                if (this.helper.tryAcquireEventStream()) {
                    this.eventStreamPermit = true;
                    this.channel.attr(NettyServerHandler.EVENT_STREAM_ACTIVE).set(true);
                } else {
                    response.setStatus(Status.SERVER_ERROR_SERVICE_UNAVAILABLE);
                    response.setEntity(null);
                }
            }

            prepareEntity(response);
            // A dropped entity is released as a sent one is, so whatever feeds it stops waiting.
            if ((entity != null) && (entity != response.getEntity())) {
                entity.release();
            }
            addResponseHeaders(response);
            sendResponse(response);
        } catch (final IOException | RuntimeException e) {
            handleException(response, e);
        } finally {
            // This runs even when writing failed, so the exchange is always terminated and the
            // delivery outcome always reported.
            notifySent(response, complete(f -> response.notifyDelivered(deliveryFailure(f))));
        }
    }

    /**
     * Notifies the response's on-sent callback once the delivery completes, directly when it is already
     * done outside the event loop, otherwise on a virtual thread.
     */
    private void notifySent(final Response response, final ChannelFuture delivery) {
        final Uniform onSent = response.getOnSent();
        if (onSent == null) {
            return;
        }
        // When delivery is already done off the event loop, the callback runs right here.
        // Otherwise it waits for the future and runs on a virtual thread, keeping the application
        // callback off the event loop.
        if (delivery.isDone() && !this.channel.eventLoop().inEventLoop()) {
            final Throwable failure = deliveryFailure(delivery);
            response.notifyDelivered(failure);
            sent(onSent, response, failure);
        } else {
            final AtomicReference<Throwable> failure = new AtomicReference<>();
            final Runnable task = Engine.withLocalVariables(() -> sent(onSent, response, failure.get()));
            delivery.addListener(f -> {
                failure.set(deliveryFailure(f));
                Thread.ofVirtual().name("restlet-response-sent").start(task);
            });
        }
    }

    /** Returns the reason why the response could not be delivered, or null if it was. */
    private Throwable deliveryFailure(final Future<?> delivery) {
        // A broken-connection failure recorded during the commit takes precedence over the outcome
        // of the final write.
        Throwable failure = this.bodyFailure;
        if ((failure == null) && !delivery.isSuccess()) {
            failure = delivery.cause();
        }
        return failure;
    }

    private static void sent(final Uniform onSent, final Response response, final Throwable failure) {
        if (failure != null) {
            // The status becomes a communication error before the callback, so the callback sees
            // why delivery failed.
            response.setStatus(new Status(Status.CONNECTOR_ERROR_COMMUNICATION, failure));
        }
        onSent.handle(response.getRequest(), response);
    }

    /** Adds the raw response headers found in the response attributes, except the framing headers. */
    private void addRawHeaders(final Response response) {
        if (response.getAttributes().get("org.restlet.http.rawResponseHeaders") instanceof Series<?> raw) {
            final Set<String> replaced = new HashSet<>();
            for (final Object item : raw) {
                if (item instanceof Header header) {
                    final String name = header.getName().toLowerCase(Locale.ROOT);
                    if (!FRAMING_HEADERS.contains(name)) {
                        // Only the first raw header with a given name, compared
                        // case-insensitively, replaces the generated ones. Later raw headers with
                        // that name are appended, so repeated raw values all survive.
                        if (replaced.add(name)) {
                            this.responseHeaders.removeAll(header.getName(), true);
                        }
                        this.responseHeaders.add(header.getName(), header.getValue());
                    }
                }
            }
        }
    }

    /** Switches the channel to another protocol and notifies the response's on-sent callback. */
    private void upgrade(final Response response, final NettyConnectionUpgrade upgrade) {
        // Setting these first makes a later complete() a no-op and keeps late disconnects from
        // being reported.
        this.completed = true;
        markResponseDelivered();
        // This stops writeHead and complete from writing a second head after the protocol switch.
        this.responseHeadWritten = true; // the 101 head is written below, before the handoff
        this.requestBody.close();
        addResponseHeaders(response);
        final HttpResponse head = newResponseHead(this.statusCode, true);
        head.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.UPGRADE);
        // The application's Upgrade, a raw header, goes out; otherwise the first token the client offered.
        final Object raw = response.getAttributes().get("org.restlet.http.rawResponseHeaders");
        final String chosen = (raw instanceof Series<?> series) ? series.getFirstValue("Upgrade", true) : null;
        final String offered = this.request.headers().get(HttpHeaderNames.UPGRADE);
        if ((chosen != null) || (offered != null)) {
            head.headers().set(HttpHeaderNames.UPGRADE, (chosen != null) ? chosen : offered.split(",")[0].trim());
        }
        try {
            // The connection no longer speaks HTTP after the switch, so the HTTP handlers are removed.
            final ChannelPipeline pipeline = this.channel.pipeline();
            for (final Class<? extends ChannelHandler> type : List.of(HttpServerUpgradeHandler.class,
                    NettyServerHandler.class)) {
                // Only handlers actually present are removed, because removing an absent handler
                // type fails.
                if (pipeline.get(type) != null) {
                    pipeline.remove(type);
                }
            }
            // On the event loop the codec encodes the 101 at once and then leaves, and no byte read
            // after the 101 reaches a pipeline the application has not set up yet.
            this.channel.eventLoop().submit(() -> {
                this.channel.writeAndFlush(head);
                pipeline.remove(HttpServerCodec.class);
                upgrade.upgrade(new NettyUpgradeContext(this.channel, request, this.confidential, this.helper));
                return null;
            }).get();
        } catch (final Exception | LinkageError e) {
            // A half-upgraded channel cannot be trusted, so it is closed.
            getLogger().log(Level.WARNING, "Unable to upgrade the connection", e);
            this.channel.close();
        } finally {
            // The callback runs even when the upgrade failed and the channel was closed.
            if (response.getOnSent() != null) {
                response.getOnSent().handle(response.getRequest(), response);
            }
        }
    }

    /** Returns true for {@code text/event-stream} entities, which hold a connection until the entity ends. */
    private static boolean isEventStream(final Representation entity) {
        return (entity != null) && (entity.getMediaType() != null) && MediaType.TEXT_EVENT_STREAM.includes(entity.getMediaType());
    }

    /** Applies the server-side acceptability of the entity's presence and headers. */
    private void prepareEntity(final Response response) {
        final Status status = response.getStatus();
        final Method method = response.getRequest().getMethod();

        // HEAD keeps the entity's headers but never sends its bytes.
        if (Method.HEAD.equals(method)) {
            HeaderUtils.addEntityHeaders(response.getEntity(), this.responseHeaders);
            response.setEntity(null);
        } else if (Method.GET.equals(method) && Status.SUCCESS_OK.equals(status) && !response.isEntityAvailable()) {
            HeaderUtils.addEntityHeaders(response.getEntity(), this.responseHeaders);
            getLogger().log(Level.WARNING,
                    "A response with a 200 (Ok) status should have an entity. Make sure that resource \"{0}\" returns one or sets the status to 204 (No content).",
                    response.getRequest().getResourceRef());
        } else if (Status.SUCCESS_NO_CONTENT.equals(status)) {
            HeaderUtils.addEntityHeaders(response.getEntity(), this.responseHeaders);
            dropEntity(response, Level.FINE, "204 (No content)");
        } else if (Status.REDIRECTION_NOT_MODIFIED.equals(status)) {
            // A 304 keeps only the headers allowed for a not-modified response.
            if (response.getEntity() != null) {
                HeaderUtils.addNotModifiedEntityHeaders(response.getEntity(), this.responseHeaders);
                response.setEntity(null);
            }
        } else if (Status.SUCCESS_RESET_CONTENT.equals(status)) {
            dropEntity(response, Level.WARNING, "205 (Reset content)");
        } else if (status.isInformational()) {
            dropEntity(response, Level.WARNING, "informational (1xx)");
        } else {
            HeaderUtils.addEntityHeaders(response.getEntity(), this.responseHeaders);
            if (!response.isEntityAvailable()) {
                // Unknown sizes (-1) also trigger the warning; only a size of exactly zero stays
                // silent.
                if ((response.getEntity() != null) && (response.getEntity().getSize() != 0L)) {
                    getLogger().log(Level.WARNING,
                            "A response with an unavailable and potentially non empty entity was returned. Ignoring the entity for resource \"{0}\".",
                            response.getRequest().getResourceRef());
                }
                response.setEntity(null);
            }
        }
    }

    private void dropEntity(final Response response, final Level level, final String status) {
        if (response.isEntityAvailable()) {
            getLogger().log(level, "Responses with a {0} status can''t have an entity. Ignoring the entity for resource \"{1}\".",
                    new Object[] { status, response.getRequest().getResourceRef() });
        }
        response.setEntity(null);
    }

    /** Adds the general and response headers, plus the raw headers requested by the application. */
    private void addResponseHeaders(final Response response) {
        try {
            HeaderUtils.addGeneralHeaders(response, this.responseHeaders);
            HeaderUtils.addResponseHeaders(response, this.responseHeaders);
            addRawHeaders(response);
            if (response.getStatus() != null) {
                setStatus(response.getStatus().getCode(), response.getStatus().getReasonPhrase());
            }
        } catch (final RuntimeException e) {
            getLogger().log(Level.WARNING, "Unable to add the response headers", e);
            // The headers already added before the failure stay on the response.
            setStatus(Status.SERVER_ERROR_INTERNAL.getCode(), Status.SERVER_ERROR_INTERNAL.getReasonPhrase());
        }
    }

    private void setStatus(final int code, final String reason) {
        this.statusCode = code;
        this.reasonPhrase = reason;
    }

    /**
     * Handles a transport or encoding error during the commit phase. Before the response head was
     * written, an error response can still be sent; afterwards, the connection is aborted.
     */
    private void handleException(final Response response, final Exception exception) {
        // A broken connection gets no error response. The failure is only recorded so the delivery
        // callback reports it.
        if (isConnectionBroken(exception)) {
            this.bodyFailure = exception;
            getLogger().log(Level.INFO, "The connection was broken. It was probably closed by the client. Reason: {0}", exception.getMessage());
        } else if (!this.responseHeadWritten) {
            getLogger().log(Level.SEVERE, "An exception occurred writing the response entity", exception);
            setStatus(Status.SERVER_ERROR_INTERNAL.getCode(), "An exception occurred writing the response entity");
            response.setEntity(null);
            try {
                sendResponse(response);
            } catch (final IOException ioe) {
                getLogger().log(Level.WARNING, "Unable to send the error response", ioe);
            }
        } else {
            getLogger().log(Level.SEVERE, "An exception occurred writing the response entity", exception);
            // Once the head is out, the status can no longer change, so the connection is dropped.
            abort();
        }
    }

    /** Writes the response head and consumes the entity stream. */
    private void sendResponse(final Response response) throws IOException {
        // This exception lands in handleException, which treats an inactive channel as a broken
        // connection.
        if (!this.channel.isActive()) {
            throw new IOException("Connection closed by peer");
        }
        final Representation entity = response.getEntity();
        final ConnectorService connectorService = ConnectorHelper.getConnectorService();
        if (connectorService != null) {
            connectorService.beforeSend(entity);
        }
        try {
            // The head is written, not flushed; the body stream or the terminal write flushes it.
            writeHead(entity == null);
            if (entity != null) {
                final OutputStream out = getResponseEntityStream();
                entity.write(out);
                out.flush();
                out.close();
            }
        } finally {
            // The entity is released and afterSend is called even when writing failed.
            if (entity != null) {
                entity.release();
            }
            if (connectorService != null) {
                connectorService.afterSend(entity);
            }
        }
    }

    private OutputStream getResponseEntityStream() {
        // The stream is created on first use. Until then, flushBuffers flushes the channel
        // directly.
        if (this.responseBody == null) {
            this.responseBody = new ChannelOutputStream(this.channel, DefaultHttpContent::new,
                    this.helper.getHttpOutputBufferSize(), this.helper.getConnectorIdleTimeout());
        }
        return this.responseBody;
    }

    /** Writes the response head, idempotently, applying the wire framing of HTTP/1 or the frame rules of the stream flavors. */
    private void writeHead(final boolean emptyBody) {
        if (this.responseHeadWritten) {
            return;
        }
        this.responseHeadWritten = true;
        final int code = this.statusCode;
        // Only HTTP/2 and HTTP/3 can end the stream on the head itself. It requires no entity and
        // no trailers; HTTP/1 always frames a separate terminal chunk.
        this.responseEndedWithHead = this.kind.isStream() && emptyBody && this.responseTrailers.isEmpty();

        final HttpResponse head = newResponseHead(code, this.responseEndedWithHead);

        // Statuses 204, 304, 1xx and HEAD requests never carry a body, so they never carry
        // trailers either.
        final boolean bodyAllowed = (code != 204) && (code != 304) && (code >= 200) && !"HEAD".equals(getMethod());
        final boolean hasTrailers = bodyAllowed && !this.responseTrailers.isEmpty();
        // On stream flavors the terminal frame carries the trailers, if any.
        this.responseTrailersEnabled = hasTrailers || (this.kind.isStream() && bodyAllowed);

        if (this.kind.isStream()) {
            // Connection-specific headers are forbidden over HTTP/2 and HTTP/3.
            head.headers().remove(HttpHeaderNames.CONNECTION);
            head.headers().remove(HttpHeaderNames.TRANSFER_ENCODING);
            head.headers().remove("Keep-Alive");
        } else {
            setHttp1Framing(head, emptyBody, hasTrailers, bodyAllowed);
        }

        final ChannelFuture future = this.channel.write(head);
        if (this.responseEndedWithHead) {
            this.responseEndFuture = future;
        }
    }

    private HttpResponse newResponseHead(final int code, final boolean endWithHead) {
        final String reason = this.reasonPhrase;
        // A non-empty reason phrase is sent as given; otherwise Netty's standard phrase for the
        // code is used.
        final HttpResponseStatus status = ((reason != null) && !reason.isEmpty()) ? new HttpResponseStatus(code, reason) : HttpResponseStatus.valueOf(code);
        // A full response with an empty buffer is what lets the head also end the stream.
        final HttpResponse created = endWithHead ? new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.EMPTY_BUFFER)
                : new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        for (final Header header : this.responseHeaders) {
            final String name = this.kind.isStream() ? header.getName().toLowerCase(Locale.ROOT) : header.getName();
            created.headers().add(name, header.getValue());
        }
        // Netty header lookups ignore case, so an application-supplied Alt-Svc in any case is
        // kept.
        if ((altSvc != null) && !created.headers().contains("Alt-Svc")) {
            created.headers().set(kind.isStream() ? "alt-svc" : "Alt-Svc", altSvc);
        }
        return created;
    }

    private void setHttp1Framing(final HttpResponse head, final boolean emptyBody, final boolean hasTrailers, final boolean bodyAllowed) {
        final HttpHeaders headers = head.headers();
        if (hasTrailers) {
            // Trailers require the chunked transfer-coding on HTTP/1.
            headers.remove(HttpHeaderNames.CONTENT_LENGTH);
            HttpUtil.setTransferEncodingChunked(head, true);
            setTrailerNames(headers, this.responseTrailers);
        } else if (!headers.contains(HttpHeaderNames.CONTENT_LENGTH)) {
            if (!emptyBody && HttpVersion.HTTP_1_0.equals(this.request.protocolVersion())) {
                // HTTP/1.0 knows no chunked coding: the body goes out unframed and the close ends it.
                headers.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            } else if (!emptyBody) {
                headers.set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
            } else if (bodyAllowed) {
                headers.set(HttpHeaderNames.CONTENT_LENGTH, 0);
            }
        }
        // The connection stays reusable only when the rest of the request body can be discarded; otherwise leftover body bytes would be parsed as the next request line.
        if (!HttpUtil.isKeepAlive(this.request) || !isRequestBodyDiscardable()) {
            headers.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        }
        // This is read back from the finished head, so a close forced just above, or one set by
        // the application, turns keep-alive off for this exchange.
        this.keepAliveAnnounced = HttpUtil.isKeepAlive(head);
    }

    /**
     * Answers whether a keep-alive connection can still parse its next request, possibly after
     * discarding a few bytes of request body the application stopped reading.
     */
    private boolean isRequestBodyDiscardable() {
        if (this.requestBody.isFullyReceived()) {
            return true;
        }
        if (HttpUtil.isTransferEncodingChunked(this.request)) {
            // A chunked remainder has no known size, so the connection is closed rather than
            // drained.
            return false;
        }
        final long length = HttpUtil.getContentLength(this.request, -1L);
        // Example: with a Content-Length of 300000 and 50000 bytes received, 250000 remain, which
        // is within the 262144-byte limit, so the connection stays reusable. A missing length
        // yields -1 and answers false.
        return (length >= 0) && (length - this.requestBody.getReceivedBytes() <= MAX_DISCARDED_BYTES);
    }

    /** Terminates the exchange: empty trailing chunk or END_STREAM frame, request cleanup, and flush. */
    ChannelFuture complete() {
        return complete(null);
    }

    /** Terminates the exchange, adding {@code delivery}, if any, to the returned future. */
    ChannelFuture complete(final ChannelFutureListener delivery) {
        // A second call, or a call after an upgrade, writes nothing and hands back an
        // already-succeeded future so listeners still fire.
        if (this.completed) {
            return listen(this.channel.newSucceededFuture(), delivery);
        }
        this.completed = true;
        try {
            try {
                if (!this.responseHeadWritten) {
                    writeHead(true);
                }
                if (this.responseBody != null) {
                    this.responseBody.close();
                }
            } catch (final IOException e) {
                getLogger().log(Level.FINE, "Unable to complete the response: {0}", e.getMessage());
            }

            // When the channel is gone, the request body is closed and the delivery listener sees
            // a ClosedChannelException.
            if (!this.channel.isActive()) {
                this.requestBody.close();
                // The response cannot be delivered anymore; listeners are notified with a failure.
                return listen(this.channel.newFailedFuture(new ClosedChannelException()), delivery);
            }

            // The head already ended the stream, so only a flush is needed; its write future is
            // what signals delivery.
            if (this.responseEndedWithHead) {
                final ChannelFuture future = listen(trackDelivery(this.responseEndFuture), delivery);
                this.channel.flush();
                resetIfRequestUnfinished(this.responseEndFuture);
                this.requestBody.close();
                return future;
            }

            // Keep-alive applies to HTTP/1 only. Streams are independent and are simply closed on
            // the request side.
            final boolean keepAlive = !this.kind.isStream() && this.keepAliveAnnounced;
            Object content = LastHttpContent.EMPTY_LAST_CONTENT;
            if (this.responseTrailersEnabled) {
                final DefaultLastHttpContent withTrailers = new DefaultLastHttpContent(Unpooled.EMPTY_BUFFER);
                // Trailer names are lower-cased on streams, as for the head.
                copyHeaders(this.responseTrailers, withTrailers.trailingHeaders(), this.kind.isStream());
                content = withTrailers;
            }
            final ChannelPromise future = this.channel.newPromise();
            // The tracking and delivery listeners are attached before the write, so even an
            // immediate completion reaches them.
            listen(trackDelivery(future), delivery);
            this.channel.writeAndFlush(content, future);
            resetIfRequestUnfinished(future);
            // A kept-alive connection discards the rest of the request body; otherwise the body is closed.
            if (keepAlive) {
                // Leftover body bytes must be consumed so the next request on this connection
                // starts at a request line.
                this.requestBody.discard();
            } else {
                this.requestBody.close();
            }

            if (!this.kind.isStream()) {
                completeHttp1(future, keepAlive);
            }
            return future;
        } finally {
            // The event-stream permit is released on every path, including an early return or an
            // exception, so the helper's count cannot leak.
            if (this.eventStreamPermit) {
                this.channel.attr(NettyServerHandler.EVENT_STREAM_ACTIVE).set(false);
                this.helper.releaseEventStream();
                this.eventStreamPermit = false;
            }
        }
    }

    /**
     * On HTTP/2, answers a response that completed while the request body is unfinished with a
     * {@code NO_ERROR} {@code RST_STREAM} once the response end was written.
     */
    private void resetIfRequestUnfinished(final ChannelFuture end) {
        // Only HTTP/2 resets the stream. It is skipped when the whole request body already
        // arrived.
        if ((this.kind != StreamKind.HTTP2) || this.requestBody.isFullyReceived()) {
            return;
        }
        end.addListener(f -> {
            // This is re-checked when the end write completes, because the rest of the body may
            // have arrived in between. No reset is sent on a failed write or a closed stream.
            if (f.isSuccess() && !this.requestBody.isFullyReceived() && this.channel.isActive()) {
                this.channel.writeAndFlush(new DefaultHttp2ResetFrame(Http2Error.NO_ERROR));
            }
        });
    }

    /** Marks the response as delivered once its terminal write completes; a failed delivery reports a disconnection instead. */
    private ChannelFuture trackDelivery(final ChannelFuture future) {
        future.addListener(f -> {
            if (f.isSuccess()) {
                markResponseDelivered();
            } else {
                onDisconnect(f.cause());
            }
        });
        return future;
    }

    /** Adds {@code listener} to the future when it is non-null, and returns the future. */
    private static ChannelFuture listen(final ChannelFuture future, final ChannelFutureListener listener) {
        return (listener == null) ? future : future.addListener(listener);
    }

    private synchronized void markResponseDelivered() {
        this.responseDelivered = true;
    }

    private void completeHttp1(final ChannelFuture future, final boolean keepAlive) {
        // Without keep-alive, the connection closes once the terminal write completes, whether it
        // succeeded or not.
        if (!keepAlive) {
            future.addListener(ChannelFutureListener.CLOSE);
            return;
        }
        // The server handler is looked up only after the terminal write succeeds. A failed write
        // closes the connection rather than letting it serve another request.
        future.addListener(f -> {
            if (!f.isSuccess()) {
                this.channel.close();
                return;
            }
            // The handler may be gone, for example after an upgrade, in which case nothing is
            // notified.
            final ChannelHandlerContext context = this.channel.pipeline().context(NettyServerHandler.class);
            if (context != null) {
                if (context.handler() instanceof NettyServerHandler handler) {
                    handler.responseComplete(context, this);
                }
            }
        });
    }

    /** Sets the {@code Trailer} response header announcing the distinct names of {@code trailers}. */
    static void setTrailerNames(final HttpHeaders headers, final Series<Header> trailers) {
        // For example, trailers named a, b, a give "a, b".
        final String names = trailers.stream().map(Header::getName).distinct().collect(Collectors.joining(", "));
        headers.set("Trailer", names);
    }

    private static void copyHeaders(final Series<Header> source, final HttpHeaders target, final boolean lowerCaseNames) {
        for (final Header header : source) {
            final String name = lowerCaseNames ? header.getName().toLowerCase(Locale.ROOT) : header.getName();
            target.add(name, header.getValue());
        }
    }

    /** Aborts the exchange by closing the channel, when it cannot be terminated cleanly. */
    boolean abort() {
        // Always answers true; the close itself completes asynchronously.
        this.channel.close();
        return true;
    }

    /** Flushes any buffered response bytes to the client. */
    void flushBuffers() throws IOException {
        if (this.responseBody != null) {
            this.responseBody.flush();
        } else {
            this.channel.flush();
        }
    }

    /**
     * Checks whether an exception means the client closed or reset the connection.
     *
     * <p>A closed Netty channel and a failure mentioning "Broken pipe" or "Connection reset" in its
     * cause chain are broken connections. An I/O exception whose class name ends with
     * "ClientAbortException" is also accepted.</p>
     */
    boolean isConnectionBroken(final Throwable exception) {
        // An inactive channel makes any exception count as a broken connection.
        return (exception instanceof ClosedChannelException) || !this.channel.isActive() || isBroken(exception);
    }

    private static boolean isBroken(final Throwable exception) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            final String message = t.getMessage();
            // Here && binds tighter than ||. A match is either an I/O exception whose class name
            // ends in ClientAbortException, or any cause whose message mentions a broken pipe or
            // reset.
            if ((t instanceof IOException) && t.getClass().getName().endsWith("ClientAbortException")
                    || (message != null) && (message.contains("Broken pipe") || message.contains("Connection reset"))) {
                return true;
            }
        }
        return false;
    }

    private SSLSession sslSession() {
        if (this.kind == StreamKind.HTTP3) {
            // HTTP/3 keeps its TLS session outside the pipeline; the other kinds read it from the
            // connection's SslHandler.
            return Http3Support.sslSession(this.connection);
        }
        final SslHandler ssl = this.connection.pipeline().get(SslHandler.class);
        return (ssl != null) ? ssl.engine().getSession() : null;
    }

    /** Returns the certificates of the client on TLS connections, or an empty list. */
    private List<Certificate> getCertificates() {
        final SSLSession session = sslSession();
        if (session != null) {
            try {
                // A client that sent no certificate yields an empty list rather than an error.
                return Arrays.asList(session.getPeerCertificates());
            } catch (final SSLPeerUnverifiedException e) {
                // No certificates.
            }
        }
        return List.of();
    }

    /** Returns the cipher suite in use on TLS connections, or null. */
    private String getCipherSuite() {
        final SSLSession session = sslSession();
        return (session != null) ? session.getCipherSuite() : null;
    }

    /** Returns the hex encoded identifier of the TLS session, or null. */
    private String getSslSessionId() {
        final SSLSession session = sslSession();
        final byte[] id = (session != null) ? session.getId() : null;
        // For example, the bytes 0x0a and 0xff give "0aff". An empty identifier gives null.
        return ((id != null) && (id.length > 0)) ? HexFormat.of().formatHex(id) : null;
    }
}
