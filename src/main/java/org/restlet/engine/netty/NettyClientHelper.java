/*
 * Sends Restlet HTTP requests over Netty channels and pools the connections by origin, tunnel
 * proxy identity and route. handle follows redirects, handleOnce builds a call with create, and
 * the call gets a channel from acquire. acquire first tries a stream on a pooled HTTP/2
 * connection, then an idle HTTP/1 connection, then connect, which reserves a pool slot and a
 * per-origin permit before it bootstraps a new channel. initConnection and initProtocols build the
 * pipeline (idle timer, proxy handshake, TLS with ALPN, then HTTP/1 or HTTP/2 handlers) and
 * complete the READY promise that connect waits on. start must run before any acquire because it
 * creates the event-loop group and the channel group; stop closes the tracked channels and clears
 * the pools.
 */
package org.restlet.engine.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.http2.Http2StreamChannelBootstrap;
import io.netty.handler.codec.http2.Http2StreamFrameToHttpObjectCodec;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.ProxyConnectException;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.handler.proxy.Socks5ProxyHandler;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.resolver.NoopAddressResolverGroup;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.engine.connector.ClientHelper;
import org.restlet.engine.ssl.SslUtils;
import org.restlet.engine.util.ReferenceUtils;

/**
 * Client connector that uses Netty as its HTTP transport.
 *
 * <p>One event-loop group is shared. Connections are pooled per origin:
 * HTTP/1.1 connections are reused as keep-alive connections, while an
 * HTTP/2 connection is shared by multiplexed streams.</p>
 */
public abstract class NettyClientHelper extends ClientHelper {

    /** Selects the HTTP version accepted and offered by the client. */
    protected enum TransportMode {

        /** Use {@code HTTP/1.1} over TCP. */
        HTTP1_1,

        /** Use {@code HTTP/2}. */
        HTTP2,

        /** Use {@code HTTP/3} over QUIC. */
        HTTP3,

        /** Use TCP and let TLS ALPN choose {@code HTTP/2} or {@code HTTP/1.1}. */
        DYNAMIC
    }

    /** Marks a channel as ready, or failed if it closes before readiness. */
    private static final AttributeKey<Promise<String>> READY =
            AttributeKey.valueOf(NettyClientHelper.class, "ready");

    /** Default {@code no_proxy}/{@code nonProxyHosts} patterns. */
    private static final String DEFAULT_NON_PROXY_HOSTS = "localhost|127.*|[::1]|0.0.0.0|[::0]";

    /** Stores the origin pool on each channel. */
    private static final AttributeKey<OriginPool> POOL =
            AttributeKey.valueOf(NettyClientHelper.class, "pool");

    /** Marks an HTTP/2 connection with the number of reserved streams. */
    private static final AttributeKey<AtomicInteger> STREAMS =
            AttributeKey.valueOf(NettyClientHelper.class, "streams");

    /** Poll interval while waiting for a permit shared with other pools. */
    private static final long PERMIT_POLL_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    /** Shared event-loop group used by all client channels. */
    private volatile EventLoopGroup group;

    /** Every channel opened by this helper, so stop can close them all. */
    private volatile ChannelGroup connections;

    /** SSL context reused for every TLS channel. */
    private volatile SslContext sslContext;

    /** Shared HTTP/3 client, created on first HTTP/3 channel. */
    private volatile Http3Support.Client http3Client;

    /**
     * Connection state for one PoolKey: idle HTTP/1 channels, the current HTTP/2 channel, a
     * live-connection count, and a semaphore shared by every pool with the same origin string.
     */
    static final class OriginPool {

        /**
         * Identifies the map entry, so reserveConnection and releaseConnection can act only while
         * the map still holds this exact instance.
         */
        final PoolKey key;

        /** Prevents a route or proxy-scoped pool from lingering after use. */
        final boolean transientPool;

        /**
         * True for https; it selects the SSL context and makes an applicable HTTP proxy a CONNECT
         * tunnel rather than a forward proxy.
         */
        final boolean secure;

        /**
         * Target host, used for SNI, for the unresolved remote address and in error messages.
         */
        final String host;

        final int port;

        /**
         * Non-null for a custom transport; proxies are then ignored, and the route supplies the
         * channel factory and resolver.
         */
        final NettyClientTransport.Route route;

        /** Idle HTTP/1 connections, most-recently used first. */
        final Deque<Channel> idle = new ConcurrentLinkedDeque<>();

        /** Limits the open connections to the origin, shared by its pools. */
        final Semaphore permits;

        /** Live connections whose close listener decrements this value. */
        final AtomicInteger connections = new AtomicInteger();

        /** Prevents concurrent HTTP/2 negotiations to one origin. */
        final ReentrantLock connectLock = new ReentrantLock();

        /** Active HTTP/2 connection for the origin, or null. */
        volatile Channel http2;

        OriginPool(PoolKey key, boolean transientPool, boolean secure, String host, int port,
                   NettyClientTransport.Route route, Semaphore permits) {
            this.key = key;
            this.transientPool = transientPool;
            this.secure = secure;
            this.host = host;
            this.port = port;
            this.route = route;
            this.permits = permits;
        }

    }

    /** Active HTTP/3 connections by normalized authority. */
    private final Map<String, Channel> http3Connections =
            new ConcurrentHashMap<>();

    /**
     * Pools keyed by origin, tunnel proxy identity and route; a transient entry is removed when
     * its last connection closes.
     */
    private final Map<PoolKey, OriginPool> pools =
            new ConcurrentHashMap<>();

    private final Map<String, Semaphore> permits =
            new ConcurrentHashMap<>();

    protected NettyClientHelper(org.restlet.Client client) {
        super(client);
    }

    /**
     * Builds a call for a request, using the absolute request-target when it
     * goes through a forward proxy.
     */
    NettyClientCall create(Request request) {
        // The updated reference supplies the scheme, host and port used to pick the route, proxy
        // and pool.
        Reference ref = ReferenceUtils.update(request.getResourceRef(), request);
        String scheme = ref.getSchemeProtocol() == null ? null : ref.getScheme();
        // An unknown scheme leaves scheme null, which also fails this check.
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("Only HTTP or HTTPS resource URIs are allowed here");
        }
        boolean secure = "https".equalsIgnoreCase(scheme);
        // getHostPort returns -1 when the URI has no port, so the default is 80 for http and 443
        // for https.
        int port = ref.getHostPort();
        int defaultPort = secure ? 443 : 80;
        NettyClientTransport.Route route = getRoute(ref.getHostDomain(),
                port == -1 ? defaultPort : port);
        // Only plain http without a route, with a proxy that applies to the host, goes through a
        // forward proxy; https through a proxy is tunnelled, so its target stays in origin form.
        boolean forwardProxy = route == null && !secure
                && getProxy(false, ref.getHostDomain()) != null;
        String target = ReferenceUtils.format(request.getResourceRef(), forwardProxy, request);
        return new NettyClientCall(this, request.getMethod().toString(), ref, target, secure,
                route);
    }

    @Override
    public void handle(Request request, Response response) {
        // Only synchronous requests follow redirects here; asynchronous ones run a single
        // exchange.
        if (isFollowRedirects() && !request.isAsynchronous()) {
            Request current = request;
            int redirects = 0;
            try {
                Request next = current;
                while (next != null) {
                    current = next;
                    handleOnce(current, response);
                    // With the default limit of 8, redirects reaches 8 after the eighth follow-up,
                    // so at most 9 exchanges run before the last response is kept.
                    next = redirects < getMaxRedirects() ? nextRedirect(current, response) : null;
                    if (next != null) {
                        // The disconnect signal of each new hop is forwarded to the original
                        // request, so listeners on the original still see it.
                        next.getDisconnectSignal()
                                .thenAccept(request::notifyDisconnect);
                        // The redirect's body is released before the response is reset, or its
                        // resources would be left unreleased.
                        if (response.getEntity() != null) {
                            response.getEntity().release();
                        }
                        // Once this hop is over, aborting the original request aborts the next.
                        request.setAbortAction(next::abort);

                        // Clears the headers the redirect hop set, so they don't mix with the next
                        // hop's response.
                        resetResponse(response, next);

                        redirects++;
                    }
                }
            } finally {
                // The writer released the entity only when it flagged the request and the final
                // status isn't a redirect; in every other case the entity is released here,
                // including when the redirect limit ends the loop.
                boolean entityReleasedByWriter = Boolean.TRUE.equals(request
                        .getAttributes()
                        .remove(NettyClientCall.ASYNC_REQUEST_BODY_ATTRIBUTE))
                        && !response.getStatus().isRedirection();
                if (request.getEntity() != null && !entityReleasedByWriter) {
                    request.getEntity().release();
                }
            }
            // resetResponse pointed the response at the last hop; the caller gets its own request
            // back.
            response.setRequest(request);
        } else {
            // An asynchronous exchange runs on its own virtual thread, so handle returns at once.
            Runnable exchange = () -> {
                try {
                    handleOnce(request, response);
                } finally {
                    // Removed after each attempt, so a reused Request object doesn't carry the
                    // flag into the next exchange.
                    request.getAttributes()
                            .remove(NettyClientCall.ASYNC_REQUEST_BODY_ATTRIBUTE);
                }
            };
            if (request.isAsynchronous()) {
                Thread.startVirtualThread(exchange);
            } else {
                // A synchronous request with redirects turned off runs on the caller's thread.
                exchange.run();
            }
        }
    }

    /**
     * Runs one attempt of a request, reporting any per-call runtime failure
     * on the response rather than rethrowing it into the connector pipeline.
     */
    private void handleOnce(Request request, Response response) {
        try {
            // create rejects non-HTTP schemes with IllegalArgumentException, which is reported as
            // CONNECTOR_ERROR_INTERNAL by the catch below.
            create(request).handle(request, response);
        } catch (RuntimeException e) {
            getLogger().log(Level.INFO, "Error while handling an HTTP client call", e);
            response.setStatus(Status.CONNECTOR_ERROR_INTERNAL, e);
        }
    }

    /**
     * Returns null, ending the redirect loop, when the status isn't followed, when there is no
     * Location, or when the body can't be replayed.
     */
    private static Request nextRedirect(Request current, Response response) {
        Status status = response.getStatus();
        Reference location = response.getLocationRef();
        return isRedirect(status) && location != null
                ? newRedirectRequest(current, status, location) : null;
    }

    private static boolean isRedirect(Status status) {
        // Follows 301, 302, 303 and 307 by their constants and 308 by code; 300 and 304 are
        // returned as-is.
        return status.equals(Status.REDIRECTION_PERMANENT)
                || status.equals(Status.REDIRECTION_FOUND)
                || status.equals(Status.REDIRECTION_SEE_OTHER)
                || status.equals(Status.REDIRECTION_TEMPORARY)
                || status.getCode() == 308;
    }

    private static Request newRedirectRequest(Request current, Status status,
                                              Reference location) {
        Reference target = location.isRelative()
                ? new Reference(current.getResourceRef(), location).getTargetRef()
                : location;
        Request next = new Request(current);
        next.setResourceRef(target);

        // 307 and 308 keep the method and body, 303 always switches to GET, and POST on 301 or 302
        // switches to GET; HEAD stays HEAD but still loses its body.
        boolean keepMethod = status.getCode() == 307 || status.getCode() == 308;
        boolean toGet = status.equals(Status.REDIRECTION_SEE_OTHER)
                || (!keepMethod && Method.POST.equals(current.getMethod()));
        if (toGet) {
            if (!Method.HEAD.equals(current.getMethod())) {
                next.setMethod(Method.GET);
            }
            next.setEntity(null);
        } else if (current.getEntity() != null
                && (current.getEntity().isTransient() || !current.getEntity().isAvailable())) {
            // A body that is transient or no longer available can't be sent again, so the redirect
            // isn't followed.
            return null;
        }

        Reference from = current.getResourceRef();
        boolean sameOrigin = equalsIgnoreCase(from.getScheme(), target.getScheme())
                && equalsIgnoreCase(from.getHostDomain(), target.getHostDomain())
                && from.getHostPort() == target.getHostPort();
        if (!sameOrigin) {
            // Credentials aren't sent on to another origin.
            next.setChallengeResponse(null);
            next.setProxyChallengeResponse(null);
        }
        // A host reference copied from the previous hop would otherwise go with the new target.
        next.setHostRef((Reference) null);
        return next;
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls count as equal; a null and a non-null never do.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Clears the per-response collections and headers left by a redirect hop; the status isn't
     * touched here.
     */
    private static void resetResponse(Response response, Request next) {
        response.setRequest(next);
        response.setEntity(null);
        response.setLocationRef(null);
        response.setAuthenticationInfo(null);
        response.setRetryAfter(null);
        response.getChallengeRequests().clear();
        response.getProxyChallengeRequests().clear();
        response.getCookieSettings().clear();
        response.getAllowedMethods().clear();
        response.getDimensions().clear();
    }

    /**
     * Acquires a connection for the call.
     *
     * <p>HTTP/1.1 connections are pooled and reused. HTTP/2 connections are
     * pooled and streams are multiplexed on them. HTTP/3 connections are also
     * shared per origin authority and allow concurrent streams.</p>
     */
    Channel acquire(NettyClientCall call) throws IOException {
        // HTTP/3 is used only for https without a custom route, in HTTP3 mode, when neither an
        // HTTPS nor a SOCKS proxy applies; every other call uses TCP.
        if (call.isConfidential() && call.getRoute() == null
                && getTransportMode() == TransportMode.HTTP3
                && getProxy(true, call.getTargetHost()) == null
                && getSocksProxy(call.getTargetHost()) == null) {
            return acquireHttp3(call);
        }
        Channel channel;
        // connect returns null when the transient pool it was given was retired concurrently, or
        // when a connection came back idle while it waited. The loop retries with getPool.
        do {
            // getPool runs again on each try, so a transient pool removed in the meantime is
            // replaced by a fresh one.
            channel = acquire(getPool(call), call);
        } while (channel == null);
        return channel;
    }

    private Channel acquire(OriginPool pool, NettyClientCall call) throws IOException {
        // Order of preference: a stream on the pool's HTTP/2 connection, then the most recently
        // returned idle HTTP/1 connection, then a new connection.
        Channel channel = openPooledStream(pool.http2, call);
        if (channel != null) {
            return channel;
        }

        // Inactive idle channels are dropped from the deque and the loop goes on to the next one.
        while ((channel = pool.idle.pollFirst()) != null) {
            if (channel.isActive()) {
                Channel reused = channel;
                getLogger().fine(() -> "Reusing the idle connection " + reused);
                bindHttp1(channel, call);
                return channel;
            }
            Channel inactive = channel;
            getLogger().fine(() -> "Discarding the inactive idle connection " + inactive);
        }

        // In any mode but HTTP1_1 the connection may turn out to be HTTP/2, so only one thread
        // negotiates at a time; the second check after locking picks up a connection another
        // thread finished while this one waited.
        if (getTransportMode() != TransportMode.HTTP1_1) {
            pool.connectLock.lock();
            try {
                channel = openPooledStream(pool.http2, call);
                if (channel != null) {
                    return channel;
                }

                channel = connect(pool, call.getTunnelProxyAuthorization());
                // The multiplex handler is there only when HTTP/2 was set up; the counter starts
                // at 1 for the stream opened below, and an HTTP/1 result falls through to
                // bindHttp1 after the unlock.
                if (channel != null && channel.pipeline().get(Http2MultiplexHandler.class) != null) {
                    channel.attr(STREAMS).set(new AtomicInteger(1));
                    pool.http2 = channel;
                    // If opening fails, openStream releases this reservation, taking the counter
                    // from 1 back to 0.
                    return openStream(channel, call);
                }
            } finally {
                pool.connectLock.unlock();
            }
        } else {
            channel = connect(pool, call.getTunnelProxyAuthorization());
        }
        if (channel != null) {
            bindHttp1(channel, call);
        }
        return channel;
    }

    private Channel openPooledStream(Channel http2, NettyClientCall call) throws IOException {
        // Null results send the caller on to the fallbacks: no HTTP/2 connection, an inactive one,
        // or one retired by retireIdle.
        if (http2 != null && http2.isActive() && reserveStream(http2)) {
            try {
                return openStream(http2, call);
            } catch (IOException e) {
                // The error is swallowed only when the parent closed meanwhile, so the caller can
                // connect again; on a live connection it is rethrown.
                if (http2.isActive()) {
                    throw e;
                }
                getLogger().fine(() -> "The HTTP/2 connection closed while opening a stream: "
                        + e);
            }
        }
        return null;
    }

    private static boolean reserveStream(Channel parent) {
        // HTTP/1 channels have no counter, so they are never treated as HTTP/2 parents.
        AtomicInteger streams = parent.attr(STREAMS).get();
        if (streams == null) {
            return false;
        }

        int count;
        // The compare-and-set loop increments only a non-negative count, for example from 2 to 3;
        // -1 marks a connection retired by retireIdle, which can't be reserved again.
        do {
            count = streams.get();
            if (count < 0) {
                return false;
            }
        } while (!streams.compareAndSet(count, count + 1));
        return true;
    }

    private static void releaseStream(Channel parent) {
        AtomicInteger streams = parent.attr(STREAMS).get();
        if (streams != null) {
            // Runs when opening a stream fails and when a stream closes, so each successful
            // reservation is given back once.
            streams.decrementAndGet();
        }
    }

    private static boolean retireIdle(Channel parent) {
        AtomicInteger streams = parent.attr(STREAMS).get();
        // Succeeds only on an HTTP/2 parent with no reserved streams, moving it from 0 to -1
        // atomically so no stream can reserve it afterwards.
        return streams != null && streams.compareAndSet(0, -1);
    }

    private Channel acquireHttp3(NettyClientCall call) throws IOException {
        Http3Support.Client client = getHttp3Client();
        // Connections are shared per "host:port" key; each call still gets its own stream and
        // handler.
        String key = call.getTargetHost() + ':' + call.getTargetPort();
        Channel connection = http3Connections.get(key);
        if (connection == null || !connection.isActive()) {
            // The check is repeated under the map's monitor so concurrent callers open a single
            // connection per key; an inactive one is replaced.
            synchronized (http3Connections) {
                connection = http3Connections.get(key);
                if (connection == null || !connection.isActive()) {
                    connection = client.connect(call.getTargetHost(), call.getTargetPort(),
                            getConnectTimeout());
                    // Tracked so stop closes it.
                    connections.add(connection);
                    http3Connections.put(key, connection);
                }
            }
        }

        NettyClientHandler handler = new NettyClientHandler();
        handler.bind(call);
        call.setStreamKind(StreamKind.HTTP3);
        return client.openStream(connection, handler,
                new HttpContentDecompressor(false, 0), getConnectTimeout());
    }

    private Http3Support.Client getHttp3Client() throws IOException {
        // Lazily created under this object's monitor, once per start, using the event-loop group
        // created by start.
        Http3Support.Client result = http3Client;
        if (result == null) {
            synchronized (this) {
                result = http3Client;
                if (result == null) {
                    try {
                        result = Http3Support.Client.create(group,
                                SslUtils.getSslContextFactory(this), isHostnameVerification(),
                                getIdleTimeout());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Interrupted while creating the HTTP/3 client");
                    } catch (GeneralSecurityException e) {
                        throw new IOException("Unable to create the HTTP/3 client", e);
                    }
                    // Its channel is tracked so stop closes it too.
                    connections.add(result.channel());
                    http3Client = result;
                }
            }
        }
        return result;
    }

    /** Returns an idle connection to its origin pool, or closes it. */
    void release(Channel channel, boolean reusable) {
        // Channels without a pool attribute did not come from connect, such as HTTP/2 streams, and
        // are closed; closing an HTTP/2 stream releases its reservation through the listener added
        // in openStream.
        if (channel.attr(POOL).get() == null) {
            channel.close();
            return;
        }

        NettyClientHandler handler = channel.pipeline().get(NettyClientHandler.class);
        if (handler != null) {
            // Unbinding stops a pooled channel from delivering further events to the finished
            // call.
            handler.unbind();
        }

        OriginPool pool = channel.attr(POOL).get();
        // A null group means the client was stopped, so the channel is closed instead of pooled.
        if (reusable && channel.isActive() && pool != null && group != null) {
            getLogger().fine(() -> "Returning the connection " + channel + " to the pool");
            // Added at the head so it is reused next, while closeIdle takes the least recently
            // used one from the tail.
            pool.idle.offerFirst(channel);
        } else {
            getLogger().fine(() -> "Closing the connection " + channel
                    + ", reusable=" + reusable);
            channel.close();
        }
    }

    private void bindHttp1(Channel channel, NettyClientCall call) throws IOException {
        NettyClientHandler handler = channel.pipeline().get(NettyClientHandler.class);
        // Without the handler the pipeline isn't set up for HTTP/1, for example after a failed
        // protocol setup.
        if (handler == null) {
            throw new IOException("Connection not ready");
        }

        handler.bind(call);
    }

    private Channel openStream(Channel parent, NettyClientCall call) throws IOException {
        // The caller has already reserved the stream; this method gives the reservation back on
        // failure, or when the stream closes.
        Channel stream;
        try {
            stream = openReservedStream(parent, call);
        } catch (IOException | RuntimeException e) {
            releaseStream(parent);
            throw e;
        }

        stream.closeFuture().addListener(f -> releaseStream(parent));
        return stream;
    }

    private Channel openReservedStream(Channel parent, NettyClientCall call)
            throws IOException {
        // Each stream gets its own handler bound to the call, and AUTO_READ is off, so data is
        // read only when requested.
        NettyClientHandler handler = new NettyClientHandler();
        handler.bind(call);
        call.setStreamKind(StreamKind.HTTP2);

        Future<Http2StreamChannel> future = new Http2StreamChannelBootstrap(parent)
                .option(ChannelOption.AUTO_READ, false)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel stream) {
                        ChannelPipeline p = stream.pipeline();
                        // The codec turns HTTP/2 frames into the HTTP objects that the
                        // decompressor and handler expect.
                        p.addLast(new Http2StreamFrameToHttpObjectCodec(false));
                        p.addLast(new HttpContentDecompressor(false, 0));
                        p.addLast(Writability.HANDLER);
                        p.addLast(handler);
                    }
                }).open();

        // Opening the stream is bounded by the connect timeout.
        return NettyFutures.await(future, getConnectTimeout(),
                "Unable to open an HTTP/2 stream");
    }

    /**
     * Connects and completes the protocol selection.
     *
     * @return The connected channel, or null when the transient pool was
     *         retired meanwhile or a connection of the pool became idle while
     *         waiting for a permit.
     */
    private Channel connect(OriginPool pool, String proxyAuthorization) throws IOException {
        long timeout = getConnectTimeout();
        // A transient pool that was retired in the meantime can't be used, so the caller gets a
        // fresh pool from getPool.
        if (!reserveConnection(pool)) {
            return null;
        }

        try {
            // Without a permit, null is returned when an idle connection of this pool appeared, so
            // the caller reuses it; otherwise the limit is reported.
            if (!acquirePermit(pool, timeout)) {
                releaseConnection(pool, false);
                if (!pool.idle.isEmpty()) {
                    return null;
                }
                throw new ConnectException("Too many connections to "
                        + pool.host + ':' + pool.port);
            }
        } catch (InterruptedException e) {
            releaseConnection(pool, false);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for a connection");
        }

        // True while this method still owns the permit; once the close listener is registered it
        // takes over the release, so the finally block must not release twice.
        boolean acquired = true;
        try {
            SslContext ssl = pool.secure ? getSslContext() : null;
            NettyClientTransport.Route route = pool.route;
            // Proxies apply only without a route, and SOCKS only when no HTTP proxy applies;
            // resolve looks up the proxy's name at this point.
            InetSocketAddress proxy = route == null
                    ? resolve(getProxy(pool.secure, pool.host)) : null;
            InetSocketAddress socksProxy = route == null && proxy == null
                    ? resolve(getSocksProxy(pool.host)) : null;
            // The timeout is clamped to int; for example, 3,000,000,000 ms becomes 2,147,483,647.
            Bootstrap bootstrap = new Bootstrap().group(group)
                    .option(ChannelOption.AUTO_READ, false)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS,
                            (int) Math.min(Integer.MAX_VALUE, timeout))
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) {
                            initConnection(ch, pool, ssl, proxy, proxyAuthorization,
                                    socksProxy);
                        }
                    });
            SocketAddress remote = configureTransport(bootstrap, pool, route, proxy,
                    socksProxy);

            ChannelFuture connectFuture = bootstrap.connect(remote);
            Channel channel = NettyFutures.await(connectFuture, timeout,
                    "Unable to connect to " + pool.host + ':' + pool.port);
            // Tracked so stop can close it.
            connections.add(channel);
            // Every later outcome, including a failed handshake, gives back the permit and the
            // connection count when the channel closes.
            channel.closeFuture().addListener(f -> {
                releaseConnection(pool, true);
                getLogger().fine(() -> "Closed the connection " + channel);
            });
            acquired = false;

            // Set by initConnection during channel initialization; it completes after any proxy
            // handshake, TLS handshake and protocol selection.
            Promise<String> ready = channel.attr(READY).get();
            try {
                NettyFutures.await(ready, timeout, "Unable to establish the connection");
            } catch (IOException e) {
                // Closing fires the close listener, which releases the permit.
                channel.close();
                throw e;
            }
            getLogger().fine(() -> "Opened the connection " + channel);
            return channel;
        } finally {
            if (acquired) {
                releaseConnection(pool, true);
            }
        }
    }

    /**
     * Returns the address the bootstrap connects to and sets the channel type and resolver to
     * match.
     */
    private SocketAddress configureTransport(Bootstrap bootstrap, OriginPool pool,
                                             NettyClientTransport.Route route,
                                             InetSocketAddress proxy,
                                             InetSocketAddress socksProxy) {
        if (route != null) {
            bootstrap.channelFactory(route.channelFactory()).resolver(route.resolver());
            return InetSocketAddress.createUnresolved(pool.host, pool.port);
        }

        // TCP_NODELAY sends small request writes without delay.
        bootstrap.channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true);
        SocketAddress bindAddress = getBindAddress();
        if (bindAddress != null) {
            bootstrap.localAddress(bindAddress);
        }
        // Reads as (HTTP proxy and https) or SOCKS: the proxy handler connects to the proxy
        // itself, and the no-op resolver keeps the target name unresolved so the proxy resolves
        // it.
        if (proxy != null && pool.secure || socksProxy != null) {
            bootstrap.resolver(NoopAddressResolverGroup.INSTANCE);
            return InetSocketAddress.createUnresolved(pool.host, pool.port);
        }
        // A forward proxy for plain http is connected to directly; with no proxy, the unresolved
        // target is resolved by the bootstrap's default resolver.
        return proxy != null
                ? proxy
                : InetSocketAddress.createUnresolved(pool.host, pool.port);
    }

    private OriginPool getPool(NettyClientCall call) {
        NettyClientTransport.Route route = call.getRoute();
        String origin = (call.isConfidential() ? "https://" : "http://")
                + call.getTargetHost() + ':' + call.getTargetPort();
        String proxyIdentity = call.getTunnelProxyIdentity();
        // Pools with a tunnel proxy identity or a route are transient and are removed when their
        // last connection closes.
        return pools.computeIfAbsent(new PoolKey(origin, proxyIdentity, route),
                k -> new OriginPool(k, proxyIdentity != null || route != null,
                        call.isConfidential(), call.getTargetHost(), call.getTargetPort(),
                        route, getPermits(origin)));
    }

    private Semaphore getPermits(String origin) {
        // A limit of 0 or less still gives 1 permit; the value is read once per origin until stop
        // clears the map.
        return permits.computeIfAbsent(origin, o -> new Semaphore(
                Math.max(1, getMaxConnectionsPerDestination())));
    }

    private boolean acquirePermit(OriginPool pool, long timeout) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        boolean closed = false;
        // A connection of this pool that appears in the idle deque returns false so the caller
        // takes it.
        while (!pool.permits.tryAcquire()) {
            // A connection of this pool back in the idle deque is taken by acquire instead.
            if (!pool.idle.isEmpty()) {
                return false;
            }
            // Once another pool's idle connection has been closed a permit is on its way back, so
            // the wait uses all the remaining time; otherwise it waits in 50 ms slices, rechecking
            // the idle deques each time.
            closed = closed || closeIdleOfOtherPool(pool);
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            // For example, with a 15000 ms timeout and nothing to close, about 300 slices pass
            // before false is returned.
            long wait = closed ? left : Math.min(left, PERMIT_POLL_NANOS);
            if (pool.permits.tryAcquire(wait, TimeUnit.NANOSECONDS)) {
                return true;
            }
        }
        return true;
    }

    private boolean closeIdleOfOtherPool(OriginPool pool) {
        // Closes at most one connection, from another pool that shares this semaphore.
        for (OriginPool other : pools.values()) {
            if (other != pool && other.permits == pool.permits && closeIdle(other)) {
                return true;
            }
        }
        return false;
    }

    private static boolean closeIdle(OriginPool pool) {
        // Takes the least recently used idle HTTP/1 connection first; an HTTP/2 connection is
        // closed only if it has no streams and can be retired.
        Channel idle = pool.idle.pollLast();
        if (idle == null) {
            Channel http2 = pool.http2;
            idle = http2 != null && retireIdle(http2) ? http2 : null;
        }
        if (idle == null) {
            return false;
        }

        // Closing fires the connection's close listener, which gives back the permit.
        idle.close();
        return true;
    }

    private NettyClientTransport.Route getRoute(String host, int port) {
        // Null without a context or when the attribute isn't a NettyClientTransport, which selects
        // the default TCP path.
        Object transport = getContext() == null ? null
                : getContext().getAttributes().get(
                NettyClientTransport.ATTRIBUTE);
        return transport instanceof NettyClientTransport t ? t.route(host, port) : null;
    }

    /**
     * Record equality covers origin, tunnel proxy identity and route, so any difference gives a
     * separate pool.
     */
    record PoolKey(String origin, String proxyIdentity,
                   NettyClientTransport.Route route) {
    }

    private void releaseConnection(OriginPool pool, boolean permit) {
        if (permit) {
            pool.permits.release();
        }
        // Persistent pools stay in the map and only count down.
        if (!pool.transientPool) {
            pool.connections.decrementAndGet();
            return;
        }
        // For a transient pool, the decrement and removal run atomically in compute; the entry is
        // removed only at zero and only if the map still holds this instance.
        pools.compute(pool.key, (k, current) -> pool.connections.decrementAndGet() == 0
                && current == pool ? null : current);
    }

    private boolean reserveConnection(OriginPool pool) {
        // Persistent pools can always take a connection.
        if (!pool.transientPool) {
            pool.connections.incrementAndGet();
            return true;
        }

        boolean[] reserved = {false};
        // computeIfPresent makes the check and the increment atomic with the removal in
        // releaseConnection, so a retired pool is never revived; the array carries the result out
        // of the lambda.
        pools.computeIfPresent(pool.key, (k, current) -> {
            if (current == pool) {
                pool.connections.incrementAndGet();
                reserved[0] = true;
            }
            return current;
        });
        return reserved[0];
    }

    private void initConnection(Channel ch, OriginPool pool, SslContext ssl,
                                InetSocketAddress proxy,
                                String proxyAuthorization,
                                InetSocketAddress socksProxy) {
        // Resolves a channel ready for requests, carrying the negotiated
        // protocol id; or failed if the channel closes before that.
        Promise<String> ready = ch.eventLoop().newPromise();
        // Both attributes are read later: READY by connect, POOL by release and the idle handler.
        ch.attr(READY).set(ready);
        ch.attr(POOL).set(pool);
        // Fails the promise if the channel closes first, so connect stops waiting. Once the
        // promise has succeeded this has no effect. A proxy handshake still in progress fails it
        // itself, once the proxy's answer (such as a 407 ended by the close) has been decoded.
        ch.closeFuture().addListener(f -> {
            ProxyHandler tunnel = ch.pipeline().get(ProxyHandler.class);
            if (tunnel == null || tunnel.connectFuture().isDone()) {
                ready.tryFailure(new IOException("Connection closed by peer"));
            }
        });

        ChannelPipeline p = ch.pipeline();

        // A timeout of 0 or less adds no idle handler, so idle connections stay open until closed
        // elsewhere.
        long idleTimeout = getIdleTimeout();
        if (idleTimeout > 0) {
            p.addLast("idle", new IdleStateHandler(
                    0L, 0L, idleTimeout, TimeUnit.MILLISECONDS) {
                @Override
                protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) {
                    // Closes a connection that serves no exchange: idle in the pool, or HTTP/2
                    // without streams.
                    if (pool.idle.remove(ctx.channel()) || retireIdle(ctx.channel())) {
                        ctx.close();
                    }
                }
            });
        }
        p.addLast("writability", Writability.HANDLER);

        final ProxyHandler proxyHandler;
        // SOCKS gets a SOCKS5 handshake, https through an HTTP proxy gets a CONNECT tunnel with
        // optional Proxy-Authorization, and plain http through a proxy or a direct connection gets
        // no proxy handler.
        if (socksProxy != null) {
            proxyHandler = new Socks5ProxyHandler(socksProxy,
                    getSocksProxyUsername(), getSocksProxyPassword());
        } else if (proxy != null && pool.secure) {
            HttpHeaders connectHeaders = new DefaultHttpHeaders();
            if (proxyAuthorization != null) {
                connectHeaders.set(HttpHeaderNames.PROXY_AUTHORIZATION,
                        proxyAuthorization);
            }
            proxyHandler = new HttpProxyHandler(proxy, connectHeaders);
        } else if (proxy != null) {
            initProtocols(ch, pool, ssl, ready, true);
            return;
        } else {
            initProtocols(ch, pool, ssl, ready, false);
            return;
        }

        // The proxy handshake is bounded by the connect timeout.
        proxyHandler.setConnectTimeoutMillis(getConnectTimeout());
        p.addLast("proxy", proxyHandler);
        p.addLast("proxy-failure", new ChannelInboundHandlerAdapter() {
            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                // Handshake failures are reported through the connectFuture listener below, so
                // they are not passed further down the pipeline.
                if (!(cause instanceof ProxyConnectException)) {
                    ctx.fireExceptionCaught(cause);
                }
            }
        });
        // Protocol handlers are added only after the tunnel is up, so TLS runs through the tunnel
        // to the origin.
        proxyHandler.connectFuture().addListener(f -> {
            if (f.isSuccess()) {
                initProtocols(ch, pool, ssl, ready, false);
            } else {
                ready.tryFailure(f.cause());
            }
        });
    }

    private void initProtocols(Channel ch, OriginPool pool, SslContext ssl,
                               Promise<String> ready, boolean forwardProxy) {
        ChannelPipeline p = ch.pipeline();
        TransportMode mode = getTransportMode();
        // With TLS the protocol is chosen at handshake by ALPN and falls back to HTTP/1.1; without
        // TLS, HTTP2 mode speaks HTTP/2 directly unless a forward proxy is used, and every other
        // mode, DYNAMIC included, uses HTTP/1.1.
        if (ssl != null) {
            // The engine gets the target host and port, used for SNI.
            SSLEngine engine = ssl.newEngine(ch.alloc(), pool.host, pool.port);
            // The "HTTPS" endpoint identification algorithm makes the TLS engine check the
            // certificate against the host name.
            if (isHostnameVerification()) {
                SSLParameters parameters = engine.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                engine.setSSLParameters(parameters);
            }
            SslHandler sslHandler = new SslHandler(engine);
            // The TLS handshake is bounded by the connect timeout.
            sslHandler.setHandshakeTimeoutMillis(getConnectTimeout());
            p.addLast("ssl", sslHandler);
            p.addLast("alpn", new ApplicationProtocolNegotiationHandler(
                    ApplicationProtocolNames.HTTP_1_1) {
                @Override
                protected void configurePipeline(ChannelHandlerContext ctx, String protocol) {
                    if (ApplicationProtocolNames.HTTP_2.equals(protocol)
                            && (mode == TransportMode.HTTP2
                            || mode == TransportMode.DYNAMIC)) {
                        addHttp2Handlers(ctx.pipeline());
                    } else if (mode == TransportMode.HTTP2) {
                        // HTTP2 mode doesn't fall back: a server that picks another protocol fails
                        // READY and the channel is closed.
                        ready.tryFailure(new IOException("The server doesn't support HTTP/2"));
                        ctx.close();
                        return;
                    } else {
                        addHttp1Handlers(ctx.pipeline());
                    }
                    // READY is completed only after the handlers are added; connect then checks
                    // the pipeline for the multiplex handler.
                    ready.trySuccess(protocol);
                }

                @Override
                protected void handshakeFailure(ChannelHandlerContext ctx, Throwable cause) {
                    ready.tryFailure(cause);
                    ctx.close();
                }
            });
        } else if (mode == TransportMode.HTTP2 && !forwardProxy) {
            addHttp2Handlers(p);
            ready.trySuccess(ApplicationProtocolNames.HTTP_2);
        } else {
            if (mode == TransportMode.HTTP2) {
                getLogger().fine("Using HTTP/1.1 through the forward proxy to "
                        + pool.host + ':' + pool.port);
            }
            addHttp1Handlers(p);
            ready.trySuccess(ApplicationProtocolNames.HTTP_1_1);
        }
    }

    private void addHttp1Handlers(ChannelPipeline p) {
        // The arguments are the maximum initial line length, maximum header size and maximum chunk
        // size; the handler named "restlet" is the one bindHttp1 looks up by class.
        p.addLast("http-codec", new HttpClientCodec(4096, getMaxResponseHeaderSize(), 8192));
        p.addLast("http-decompressor", new HttpContentDecompressor(false, 0));
        p.addLast("restlet", new NettyClientHandler());
    }

    private void addHttp2Handlers(ChannelPipeline p) {
        p.addLast("h2-frame-codec", Http2FrameCodecBuilder.forClient().build());
        // Inbound streams the client didn't open are given a no-op sharable handler.
        p.addLast("h2-multiplex", new Http2MultiplexHandler(new ChannelInboundHandlerAdapter() {
            @Override
            public boolean isSharable() {
                return true;
            }
        }));
        // The connection was created with AUTO_READ off; the HTTP/2 parent must read continuously
        // so frames reach the stream channels.
        p.channel().config().setAutoRead(true);
    }

    private SslContext getSslContext() throws IOException {
        // Built once under this object's monitor and cleared by stop; the ALPN offer follows the
        // transport mode.
        SslContext result = sslContext;
        if (result == null) {
            synchronized (this) {
                result = sslContext;
                if (result == null) {
                    try {
                        ApplicationProtocolConfig alpn = switch (getTransportMode()) {
                            case HTTP1_1 -> ApplicationProtocolConfig.DISABLED;
                            case HTTP2 -> alpn(ApplicationProtocolNames.HTTP_2);
                            case DYNAMIC -> alpn(
                                    ApplicationProtocolNames.HTTP_2,
                                    ApplicationProtocolNames.HTTP_1_1);
                            // In HTTP3 mode TCP TLS is used only through proxies, and those
                            // channels speak HTTP/1.1.
                            case HTTP3 -> ApplicationProtocolConfig.DISABLED;
                        };
                        result = NettySsl.newContext(SslUtils.getSslContextFactory(this)
                                .createSslContext(), true, alpn, ClientAuth.NONE);
                        sslContext = result;
                    } catch (Exception e) {
                        throw new IOException("Unable to create the SSL context", e);
                    }
                }
            }
        }
        return result;
    }

    private static ApplicationProtocolConfig alpn(String... protocols) {
        return NettySsl.alpn(List.of(protocols));
    }

    @Override
    public synchronized void start() throws Exception {
        // Fails before any resources are created when HTTP/3 can't be used.
        if (getTransportMode() == TransportMode.HTTP3) {
            Http3Availability.ensureAvailable();
            getLogger().warning("HTTP/3 support is experimental");
            if (getHttpsProxyHost() != null || getSocksProxyHost() != null) {
                getLogger().info("HTTP/3 is not used through proxies: the HTTPS "
                        + "requests sent through a proxy use HTTP/1.1 over TCP");
            }
        }
        super.start();
        // A worker count of 0 lets Netty choose its default thread count.
        group = new MultiThreadIoEventLoopGroup(Math.max(0, getEventLoopWorkerThreads()),
                NioIoHandler.newFactory());
        connections = new DefaultChannelGroup("restlet-client", GlobalEventExecutor.INSTANCE);
        getLogger().info("Starting the Netty " + getProtocols() + " client");
    }

    @Override
    public synchronized void stop() throws Exception {
        getLogger().info("Stopping the Netty " + getProtocols() + " client");
        // group is cleared first, so release closes channels returned during shutdown instead of
        // pooling them.
        EventLoopGroup stoppingGroup = group;
        group = null;
        if (connections != null) {
            // Flags every channel as belonging to a stopped client before
            // closing it.
            connections.forEach(c -> c.attr(NettyClientHandler.CLIENT_STOPPED).set(Boolean.TRUE));
            // Waits up to 5 seconds for the channels to close.
            connections.close().awaitUninterruptibly(5, TimeUnit.SECONDS);
        }
        pools.clear();
        permits.clear();
        http3Connections.clear();
        http3Client = null;
        if (stoppingGroup != null) {
            // No quiet period and no extra timeout, so shutdown starts at once.
            stoppingGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
        }
        sslContext = null;
        super.stop();
    }

    void logFailure(String message, Throwable e) {
        getLogger().log(Level.FINE, message, e);
    }

    // ---- parameters ---------------------------------------------------------

    protected TransportMode getTransportMode() {
        // Matching is exact and case-sensitive; a null or unknown value raises
        // IllegalArgumentException listing the accepted names.
        String name = getHttpClientTransportMode();
        try {
            return TransportMode.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException(String.format(
                    "'%s' is not one of the supported values: %s",
                    name, Arrays.toString(TransportMode.values())));
        }
    }

    public SocketAddress getBindAddress() {
        String bindAddress = getHelpedParameters().getFirstValue("bindAddress", null);
        String bindPort = getHelpedParameters().getFirstValue("bindPort", null);
        // Both parameters are needed; otherwise the socket binds to no specific local address.
        if (bindAddress != null && bindPort != null) {
            return new InetSocketAddress(bindAddress, Integer.parseInt(bindPort));
        }
        return null;
    }

    public long getConnectTimeout() {
        // In milliseconds; also bounds the proxy, TLS, HTTP/2 stream setup and permit waits.
        return Long.parseLong(getHelpedParameters().getFirstValue("connectTimeout", "15000"));
    }

    public int getEventLoopWorkerThreads() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("eventLoop.workerThreads", "0"));
    }

    public EventLoopGroup getEventLoopGroup() {
        return group;
    }

    public String getHttpClientTransportMode() {
        return getHelpedParameters().getFirstValue("httpClientTransportMode", TransportMode.HTTP1_1.name());
    }

    public long getIdleTimeout() {
        // In milliseconds; the time a connection may stay idle before the idle handler closes it.
        return Long.parseLong(getHelpedParameters().getFirstValue("idleTimeout", "30000"));
    }

    public int getMaxConnectionsPerDestination() {
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("maxConnectionsPerDestination", "64"));
    }

    public int getMaxRedirects() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("maxRedirects", "8"));
    }

    public int getMaxResponseHeaderSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("maxResponseHeaderSize", "8192"));
    }

    InetSocketAddress getProxy(boolean secure, String targetHost) {
        // Both families read the "proxyHost" parameter first and differ only in their
        // system-property fallbacks.
        String host = secure ? getHttpsProxyHost() : getProxyHost();
        return host != null && !isNonProxyHost(targetHost)
                ? InetSocketAddress.createUnresolved(host,
                secure ? getHttpsProxyPort() : getProxyPort()) : null;
    }

    InetSocketAddress getSocksProxy(String targetHost) {
        String host = getSocksProxyHost();
        // An empty SOCKS host counts as no SOCKS proxy.
        return host != null && !host.isEmpty() && !isNonProxyHost(targetHost)
                ? InetSocketAddress.createUnresolved(host, getSocksProxyPort()) : null;
    }

    public String getSocksProxyHost() {
        return getHelpedParameters().getFirstValue("socksProxyHost",
                System.getProperty("socksProxyHost"));
    }

    public int getSocksProxyPort() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("socksProxyPort",
                System.getProperty("socksProxyPort", "1080")));
    }

    public String getSocksProxyUsername() {
        return getHelpedParameters().getFirstValue("socksProxyUsername",
                System.getProperty("java.net.socks.username"));
    }

    public String getSocksProxyPassword() {
        return getHelpedParameters().getFirstValue("socksProxyPassword",
                System.getProperty("java.net.socks.password"));
    }

    /**
     * Returns a resolved copy of the given proxy address, or null.
     */
    private static InetSocketAddress resolve(InetSocketAddress address) {
        // The InetSocketAddress constructor attempts a name lookup, so the proxy name is resolved
        // on the calling thread.
        return address == null
                ? null
                : new InetSocketAddress(address.getHostString(), address.getPort());
    }

    public String getNonProxyHosts() {
        // The default skips the proxy for loopback and any-local addresses.
        return getHelpedParameters().getFirstValue("nonProxyHosts",
                System.getProperty("http.nonProxyHosts", DEFAULT_NON_PROXY_HOSTS));
    }

    boolean isNonProxyHost(String host) {
        String patterns = getNonProxyHosts();
        if (patterns == null || host == null) {
            return false;
        }

        String name = host.toLowerCase(Locale.ROOT);
        for (String pattern : patterns.split("\\|")) {
            if (matchesHost(pattern.trim().toLowerCase(Locale.ROOT), name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesHost(String pattern, String host) {
        // Only a leading or trailing '*' is a wildcard; a '*' elsewhere is matched literally, and
        // a lone "*" matches every host.
        if (pattern.isEmpty()) {
            return false;
        }
        if ("*".equals(pattern)) {
            return true;
        }

        boolean leading = pattern.startsWith("*");
        boolean trailing = pattern.endsWith("*");
        String core = pattern.substring(leading ? 1 : 0,
                pattern.length() - (trailing ? 1 : 0));
        if (leading && trailing) {
            // For example, "*.local" matches "printer.local" by suffix, and "*lan*" matches any
            // host containing "lan".
            return host.contains(core);
        }
        if (leading) {
            return host.endsWith(core);
        }
        if (trailing) {
            return host.startsWith(core);
        }
        return host.equals(core);
    }

    public String getHttpsProxyHost() {
        return getHelpedParameters().getFirstValue("proxyHost", System.getProperty("https.proxyHost"));
    }

    public int getHttpsProxyPort() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("proxyPort",
                System.getProperty("https.proxyPort", "3128")));
    }

    public String getProxyHost() {
        return getHelpedParameters().getFirstValue("proxyHost", System.getProperty("http.proxyHost"));
    }

    public int getProxyPort() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("proxyPort",
                System.getProperty("http.proxyPort", "3128")));
    }

    public int getRequestBufferSize() {
        return Integer.parseInt(getHelpedParameters().getFirstValue("requestBufferSize", "8192"));
    }

    public String getUserAgentField() {
        return getHelpedParameters().getFirstValue("userAgentField", null);
    }

    public boolean isFollowRedirects() {
        return Boolean.parseBoolean(getHelpedParameters().getFirstValue("followRedirects", "true"));
    }

    public boolean isHostnameVerification() {
        return Boolean.parseBoolean(getHelpedParameters().getFirstValue("hostnameVerification", "true"));
    }
}
