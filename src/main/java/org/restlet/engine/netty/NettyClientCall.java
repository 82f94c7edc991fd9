package org.restlet.engine.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.proxy.HttpProxyHandler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Uniform;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Header;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.header.HeaderUtils;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.ConnectorService;
import org.restlet.util.Series;

/**
 * Client-side call of the Netty HTTP connector. The request is sent once the
 * helper has acquired a channel for the exchange, blocking until the response
 * head has been received. The response body is streamed back through a
 * {@link ChannelInputStream}.
 *
 * <p>
 * The HTTP/2 and HTTP/3 stream modes use the same call; for HTTP/2 a non-empty
 * request body is written on a virtual thread.
 * </p>
 */
class NettyClientCall {

    /**
     * Name of the call attribute signalling that the request entity is written
     * asynchronously by the call itself (HTTP/2).
     */
    static final String ASYNC_REQUEST_BODY_ATTRIBUTE = "org.restlet.engine.netty.asyncRequestBody";

    /** The parent Netty client helper. */
    private final NettyClientHelper helper;

    /** The request method. */
    private final String method;

    /** The target path (request line). */
    private final String target;

    /** The target host, used for the channel affinity. */
    private final String targetHost;

    /**
     * The target port declared by the resource reference, or the default port
     * of the scheme.
     */
    private final int targetPort;

    /** Indicates if the TLS layer must be applied on the channel. */
    private final boolean secure;

    /** The route of the call, or null for a call out of a route. */
    private final NettyClientTransport.Route route;

    /**
     * The Proxy-Authorization value moved out of the request headers for the
     * tunnel.
     */
    private volatile String tunnelProxyAuthorization;

    /**
     * Identity value linking the proxy authentication metadata to a tunnel
     * connection.
     */
    private volatile String tunnelProxyIdentity;

    /** The modifiable headers of the request. */
    private final Series<Header> requestHeaders = new Series<>(Header.class);

    /** Lower cased names of the headers given as raw wire values. */
    private final Set<String> rawHeaderNames = new HashSet<>();

    /** The modifiable headers of the response. */
    private final Series<Header> responseHeaders = new Series<>(Header.class);

    /** The lock protecting all the mutable state of the call. */
    private final ReentrantLock lock = new ReentrantLock();

    /** Condition signalled with the lock when the response head is received. */
    private final Condition headReceived = this.lock.newCondition();

    /**
     * Condition signalled with the lock when the request body has been written.
     */
    private final Condition requestSentCondition = this.lock.newCondition();

    /**
     * Serializes the calls of the {@code onResponse} callback.
     */
    private final ReentrantLock responseCallbackLock = new ReentrantLock();

    /** The stream mode, HTTP/1.1 by default. */
    private volatile StreamKind kind = StreamKind.HTTP1;

    /** The channel of the call once acquired. */
    private volatile Channel channel;

    /** The streaming body of the response, once received. */
    private volatile ChannelInputStream body;

    /** The response being updated. */
    private volatile Response response;

    /** The request of the call, for the notification of the disconnect. */
    private volatile Request currentRequest;

    /** The trailers to send with the body of the request. */
    private volatile Series<Header> requestTrailers = new Series<Header>(Header.class);

    /** The status code of the response. */
    private volatile int statusCode;

    /** The reason phrase of the response. */
    private volatile String reasonPhrase;

    /** The version of the response protocol (<major>.<minor>). */
    private volatile String responseVersion;

    /** Indicates if the response head has been received. */
    private boolean head;

    /** The failure prior to the response head, to unblock awaitHead(). */
    private Throwable failure;

    /** The failure during the writing of the request body, if any. */
    private Throwable requestFailure;

    /**
     * Completed once the response head is available when the body of the
     * request is written asynchronously (HTTP/2): tells if the entity is to be
     * released (false when it is kept for a redirection).
     */
    private volatile CompletableFuture<Boolean> releaseRequestEntity;

    /**
     * Indicates that the entity must be released by the asynchronous writing of
     * the request body, regardless of its release policy.
     */
    private final AtomicBoolean forceEntityRelease = new AtomicBoolean();

    /**
     * Indicates that the call has been aborted by the client, possibly before
     * any channel has been acquired.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    /** Indicates if the onResponse callback has already been dispatched. */
    private boolean responseCallbackDispatched;

    /**
     * Indicates if the onResponse callback has already been called with the
     * {@link Status#CONNECTOR_ERROR_COMMUNICATION} status.
     */
    private boolean responseFailureCallbackDispatched;

    /** The failure of the receiving side after the response head. */
    private Throwable responseFailure;

    /** Indicates if the request body has been fully written. */
    private boolean requestSent;

    /** Indicates if no new incoming data is expected on the channel. */
    private boolean responseComplete;

    /** Indicates if the response body has ended. */
    private boolean bodyEnded;

    /** Indicates if the connection can handle other requests. */
    private boolean reusable = true;

    /** Indicates that the channel has already been released. */
    private boolean released;

    /**
     * Empty entity of a stream mode response, released only at the end of the
     * response.
     */
    private Representation pendingEmptyEntity;

    /**
     * Constructor for a call out of a route, on a direct destination.
     *
     * @param helper
     *            The parent Netty client helper.
     * @param method
     *            The request method.
     * @param resourceRef
     *            The reference of the target resource.
     * @param target
     *            The target path (request line).
     * @param secure
     *            Indicates if the TLS layer must be applied on the channel.
     */
    NettyClientCall(NettyClientHelper helper, String method,
            Reference resourceRef, String target, boolean secure) {
        this(helper, method, resourceRef, target, secure, null);
    }

    /**
     * Constructor.
     *
     * @param helper
     *            The parent Netty client helper.
     * @param method
     *            The request method.
     * @param resourceRef
     *            The reference of the target resource.
     * @param target
     *            The target path (request line).
     * @param secure
     *            Indicates if the TLS layer must be applied on the channel.
     * @param route
     *            The route of the call.
     */
    NettyClientCall(NettyClientHelper helper, String method,
            Reference resourceRef, String target, boolean secure,
            NettyClientTransport.Route route) {
        this.helper = helper;
        this.method = method;
        this.target = target;
        this.targetHost = resourceRef.getHostDomain();
        int port = resourceRef.getHostPort();
        int defaultPort = secure ? 443 : 80;
        // A reference without an explicit port (-1) takes 443 for TLS and 80 otherwise.
        this.targetPort = (port == -1) ? defaultPort : port;
        this.secure = secure;
        this.route = route;
    }

    /**
     * Sets the stream mode.
     *
     * @param kind
     *            The stream mode.
     */
    void setStreamKind(StreamKind kind) {
        this.kind = kind;
    }

    /**
     * Returns the target host, used for the channel affinity.
     *
     * @return The target host, used for the channel affinity.
     */
    String getTargetHost() {
        return this.targetHost;
    }

    /**
     * Returns the target port.
     *
     * @return The target port.
     */
    int getTargetPort() {
        return this.targetPort;
    }

    /**
     * Indicates if the TLS layer must be applied on the channel.
     *
     * @return True if the TLS layer must be applied on the channel.
     */
    boolean isConfidential() {
        return this.secure;
    }

    /**
     * Returns the route of the call, or null for a call out of a route.
     *
     * @return The route of the call, or null for a call out of a route.
     */
    NettyClientTransport.Route getRoute() {
        return this.route;
    }

    /**
     * Returns the tunnel proxy credentials moved out of the persistent headers.
     *
     * @return The tunnel proxy credentials moved out of the persistent headers.
     */
    String getTunnelProxyAuthorization() {
        return this.tunnelProxyAuthorization;
    }

    /**
     * Returns the tunnel proxy credentials identity.
     *
     * @return The tunnel proxy credentials identity.
     */
    String getTunnelProxyIdentity() {
        return this.tunnelProxyIdentity;
    }

    /**
     * Returns true if this call is going to be handled over a tunnel, that is
     * an HTTPS call through a configured HTTP proxy.
     *
     * @return True if the call is tunneled.
     */
    private boolean isTunneled() {
        // Only calls out of a route use the proxy configuration; a routed call is never tunneled
        // nor forwarded.
        return this.route == null && this.secure
                && this.helper.getProxy(true, this.targetHost) != null;
    }

    /**
     * Returns true if this call is going to be handled over a forward proxy,
     * that is a clear HTTP call through a configured HTTP proxy.
     *
     * @return True if the call is forwarded.
     */
    private boolean isForwardProxied() {
        return this.route == null && !this.secure
                && this.helper.getProxy(false, this.targetHost) != null;
    }

    /**
     * Names of the headers managed by Netty, which cannot be overridden by
     * given values.
     */
    private static final Set<String> FRAMING_HEADERS = Set.of("content-length",
            "transfer-encoding", "connection", "keep-alive", "proxy-connection",
            "upgrade", "te", "trailer");

    /**
     * Adds the headers given as raw wire values: the given values are emitted
     * as-is and prevail over the default headers. Values of Netty managed
     * headers are ignored.
     *
     * @param request
     *            The request being processed.
     */
    private void addRawHeaders(Request request) {
        Object rawHeaders = request.getAttributes()
                .get("org.restlet.http.rawRequestHeaders");
        if (!(rawHeaders instanceof Series<?> rawSeries)) {
            return;
        }
        for (Object item : rawSeries) {
            if (!(item instanceof Header header)) {
                continue;
            }
            String name = header.getName().toLowerCase(Locale.ROOT);
            // Names are lower-cased first, to match the lower-case entries of the framing set.
            if (FRAMING_HEADERS.contains(name)) {
                continue;
            }
            // The first raw value of a name removes the default values, and later ones of the same
            // name are added next to it. Two raw Accept headers replace the default Accept and are
            // both sent.
            if (this.rawHeaderNames.add(name)) {
                this.requestHeaders.removeAll(header.getName(), true);
            }
            this.requestHeaders.add(header.getName(), header.getValue());
        }
    }

    /**
     * Moves tunnel proxy credentials out of the persistent request headers.
     *
     * @param request
     *            The request being processed.
     */
    private void moveTunnelProxyAuthorization(Request request) {
        String authorization = this.requestHeaders
                .getFirstValue("Proxy-Authorization", true);
        if (authorization == null) {
            return;
        }
        this.requestHeaders.removeAll("Proxy-Authorization", true);
        this.tunnelProxyAuthorization = authorization;
        // The identity is a digest, so the credentials can be matched to a tunnel connection
        // without comparing the raw values.
        this.tunnelProxyIdentity = fingerprint(authorization,
                request.getProxyChallengeResponse());
    }

    /**
     * Returns the hexadecimal SHA-256 encoding of the given credentials.
     *
     * @param authorization
     *            The raw header value.
     * @param credentials
     *            The challenge response decoded from it, or null.
     * @return The hexadecimal SHA-256 encoding of the credentials.
     */
    static String fingerprint(String authorization,
            ChallengeResponse credentials) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
        // With decoded credentials, each field is hashed separately and in a fixed order: scheme,
        // raw value, identifier, secret, realm. Otherwise the raw header value alone is hashed.
        if (credentials == null) {
            update(digest, authorization);
        } else {
            update(digest, credentials.getScheme().getName());
            update(digest, credentials.getRawValue());
            update(digest, credentials.getIdentifier());
            update(digest, credentials.getSecret());
            update(digest, credentials.getRealm());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Updates technical credentials digest with an optional value.
     *
     * @param digest
     *            The digest being updated.
     * @param value
     *            The value to encode.
     */
    private static void update(MessageDigest digest, String value) {
        update(digest, value == null ? null : value.toCharArray());
    }

    /**
     * Updates technical credentials digest with an optional character sequence.
     *
     * @param digest
     *            The digest being updated.
     * @param value
     *            The value to encode.
     */
    private static void update(MessageDigest digest, char[] value) {
        if (value == null) {
            // A null value feeds the single tag byte 0 while a present value starts with tag byte
            // 1, so a missing field never hashes like a present one.
            digest.update((byte) 0);
            return;
        }
        digest.update((byte) 1);
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(value));
        // The 4-byte big-endian length prefix keeps field boundaries apart, so the pairs "ab","c"
        // and "a","bc" give different digests. For "ab" the bytes fed are 01, 00 00 00 02, then
        // 'a' and 'b'.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.remaining()).flip());
        digest.update(bytes);
    }

    /**
     * Handles a call, writing the request and reading the response.
     *
     * @param request
     *            The request to send.
     * @param response
     *            The response to update.
     */
    void handle(Request request, Response response) {
        this.response = response;
        this.currentRequest = request;
        request.setAbortAction(this::cancel);
        this.requestTrailers = request.getTrailers();
        HeaderUtils.addGeneralHeaders(request, this.requestHeaders);
        if (request.getEntity() != null) {
            HeaderUtils.addEntityHeaders(request.getEntity(),
                    this.requestHeaders);
        }
        HeaderUtils.addRequestHeaders(request, this.requestHeaders);
        addRawHeaders(request);
        // A tunnel takes the proxy credentials out of the headers sent to the origin and keeps
        // them for the tunnel. A forward proxy keeps them in the request, and a direct call drops
        // them.
        if (isTunneled()) {
            moveTunnelProxyAuthorization(request);
        } else if (!isForwardProxied()) {
            this.requestHeaders.removeAll("Proxy-Authorization", true);
        }
        Status status = sendRequest(request);
        updateResponse(response, status);
        // If request is asynchronous then notify
        if (request.isAsynchronous()) {
            Uniform onSent = request.getOnSent();
            if (onSent != null) {
                onSent.handle(request, response);
            }
            dispatchInitialResponseCallback(request, response);
        }
    }

    /**
     * Dispatches the onResponse callback of an asynchronous request, with the
     * communication error status if the receiving side already failed.
     *
     * @param request
     *            The asynchronous request.
     * @param response
     *            The response being updated.
     */
    private void dispatchInitialResponseCallback(Request request,
            Response response) {
        Uniform callback = request.getOnResponse();
        if (callback == null) {
            return;
        }
        this.responseCallbackLock.lock();
        try {
            Throwable failureAfterHead = getResponseFailure();
            // A failure that happened after the head but before this first dispatch is carried by
            // it, and the failure dispatch is then skipped.
            if (failureAfterHead != null) {
                response.setStatus(Status.CONNECTOR_ERROR_COMMUNICATION,
                        failureAfterHead);
                this.responseFailureCallbackDispatched = true;
            }
            this.responseCallbackDispatched = true;
            invokeResponseCallback(callback, request, response);
        } finally {
            this.responseCallbackLock.unlock();
        }
    }

    /**
     * Dispatches the onResponse callback after a failure of the receiving side,
     * so that a user can respond to the failed exchange without polling. It is
     * re-dispatched on a virtual thread when called from within the callback.
     *
     * @param cause
     *            The failure cause.
     */
    private void dispatchResponseFailureCallback(Throwable cause) {
        Request request = this.currentRequest;
        Response currentResponse = this.response;
        if (request == null || currentResponse == null) {
            return;
        }
        Uniform callback = request.getOnResponse();
        if (callback == null) {
            return;
        }
        // The callback lock is reentrant, so calling here would nest the failure callback inside
        // the running one. A virtual thread runs it after the current callback returns.
        if (this.responseCallbackLock.isHeldByCurrentThread()) {
            // Dispatched from within a call of the callback (for example after
            // an abort), execute later, out of the current callback
            Thread.startVirtualThread(() -> dispatchResponseFailureCallback(cause));
            return;
        }
        this.responseCallbackLock.lock();
        try {
            // Before the first dispatch, the initial dispatch reports the failure itself. After a
            // failure dispatch, nothing more is sent, so the callback sees the failure once.
            if (!this.responseCallbackDispatched
                    || this.responseFailureCallbackDispatched) {
                return;
            }
            this.responseFailureCallbackDispatched = true;
            currentResponse.setStatus(Status.CONNECTOR_ERROR_COMMUNICATION,
                    cause);
            invokeResponseCallback(callback, request, currentResponse);
        } finally {
            this.responseCallbackLock.unlock();
        }
    }

    /**
     * Calls a {@code Uniform#handle(Request, Response)}, isolating any
     * delegated code failure from the Netty one.
     *
     * @param callback
     *            The callback to call.
     * @param request
     *            The request of the callback.
     * @param response
     *            The response of the callback.
     */
    private void invokeResponseCallback(Uniform callback, Request request,
            Response response) {
        try {
            callback.handle(request, response);
        } catch (RuntimeException e) {
            this.helper.getLogger().log(Level.WARNING,
                    "Unexpected error or exception inside the user call back", e);
        }
    }

    /**
     * Snapshot of the failure of the receiving side.
     *
     * @return The failure of the receiving side, null if none.
     */
    private Throwable getResponseFailure() {
        this.lock.lock();
        try {
            return this.responseFailure;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Sends the request and waits for the response head.
     *
     * @param request
     *            The request to send.
     * @return The status resulting of the request sending.
     */
    private Status sendRequest(Request request) {
        Representation entity = request.isEntityAvailable()
                ? request.getEntity()
                : null;
        ConnectorService connectorService = ConnectorHelper.getConnectorService();
        if (connectorService != null) {
            connectorService.beforeSend(entity);
        }

        boolean backgroundWriterStarted = false;
        try {
            // A call cancelled before acquiring a channel fails without taking one.
            if (this.cancelled.get()) {
                throw new IOException("Request cancelled by client");
            }
            attachChannel(this.helper.acquire(this));
            backgroundWriterStarted = sendRequestBody(request, entity,
                    connectorService);
            awaitHead();
            Status status = new Status(this.statusCode, this.reasonPhrase);
            finishRequestBody(request, status, backgroundWriterStarted);
            return status;

        } catch (HttpProxyHandler.HttpProxyConnectException e) {
            return handleProxyConnectFailure(e);
        } catch (ConnectException e) {
            return handleConnectFailure(e);
        } catch (IOException e) {
            return handleCommunicationFailure(e);
        } catch (RuntimeException e) {
            return handleInternalFailure(e);
        } finally {
            // When the background writer has started, it releases the entity and calls afterSend
            // itself. Doing it here as well would release the entity while it is still being
            // written.
            if (!backgroundWriterStarted) {
                releaseRequestEntityAfterSend(request, entity, connectorService);
            }
        }
    }

    /**
     * Attaches the channel acquired for this call.
     *
     * @param acquiredChannel
     *            The channel acquired for this call.
     * @throws IOException
     *             If the request was already cancelled.
     */
    private void attachChannel(Channel acquiredChannel) throws IOException {
        boolean alreadyReleased;
        this.lock.lock();
        try {
            this.channel = acquiredChannel;
            alreadyReleased = this.released;
        } finally {
            this.lock.unlock();
        }
        // A cancel that ran before the channel was acquired has already set released while the
        // channel was still null, so nothing was handed back then. The channel is returned here as
        // not reusable, and the call fails.
        if (alreadyReleased) {
            this.helper.release(acquiredChannel, false);
            throw new IOException("Request cancelled by client");
        }
    }

    /**
     * Sends the request, with its body written on a virtual thread for an
     * HTTP/2 request with a non-empty entity.
     *
     * @param request
     *            The sent request.
     * @param entity
     *            The body of the request.
     * @param connectorService
     *            The connector service lifecycle hooks.
     * @return True if the body is sent in background.
     * @throws IOException
     *             If the body cannot be sent.
     */
    private boolean sendRequestBody(Request request, Representation entity,
            ConnectorService connectorService) throws IOException {
        if (this.kind == StreamKind.HTTP2 && entity != null
                && entity.getSize() != 0) {
            // Also taken for an unknown size (-1). Only an entity declared empty is written on the
            // calling thread.
            CompletableFuture<Boolean> releaseEntity = new CompletableFuture<>();
            this.releaseRequestEntity = releaseEntity;
            request.getAttributes().put(ASYNC_REQUEST_BODY_ATTRIBUTE, Boolean.TRUE);
            Thread.startVirtualThread(() -> {
                try {
                    writeRequest(entity);
                } catch (IOException | RuntimeException e) {
                    onFailure(e);
                } finally {
                    // This waits until the response head is in or a failure completes the future.
                    // The entity stays alive while it may still be resent for a redirection,
                    // unless a failure or cancel forced its release.
                    if (releaseEntity.join() || this.forceEntityRelease.get()) {
                        entity.release();
                    }
                    if (connectorService != null) {
                        connectorService.afterSend(entity);
                    }
                }
            });
            return true;
        }
        writeRequest(entity);
        return false;
    }

    /**
     * Sets the policy to apply on the request entity once the response has
     * been received, and waits for the end of the writing of the request body
     * when it is to be kept for a redirection.
     *
     * @param request
     *            The sent request.
     * @param status
     *            The status of the exchange.
     * @param backgroundWriterStarted
     *            True if the body is sent in background.
     * @throws IOException
     *             If the body cannot be sent.
     */
    private void finishRequestBody(Request request, Status status,
            boolean backgroundWriterStarted) throws IOException {
        if (!backgroundWriterStarted) {
            return;
        }
        boolean followRedirect = this.helper.isFollowRedirects()
                && !request.isAsynchronous() && status.isRedirection();
        this.releaseRequestEntity.complete(!followRedirect);
        // A followed redirection sends the same entity again, so its first writing must be
        // complete first.
        if (followRedirect) {
            awaitRequestSent();
        }
    }

    /**
     * Handles a failure to connect to the remote HTTP server.
     *
     * @param cause
     *            The connection failure.
     * @return The status to push.
     */
    private Status handleConnectFailure(ConnectException cause) {
        this.currentRequest.notifyDisconnect(cause);
        completeEntityRelease();
        this.helper.logFailure(
                "Unable to connect to the remote HTTP server", cause);
        abort();
        return new Status(Status.CONNECTOR_ERROR_CONNECTION, cause);
    }

    /**
     * Handles a refused tunnel through a configured HTTP proxy.
     *
     * @param cause
     *            The tunnel failure.
     * @return The status to push.
     */
    private Status handleProxyConnectFailure(
            HttpProxyHandler.HttpProxyConnectException cause) {
        HttpHeaders headers = cause.headers();
        if (headers != null && headers.contains(HttpHeaderNames.PROXY_AUTHENTICATE)) {
            completeEntityRelease();
            this.helper.logFailure(
                    "The HTTP proxy requires authentication to open a tunnel",
                    cause);
            abort();
            // The challenges are copied to the response headers so that the caller can retry with
            // proxy credentials. The request is not notified of a disconnect in this case.
            for (String challenge : headers.getAll(HttpHeaderNames.PROXY_AUTHENTICATE)) {
                this.responseHeaders.add("Proxy-Authenticate", challenge);
            }
            return Status.CLIENT_ERROR_PROXY_AUTHENTIFICATION_REQUIRED;
        }
        return handleConnectFailure(cause);
    }

    /**
     * Handles a communication failure.
     *
     * @param cause
     *            The communication failure.
     * @return The status to push.
     */
    private Status handleCommunicationFailure(IOException cause) {
        this.currentRequest.notifyDisconnect(cause);
        completeEntityRelease();
        this.helper.logFailure(
                "An error occurred during the communication with the remote HTTP server",
                cause);
        abort();
        return new Status(Status.CONNECTOR_ERROR_COMMUNICATION, cause);
    }

    /**
     * Handles an unexpected failure.
     *
     * @param cause
     *            The unexpected failure.
     * @return The status to push.
     */
    private Status handleInternalFailure(RuntimeException cause) {
        this.currentRequest.notifyDisconnect(cause);
        completeEntityRelease();
        this.helper.logFailure("An unexpected error occurred while sending the request", cause);
        abort();
        return new Status(Status.CONNECTOR_ERROR_INTERNAL, cause);
    }

    /**
     * Applies the release policy of the request entity after the request has
     * been sent on the calling thread.
     *
     * @param request
     *            The sent request.
     * @param entity
     *            The body of the request.
     * @param connectorService
     *            The connector service lifecycle hooks.
     */
    private void releaseRequestEntityAfterSend(Request request,
            Representation entity, ConnectorService connectorService) {
        if (entity != null) {
            if (entity.isTransient() || !this.helper.isFollowRedirects()
                    || request.isAsynchronous()) {
                entity.release();
            }
        }
        if (connectorService != null) {
            connectorService.afterSend(entity);
        }
    }

    /**
     * Completes the release of the entity, when an asynchronous writing of the
     * request body is in progress.
     */
    private void completeEntityRelease() {
        this.forceEntityRelease.set(true);
        CompletableFuture<Boolean> releaseEntity = this.releaseRequestEntity;
        if (releaseEntity != null) {
            releaseEntity.complete(true);
        }
    }

    /**
     * Waits with the lock for the end of the writing of the request body.
     *
     * @throws IOException
     *             If the request body cannot be written, or on timeout.
     */
    private void awaitRequestSent() throws IOException {
        long timeout = this.helper.getIdleTimeout();
        this.lock.lock();
        try {
            // An idle timeout of 0 or less waits without limit. For 30000 ms, the budget is
            // 30,000,000,000 ns, shrunk by each awaitNanos so that spurious wake-ups do not extend
            // it.
            long remaining = (timeout > 0) ? TimeUnit.MILLISECONDS.toNanos(timeout)
                    : Long.MAX_VALUE;
            while (!this.requestSent && this.requestFailure == null) {
                if (timeout > 0) {
                    if (remaining <= 0) {
                        throw new InterruptedIOException(
                                "Timed out waiting for the request body");
                    }
                    remaining = this.requestSentCondition.awaitNanos(remaining);
                } else {
                    this.requestSentCondition.await();
                }
            }
            if (this.requestFailure != null) {
                throw (this.requestFailure instanceof IOException ioe)
                        ? ioe
                        : new IOException("Unable to write the request body",
                                this.requestFailure);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before it is turned into an I/O failure.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(
                    "Interrupted while waiting for the request body");
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Updates the response thanks to the metadata received.
     *
     * @param response
     *            The response to update.
     * @param status
     *            The status of the response.
     */
    private void updateResponse(Response response, Status status) {
        response.setStatus(status);
        response.getServerInfo().setAddress(this.targetHost);
        response.getServerInfo().setPort(this.targetPort);
        if (this.responseVersion != null) {
            response.setProtocol(Protocol.valueOf(
                    this.secure ? "https" : "http", this.responseVersion));
        }
        response.getAttributes().put("org.restlet.http.headers",
                this.responseHeaders);

        try {
            HeaderUtils.copyResponseTransportHeaders(this.responseHeaders,
                    response);
        } catch (RuntimeException e) {
            this.helper.getLogger().log(Level.FINE,
                    "Unable to process the headers of the HTTP response.", e);
            response.setStatus(Status.CONNECTOR_ERROR_INTERNAL, e);
        }

        Representation entity = getResponseEntity(response
                .getStatus());
        response.setEntity(entity);
        if (entity != null && (entity.isEmpty() || !hasBody(response.getStatus()))) {
            // Releasing the entity closes the body stream, and a close before the end marks the
            // exchange complete and the connection not reusable. In a stream mode the trailers may
            // still come, so the release waits for onResponseComplete.
            if (this.kind.isStream() && hasBody(response.getStatus())
                    && deferEmptyEntityRelease(entity)) {
                return;
            }
            entity.release();
            // A 205 or informational response never keeps an entity, even one carrying entity
            // headers.
            if (Status.SUCCESS_RESET_CONTENT.equals(response.getStatus())
                    || response.getStatus().isInformational()) {
                response.setEntity(null);
            }
        }
    }

    /**
     * Defers the release of an empty entity to the end of the response, when
     * the stream mode may still receive content.
     *
     * @param entity
     *            The entity to release.
     * @return True if the release is deferred, false if it must be done
     *         immediately.
     */
    private boolean deferEmptyEntityRelease(Representation entity) {
        this.lock.lock();
        try {
            // Once the response is complete, closing the body no longer affects reuse, so the
            // entity is released at once.
            if (this.responseComplete) {
                return false;
            }
            this.pendingEmptyEntity = entity;
            return true;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Indicates if a status is associated with a response body.
     *
     * @param status
     *            The status received.
     * @return True if a status is associated with a response body.
     */
    private boolean hasBody(Status status) {
        // HEAD answers and 1xx, 204, 205 and 304 statuses never carry a body.
        return !Method.HEAD.getName().equals(this.method)
                && !status.isInformational()
                && !Status.REDIRECTION_NOT_MODIFIED.equals(status)
                && !Status.SUCCESS_NO_CONTENT.equals(status)
                && !Status.SUCCESS_RESET_CONTENT.equals(status);
    }

    /**
     * Returns the response entity according to a status.
     *
     * @param status
     *            The status received.
     * @return Null or the response entity according to a status.
     */
    private Representation getResponseEntity(Status status) {
        Representation result = null;

        // Retrieve the size of the entity if available
        long size;
        String transferEncoding = this.responseHeaders
                .getFirstValue("Transfer-Encoding", true);
        if (transferEncoding == null
                || "identity".equalsIgnoreCase(transferEncoding)) {
            // The size comes from Content-Length only with identity or no transfer coding;
            // otherwise it is unknown (-1).
            size = HeaderUtils.getContentLength(this.responseHeaders);
        } else {
            size = -1;
        }

        // Add the entity if there is data
        if (hasBody(status)) {
            InputStream stream = getResponseEntityStream();

            Request request = this.currentRequest;
            boolean streamed = (request != null)
                    && Boolean.TRUE.equals(request.getAttributes()
                            .get("org.restlet.http.streamedResponse"));
            // The read-ahead in nonEmpty may block until the first octet arrives. Stream modes,
            // and streamed responses with a size other than 0, skip it so the entity is returned
            // at once. A streamed response announcing size 0 is still checked.
            boolean autoCheck = !this.kind.isStream()
                    && !(streamed && size != 0);
            if (autoCheck) {
                stream = nonEmpty(stream, size == 0);
            }
            if (stream != null) {
                result = new InputRepresentation(stream, null);
                result.setSize(size);
            }
        }

        // Entity headers apply even when no stream was created, so a bodiless response may still
        // get an entity holding only metadata.
        return HeaderUtils.extractEntityHeaders(this.responseHeaders, result);
    }

    /**
     * Checks if the stream contains at least one octet, reading ahead one
     * octet when none is available yet.
     *
     * @param stream
     *            The stream to check.
     * @param emptyAnnounced
     *            True if the response declared an empty body.
     * @return The stream given or null if it is empty.
     */
    private static InputStream nonEmpty(InputStream stream,
            boolean emptyAnnounced) {
        if (stream == null) {
            return null;
        }
        try {
            // If data is already buffered, the stream is returned without a blocking read.
            if (stream.available() > 0) {
                return stream;
            }
            PushbackInputStream result = new PushbackInputStream(stream);
            int next = result.read();
            if (next < 0) {
                return null;
            }
            // The octet read ahead is pushed back so the caller still reads the full body.
            result.unread(next);
            return result;
        } catch (IOException e) {
            // Assume the stream contains data when an empty body isn't
            // announced
            return emptyAnnounced ? null : stream;
        }
    }

    /**
     * Returns the input stream for the response entity.
     *
     * @return The input stream for the response entity.
     */
    private InputStream getResponseEntityStream() {
        ChannelInputStream stream = this.body;
        if (stream != null) {
            // Closing the wrapper reports the end of reading to the call, so the channel can be
            // handed back.
            return new FilterInputStream(stream) {
                @Override
                public void close() throws IOException {
                    super.close();
                    onBodyClosed();
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Writes the request and its entity.
     *
     * @param entity
     *            The body of the request.
     * @throws IOException
     *             If the body cannot be sent.
     */
    private void writeRequest(Representation entity) throws IOException {
        Channel ch = this.channel;
        HttpRequest nettyRequest = newRequestHead();
        boolean hasBody = setBodyHeaders(nettyRequest, entity);
        // HTTP/1.1 trailers need chunked framing, so any Content-Length is dropped and the trailer
        // names are announced. Stream modes carry trailers in their own frames.
        if (!this.requestTrailers.isEmpty() && !this.kind.isStream()) {
            HttpUtil.setTransferEncodingChunked(nettyRequest, true);
            nettyRequest.headers().remove(HttpHeaderNames.CONTENT_LENGTH);
            NettyServerCall.setTrailerNames(nettyRequest.headers(),
                    this.requestTrailers);
        }

        long timeout = this.helper.getIdleTimeout();
        Writability.await(ch, timeout);
        check(ch.writeAndFlush(nettyRequest));
        // Asks for a read right after the head, so a response arriving before the end of the body
        // is still received.
        ch.read();

        if (hasBody) {
            ChannelOutputStream out = new ChannelOutputStream(ch,
                    DefaultHttpContent::new,
                    this.helper.getRequestBufferSize(), timeout);
            // The body goes out as HTTP content chunks of the request buffer size, each write
            // waiting for writability within the idle timeout.
            entity.write(out);
            out.close();
        }

        // Waits for writability again, since the body writes may have filled the outbound buffer.
        Writability.await(ch, timeout);
        Object lastContent = LastHttpContent.EMPTY_LAST_CONTENT;
        if (!this.requestTrailers.isEmpty()) {
            DefaultLastHttpContent withTrailers = new DefaultLastHttpContent(
                    Unpooled.EMPTY_BUFFER);
            for (Header trailer : this.requestTrailers) {
                String name = this.kind.isStream()
                        ? trailer.getName().toLowerCase(Locale.ROOT)
                        : trailer.getName();
                withTrailers.trailingHeaders().add(name, trailer.getValue());
            }
            lastContent = withTrailers;
        }
        ChannelFuture sent = ch.writeAndFlush(lastContent);
        // A peer may answer and finish before the request is fully written. The write failure is
        // then only logged, not thrown.
        if (sent.isDone() && !sent.isSuccess() && isResponseComplete()) {
            this.helper.getLogger()
                    .fine(() -> "The response came before the end of the request on "
                            + ch);
        } else {
            check(sent);
        }
        this.helper.getLogger().fine(
                () -> "Sent the request " + this.method + " " + this.target + " on " + ch);

        this.lock.lock();
        try {
            this.requestSent = true;
            this.requestSentCondition.signalAll();
        } finally {
            this.lock.unlock();
        }
        // The response may already be complete, in which case the channel is handed back here.
        maybeRelease();
    }

    /**
     * Creates the head of the request from the request headers.
     *
     * @return The head of the request.
     */
    private HttpRequest newRequestHead() {
        HttpRequest result = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                HttpMethod.valueOf(this.method), this.target);

        HttpHeaders headers = result.headers();
        for (Header header : this.requestHeaders) {
            String name = header.getName();
            // Framing is set by setBodyHeaders from the entity, so given values are dropped.
            if (!"Content-Length".equalsIgnoreCase(name)
                    && !"Transfer-Encoding".equalsIgnoreCase(name)) {
                // HTTP/2 and HTTP/3 require lower-case header names.
                if (this.kind.isStream()) {
                    name = name.toLowerCase(Locale.ROOT);
                }
                headers.add(name, header.getValue());
            }
        }
        String userAgent = this.helper.getUserAgentField();
        // A raw User-Agent prevails over the configured one.
        if (userAgent != null && !this.rawHeaderNames.contains("user-agent")) {
            headers.set(HttpHeaderNames.USER_AGENT, userAgent);
        }

        if (this.kind.isStream()) {
            // Connection-specific headers are not allowed in the stream modes. The scheme is
            // passed as an extension header for the conversion to stream frames.
            headers.remove(HttpHeaderNames.CONNECTION);
            headers.remove("Keep-Alive");
            headers.set("te", "trailers");
            headers.set(this.kind == StreamKind.HTTP3 ? "x-http3-scheme" : "x-http2-scheme",
                    this.secure ? "https" : "http");
        } else if (!headers.contains(HttpHeaderNames.CONNECTION)) {
            headers.set(HttpHeaderNames.CONNECTION,
                    HttpHeaderValues.KEEP_ALIVE);
        }
        return result;
    }

    /**
     * Sets the body framing headers on the head of a request.
     *
     * @param request
     *            The request being written.
     * @param entity
     *            The body of the request.
     * @return True if the entity must be sent.
     */
    private boolean setBodyHeaders(HttpRequest request, Representation entity) {
        if (entity == null) {
            // POST, PUT and PATCH without an entity send Content-Length: 0 rather than no framing.
            if (requiresContentLength(this.method)) {
                HttpUtil.setContentLength(request, 0);
            }
            return false;
        }
        if (entity.getSize() >= 0) {
            HttpUtil.setContentLength(request, entity.getSize());
            // A known size of 0 gets Content-Length: 0 but no body write.
            return entity.getSize() > 0;
        }
        // An unknown size (-1) is chunked in HTTP/1.1; stream modes frame the body themselves.
        if (!this.kind.isStream()) {
            HttpUtil.setTransferEncodingChunked(request, true);
        }
        return true;
    }

    /**
     * Indicates if a method key requires a present content length when no
     * entity is sent.
     *
     * @param method
     *            The method key.
     * @return True if a method key requires a present content length when no
     *         entity is sent.
     */
    private static boolean requiresContentLength(String method) {
        return "POST".equals(method)
                || "PUT".equals(method)
                || "PATCH".equals(method);
    }

    /**
     * Indicates if the response has been received and processed, which happens
     * for example when the remote peer answers before the end of the writing
     * of the request body.
     *
     * @return True if the response is complete.
     */
    private boolean isResponseComplete() {
        this.lock.lock();
        try {
            return this.responseComplete;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Turns a failed write of the request into an IOException.
     *
     * @param future
     *            The future of the write operation.
     * @throws IOException
     *             If the write operation failed.
     */
    private static void check(ChannelFuture future) throws IOException {
        // A write still pending is not awaited; only an already failed one raises.
        if (future.isDone() && !future.isSuccess()) {
            throw new IOException("Unable to write the request",
                    future.cause());
        }
    }

    /**
     * Waits with the lock for the end of the response head, or for a failure.
     *
     * @throws IOException
     *             If the response head cannot be received, or on timeout.
     */
    private void awaitHead() throws IOException {
        long timeout = this.helper.getIdleTimeout();
        this.lock.lock();
        try {
            // Same budget as awaitRequestSent: no limit when the timeout is 0 or less, otherwise
            // the remaining nanoseconds across wake-ups.
            long remaining = (timeout > 0) ? TimeUnit.MILLISECONDS.toNanos(timeout)
                    : Long.MAX_VALUE;
            while (!this.head && this.failure == null) {
                if (timeout > 0) {
                    if (remaining <= 0) {
                        throw new InterruptedIOException(
                                "Timed out waiting for the response");
                    }
                    remaining = this.headReceived.awaitNanos(remaining);
                } else {
                    this.headReceived.await();
                }
            }
            // The loop also exits on a failure. A head already received wins over a failure that
            // follows it.
            if (!this.head) {
                throw (this.failure instanceof IOException ioe)
                        ? ioe
                        : new IOException("Unable to receive the response",
                                this.failure);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(
                    "Interrupted while waiting for the response");
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Called when the response head is received.
     *
     * @param response
     *            The response head.
     */
    void onResponseHead(HttpResponse response) {
        this.helper.getLogger().fine(
                () -> "Received the response head " + response.status() + " on "
                        + this.channel);
        for (Map.Entry<String, String> entry : response.headers()) {
            // Pseudo headers are redundant with the HTTP objects
            String name = this.kind.isStream()
                    ? entry.getKey().toLowerCase(Locale.ROOT)
                    : entry.getKey();
            // The length 8 matches both prefixes, so these extension headers, which carry pseudo
            // header values, are not exposed.
            if (!name.regionMatches(true, 0, "x-http2-", 0, 8)
                    && !name.regionMatches(true, 0, "x-http3-", 0, 8)) {
                this.responseHeaders.add(name, entry.getValue());
            }
        }
        if (!HttpUtil.isKeepAlive(response)) {
            this.lock.lock();
            try {
                this.reusable = false;
            } finally {
                this.lock.unlock();
            }
        }
        this.statusCode = response.status().code();
        this.reasonPhrase = response.status().reasonPhrase();
        // Stream modes take the part of the mode version after the first slash. HTTP/1.x builds
        // "major.minor", for example "1.1".
        this.responseVersion = this.kind.isStream()
                ? this.kind.version().substring(this.kind.version().indexOf('/') + 1)
                : response.protocolVersion().majorVersion() + "."
                        + response.protocolVersion().minorVersion();
        this.body = new ChannelInputStream(this.channel, this.helper.getIdleTimeout());
        // With Content-Length 0 and no chunking, the body has already ended, so a later failure is
        // not reported as a body failure.
        boolean empty = HttpUtil.getContentLength(response, -1) == 0
                && !HttpUtil.isTransferEncodingChunked(response);
        this.lock.lock();
        try {
            this.head = true;
            this.bodyEnded = empty;
            this.headReceived.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Called when a chunk of the response body is received.
     *
     * @param content
     *            The chunk of the response body, handed to the body stream or
     *            released.
     * @return False when the channel must stop reading.
     */
    boolean onResponseContent(ByteBuf content) {
        ChannelInputStream stream = this.body;
        if (stream == null) {
            // Content without a body stream is released so the buffer does not leak, and reading
            // goes on.
            content.release();
            return true;
        }
        // A false result from the stream stops reading on the channel until the body is consumed.
        return stream.offer(content);
    }

    /**
     * Called when the end of the response is received.
     *
     * @param trailers
     *            The trailers of the response.
     */
    void onResponseComplete(HttpHeaders trailers) {
        this.helper.getLogger().fine(
                () -> "Received the end of the response on " + this.channel);
        Response currentResponse = this.response;
        if (currentResponse != null) {
            for (Map.Entry<String, String> trailer : trailers) {
                String name = this.kind.isStream()
                        ? trailer.getKey().toLowerCase(Locale.ROOT)
                        : trailer.getKey();
                currentResponse.getTrailers().add(name, trailer.getValue());
            }
        }
        Representation emptyEntity;
        this.lock.lock();
        try {
            this.responseComplete = true;
            this.bodyEnded = true;
            emptyEntity = this.pendingEmptyEntity;
            this.pendingEmptyEntity = null;
        } finally {
            this.lock.unlock();
        }
        // The request side may have finished first, and then this is the point where the channel
        // is handed back.
        maybeRelease();
        ChannelInputStream stream = this.body;
        if (stream != null) {
            stream.end();
        }
        // Released after responseComplete is set, so the close it triggers in onBodyClosed no
        // longer marks the connection as not reusable.
        if (emptyEntity != null) {
            emptyEntity.release();
        }
    }

    /**
     * Called when the channel of the call fails.
     *
     * @param cause
     *            The failure.
     */
    void onFailure(Throwable cause) {
        boolean notifyDisconnect;
        boolean notifyResponseFailure = false;
        boolean responseHeadReceived;
        this.lock.lock();
        try {
            // A failure before the end of the request body unblocks awaitRequestSent with that
            // cause.
            if (!this.requestSent) {
                this.requestFailure = cause;
                this.requestSentCondition.signalAll();
            }
            // A failure after both sides completed belongs to no exchange and is ignored.
            if (!this.responseComplete || !this.requestSent) {
                notifyDisconnect = !this.responseComplete;
                this.reusable = false;
                // Before the head, the failure unblocks awaitHead. After the head, it is reported
                // once to the body and the callback, and only while the body has not ended.
                if (!this.head) {
                    this.failure = cause;
                    this.headReceived.signalAll();
                } else if (this.responseFailure == null && !this.bodyEnded) {
                    this.responseFailure = cause;
                    notifyResponseFailure = true;
                }
            } else {
                return;
            }
            responseHeadReceived = this.head;
        } finally {
            this.lock.unlock();
        }
        this.helper.logFailure("The exchange failed on " + this.channel, cause);
        ChannelInputStream stream = this.body;
        Request request = this.currentRequest;
        if (request != null && notifyDisconnect) {
            request.notifyDisconnect(cause);
        }
        if (stream != null) {
            stream.fail(cause);
        }
        if (responseHeadReceived && notifyResponseFailure) {
            // Report the failure to the callback
            dispatchResponseFailureCallback(cause);
        }
        // This always runs for a failure that is not ignored, and it is a no-op if the channel was
        // already handed back.
        abort();
    }

    /**
     * Aborts the call by a client request.
     *
     * @return True if something has been cancelled.
     */
    private boolean cancel() {
        this.lock.lock();
        try {
            // The check and the flag change happen under the lock, so a cancel racing with the end
            // of the exchange, or with another cancel, acts at most once.
            if (this.released
                    || (this.responseComplete && this.requestSent)
                    || !this.cancelled.compareAndSet(false, true)) {
                return false;
            }
        } finally {
            this.lock.unlock();
        }
        // Forces the background writer to release the entity, even one kept for a redirection.
        completeEntityRelease();
        onFailure(new IOException("Request cancelled by client"));
        return true;
    }

    /**
     * Called when the client closes the body of the response.
     */
    private void onBodyClosed() {
        this.lock.lock();
        try {
            // Closing before the end leaves unread data on the channel, so the connection cannot
            // serve another request.
            if (!this.responseComplete) {
                this.reusable = false;
                this.responseComplete = true;
            }
        } finally {
            this.lock.unlock();
        }
        maybeRelease();
    }

    /**
     * Releases the channel when the exchange is over.
     */
    private void maybeRelease() {
        boolean reuse;
        this.lock.lock();
        try {
            // The channel goes back only once both the request and the response are done, and the
            // released flag makes it happen once.
            if (this.released || !this.requestSent || !this.responseComplete) {
                return;
            }
            this.released = true;
            reuse = this.reusable;
        } finally {
            this.lock.unlock();
        }
        Channel ch = this.channel;
        if (ch != null) {
            // After the hand-back, a late abort by the client must not touch a channel that may
            // serve another call.
            clearAbortAction();
            this.helper.release(ch, reuse);
        }
    }

    /**
     * Abandons the channel of the call, for an abnormal exchange.
     */
    private void abort() {
        Channel ch;
        this.lock.lock();
        try {
            // This is idempotent; the channel is null when the call is aborted before acquiring
            // one.
            if (this.released) {
                return;
            }
            this.released = true;
            this.reusable = false;
            ch = this.channel;
        } finally {
            this.lock.unlock();
        }
        clearAbortAction();
        if (ch != null) {
            this.helper.release(ch, false);
        }
    }

    /**
     * Removes the abort action of the request, once the channel of the call is
     * handed back.
     */
    private void clearAbortAction() {
        Request request = this.currentRequest;
        if (request != null) {
            request.setAbortAction(null);
        }
    }

}
