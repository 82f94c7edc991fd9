package org.restlet.engine.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerUpgradeHandler;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http2.CleartextHttp2ServerUpgradeHandler;
import io.netty.handler.codec.http2.Http2CodecUtil;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2ServerUpgradeCodec;
import io.netty.handler.codec.http2.Http2StreamFrameToHttpObjectCodec;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AsciiString;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

import org.restlet.Response;
import org.restlet.Server;
import org.restlet.engine.connector.ServerHelper;
import org.restlet.engine.ssl.DefaultSslContextFactory;
import org.restlet.engine.ssl.SslContextFactory;
import org.restlet.engine.ssl.SslUtils;

/**
 * A `ServerHelper` built on Netty's asynchronous framework.
 *
 * <p>A boss event-loop group accepts connections, a worker group services
 * them, and the protocol pipeline is derived from the helped server's
 * protocols (HTTP/1.1, cleartext or ALPN H2, optionally HTTP/3). Restlet
 * handler code runs on a separate {@linkplain #getCallExecutor() executor}
 * so it does not block the event loop.
 */
public abstract class NettyServerHelper extends ServerHelper {

    /** The accept (boss) loop; accepts connections. */
    private volatile EventLoopGroup bossGroup;

    /** The request-handling loop; serves accepted connections. */
    private volatile EventLoopGroup workerGroup;

    /**
     * Drives the blocking Restlet handler code off the event loop: virtual
     * threads by default, or a bounded platform pool when
     * {@code threadPool.virtual=false}.
     */
    private volatile ExecutorService callExecutor;

    /** The listening channel, kept so the server can be stopped/closed. */
    private volatile Channel serverChannel;

    /** Tracks every accepted connection so open ones are closed on stop. */
    private volatile ChannelGroup connections;

    /**
     * Bounds in-flight dispatched calls to {@code server.maxConcurrentCalls};
     * {@code null} when the bound is {@code 0} (unlimited).
     */
    private volatile Semaphore callPermits;

    /**
     * Bounds the number of concurrently open SSE event streams to
     * {@code server.maxEventStreams}; {@code null} when the bound is {@code 0}
     * (unlimited).
     */
    private volatile Semaphore eventStreamPermits;

    /**
     * Active dispatched calls; the depth the graceful-stop drain waits on.
     */
    private final AtomicInteger activeCalls = new AtomicInteger();

    /**
     * Guards the drain wait: the call that completes the last active call
     * signals `noActiveCalls` under this lock; `stop()` waits on the same
     * condition and re-checks `activeCalls` after every wakeup.
     */
    private final ReentrantLock activeCallsLock = new ReentrantLock();

    /**
     * Condition bound to activeCallsLock; awaitNanos and signalAll on it are only legal while that
     * lock is held.
     */
    private final Condition noActiveCalls = activeCallsLock
            .newCondition();

    /** The ALPN-advertised application protocols, most-preferred first. */
    private volatile List<String> applicationProtocols = List.of(HTTP_1_1);

    /** The TLS context, built from the helped server's configuration. */
    private volatile SslContext sslContext;

    /** The HTTP/3 UDP channel, when HTTP/3 is enabled. */
    private volatile Channel http3Channel;

    /** Alt-Svc advertised by the confidential TCP side after HTTP/3 binds UDP. */
    private volatile String altSvc;

    /** Set while stopping so transport callbacks stop admitting new work. */
    private volatile boolean stopping;

    /** The name of the dispatch handler. */
    private static final String RESTLET_HANDLER = "restlet";

    /** The HTTP/1.1 ALPN application protocol token. */
    protected static final String HTTP_1_1 = "http/1.1";

    /** The HTTP/2 ALPN application protocol token. */
    protected static final String HTTP_2 = "h2";

    /** The HTTP/3 ALPN application protocol token. */
    protected static final String HTTP_3 = "h3";

    /**
     * Constructor.
     *
     * @param server
     *            The helped server.
     */
    protected NettyServerHelper(Server server) {
        super(server);
    }

    /**
     * Returns the application protocols to advertise over ALPN, most-preferred
     * first, derived from the helped server's configured protocols (HTTP/1.1,
     * HTTP/2 and/or HTTP/3).
     *
     * @return The ALPN protocols.
     */
    protected abstract List<String> getApplicationProtocols();

    /**
     * Returns whether connections must be TLS-secured.
     *
     * @return True for a TLS server, false for a cleartext one.
     */
    protected abstract boolean isConfidential();

    /**
     * Runs first in start(), before any threads, loops or sockets exist, so an exception thrown
     * here aborts the start with nothing to release.
     */
    protected void validateConfiguration() {
        // No additional checks by default.
    }

    /**
     * Builds a connection's pipeline.
     *
     * <p>Confidential (TLS) servers install the {@code SslHandler} first, then
     * either negotiate H2 via ALPN or run HTTP/1.1; cleartext servers with H2
     * enabled get the h2c upgrade / prior-knowledge handlers, otherwise plain
     * HTTP/1.1.
     */
    private void initConnection(SocketChannel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // Read the volatile field once so the whole pipeline is built from one protocol snapshot;
        // start() has already removed h3 from this list.
        List<String> protocols = applicationProtocols;
        boolean h2 = protocols.contains(HTTP_2);

        SslContext ssl = sslContext;
        if (ssl != null) {
            // The SslHandler must come first so every later handler sees decrypted bytes; the ALPN
            // handler below acts only after the handshake completes.
            pipeline.addLast("ssl", ssl.newHandler(channel.alloc()));
            if (h2) {
                // The flag decides the fallback for clients that send no ALPN extension: http/1.1
                // when it is configured, otherwise h2.
                pipeline.addLast("alpn", newAlpnHandler(
                        protocols.contains(HTTP_1_1)));
            } else {
                addHttp1Handlers(pipeline);
            }
        } else if (h2) {
            addCleartextHttp2Handlers(pipeline);
        } else {
            addHttp1Handlers(pipeline);
        }
    }

    /**
     * Installs a handler that configures the pipeline from the negotiated ALPN
     * protocol once the TLS handshake completes.
     */
    private ApplicationProtocolNegotiationHandler newAlpnHandler(
            boolean http11) {
        return new ApplicationProtocolNegotiationHandler(
                http11 ? HTTP_1_1 : HTTP_2) {
            @Override
            protected void configurePipeline(ChannelHandlerContext ctx,
                    String protocol) {
                // The negotiation handler removes itself once this method has configured the
                // pipeline, so handlers added here follow the SslHandler directly.
                if (HTTP_2.equals(protocol)) {
                    addHttp2Handlers(ctx.pipeline());
                } else if (http11 && HTTP_1_1.equals(protocol)) {
                    addHttp1Handlers(ctx.pipeline());
                } else {
                    throw new IllegalStateException(
                            "Unsupported application protocol: " + protocol);
                }
            }
        };
    }

    /**
     * Builds the Netty TLS context from the helped server's SSL configuration,
     * honoring the client-authentication mode and advertising the protocols
     * over ALPN when HTTP/2 is enabled.
     */
    private SslContext createSslContext(List<String> protocols)
            throws Exception {
        SslContextFactory factory = SslUtils.getSslContextFactory(this);
        SSLContext jdkContext = factory.createSslContext();
        ClientAuth clientAuth = ClientAuth.NONE;
        // Client-certificate mode is read only from DefaultSslContextFactory; any other factory
        // leaves it at NONE. Need takes precedence over want.
        if (factory instanceof DefaultSslContextFactory defaultFactory) {
            if (defaultFactory.isNeedClientAuthentication()) {
                clientAuth = ClientAuth.REQUIRE;
            } else if (defaultFactory.isWantClientAuthentication()) {
                clientAuth = ClientAuth.OPTIONAL;
            }
        }
        // ALPN is advertised only when h2 is enabled; an HTTP/1.1-only TLS server negotiates no
        // application protocol.
        ApplicationProtocolConfig alpn = protocols.contains(HTTP_2)
                ? NettySsl.alpn(protocols)
                : ApplicationProtocolConfig.DISABLED;
        // false selects server-mode engines.
        return NettySsl.newContext(jdkContext, false, alpn, clientAuth);
    }

    /**
     * Installs the HTTP/1.1 codec and the in-place dispatch handler. Each call
     * decides whether its connection is kept alive (see NettyServerCall).
     */
    private void addHttp1Handlers(ChannelPipeline pipeline) {
        // The codec turns bytes into HTTP objects for the dispatcher.
        pipeline.addLast("http-codec", newHttpServerCodec());
        // A new dispatcher instance is created for every connection pipeline.
        pipeline.addLast(RESTLET_HANDLER, new NettyServerHandler(this,
                isConfidential(), StreamKind.HTTP1));
    }

    /**
     * Installs the HTTP/2 frame and multiplexing handlers (each HTTP/2 stream
     * becomes a per-stream Netty channel).
     */
    private void addHttp2Handlers(ChannelPipeline pipeline) {
        // The frame codec must precede the multiplexer, which opens one child channel per stream
        // and initializes it with newHttp2StreamInitializer.
        pipeline.addLast("h2-frame-codec",
                Http2FrameCodecBuilder.forServer().build());
        pipeline.addLast("h2-multiplex",
                new Http2MultiplexHandler(newHttp2StreamInitializer()));
    }

    /**
     * Installs h2c cleartext HTTP/2 negotiation. Clients may either send an
     * HTTP/1.1 {@code Upgrade: h2c} request or open directly with the HTTP/2
     * connection preface (prior knowledge). Both modes install the same frame
     * + multiplex + stream-initializer stack as TLS ALPN H2, followed by
     * {@link #CLEARTEXT_HTTP2_SETUP}. Until then, the connection is served as
     * HTTP/1.1. An upgrade request is only honored when no HTTP/1.1 exchange
     * is active on the connection and it carries no body.
     */
    private void addCleartextHttp2Handlers(ChannelPipeline pipeline) {
        // The same codec instance goes to both the upgrade handler and the h2c handler, so
        // whichever path wins can find and remove it.
        HttpServerCodec sourceCodec = newHttpServerCodec();
        HttpServerUpgradeHandler.UpgradeCodecFactory upgradeCodecFactory = protocol -> {
            // The token arrives as a CharSequence, so contents are compared rather than
            // references.
            if (AsciiString.contentEquals(Http2CodecUtil.HTTP_UPGRADE_PROTOCOL_NAME,
                    protocol)) {
                // Each upgrade builds a fresh frame codec and multiplexer, because these hold
                // per-connection state.
                return new Http2ServerUpgradeCodec(
                        Http2FrameCodecBuilder.forServer().build(),
                        new Http2MultiplexHandler(newHttp2StreamInitializer()),
                        CLEARTEXT_HTTP2_SETUP);
            }
            return null; // h2c only; anything else stays HTTP/1.1.
        };
        HttpServerUpgradeHandler upgradeHandler = new HttpServerUpgradeHandler(
                sourceCodec, upgradeCodecFactory) {
            @Override
            protected boolean shouldHandleUpgradeRequest(HttpRequest request) {
                // Finds the HTTP/1.1 dispatcher by type; it is absent once removed. Returning
                // false lets the request pass through as ordinary HTTP/1.1 instead of switching
                // mid-exchange.
                NettyServerHandler handler = pipeline.get(NettyServerHandler.class);
                // A request with a body also stays HTTP/1.1: the upgrade handler buffers no body
                // and would answer 413.
                return (handler == null || !handler.isExchangeActive())
                        && HttpUtil.getContentLength(request, 0L) == 0
                        && !HttpUtil.isTransferEncodingChunked(request);
            }
        };
        // Runs when the connection opens with the HTTP/2 preface instead of an HTTP/1.1 request
        // line.
        ChannelInitializer<Channel> priorKnowledge = new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel ch) {
                // Direct HTTP/2 (no Upgrade header).
                ch.pipeline().addLast(Http2FrameCodecBuilder.forServer().build());
                ch.pipeline().addLast(new Http2MultiplexHandler(
                        newHttp2StreamInitializer()));
                ch.pipeline().addLast(CLEARTEXT_HTTP2_SETUP);
            }
        };
        // The h2c handler places the shared codec and upgrade handler into the pipeline itself, so
        // only it is added here by name.
        pipeline.addLast("h2c", new CleartextHttp2ServerUpgradeHandler(
                sourceCodec, upgradeHandler, priorKnowledge));
        // This name must match the one CLEARTEXT_HTTP2_SETUP removes; it serves HTTP/1.1
        // traffic until an upgrade or preface switches the connection.
        pipeline.addLast(RESTLET_HANDLER, new NettyServerHandler(this,
                isConfidential(), StreamKind.HTTP1));
    }

    /**
     * Added to the connection pipeline once h2c is in place: strips the
     * HTTP/1.1 dispatch handler, removes itself and turns
     * {@code autoRead} on so HTTP/2 frames get read.
     */
    private static final ChannelHandler CLEARTEXT_HTTP2_SETUP = new ChannelHandlerAdapter() {

        // One instance is added to many pipelines, which Netty refuses unless the handler is
        // sharable; it keeps no per-connection state.
        @Override
        public boolean isSharable() {
            return true;
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) {
            ChannelPipeline p = ctx.pipeline();
            // Removal by name throws when the name is absent, so each removal is guarded and
            // either h2c path can run this handler.
            if (p.get(RESTLET_HANDLER) != null) {
                p.remove(RESTLET_HANDLER);
            }
            // Its work happens entirely in handlerAdded, so it leaves the pipeline right away.
            p.remove(this);
            // Without this, a connection whose autoRead is off would never read the HTTP/2 frames
            // that follow.
            ctx.channel().config().setAutoRead(true);
        }
    };

    /** Number of ephemeral ports tried when TCP and UDP must share one for HTTP/3. */
    private static final int HTTP3_EPHEMERAL_PORT_ATTEMPTS = 5;

    /**
     * Returns a per-HTTP/2-stream initializer that installs the HTTP/2 to
     * HTTP/1 object codec and the dispatch handler.
     */
    private ChannelInitializer<Channel> newHttp2StreamInitializer() {
        // Runs once for each HTTP/2 stream child channel.
        return new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel stream) {
                // true selects server-side conversion: inbound frames become requests and outbound
                // HTTP objects become frames.
                stream.pipeline()
                        .addLast(new Http2StreamFrameToHttpObjectCodec(true));
                // The connection pipelines get the same handler from
                // newConnectionInitializer.
                stream.pipeline().addLast(Writability.HANDLER);
                stream.pipeline().addLast(new NettyServerHandler(
                        NettyServerHelper.this, isConfidential(),
                        StreamKind.HTTP2));
            }
        };
    }

    /** Builds the HTTP/1 codec sized from the connector parameters. */
    private HttpServerCodec newHttpServerCodec() {
        int headerSize = getHttpRequestHeaderSize();
        // Limits are 4096 bytes for the request line, the configured header size (8192 by
        // default), and 8192 bytes per content chunk; input over a limit produces a decode
        // failure.
        return new HttpServerCodec(4096, headerSize, 8192);
    }

    /**
     * Reserves a call slot before dispatch, or returns {@code false} when the
     * server is stopping or already at its concurrent-call limit. Every
     * successful reservation must be paired with exactly one
     * {@link #releaseCall()} after the response is committed.
     */
    boolean tryAcquireCall() {
        // Checked before any permit is taken, so nothing needs undoing once shutdown has begun.
        if (stopping) {
            return false;
        }
        Semaphore permits = callPermits;
        // tryAcquire never blocks, so a full server refuses the call instead of stalling the event
        // loop. A null semaphore means no limit.
        if (permits != null && !permits.tryAcquire()) {
            return false;
        }
        // Counted only after admission, so the drain waits only for calls that actually hold a
        // slot.
        activeCalls.incrementAndGet();
        return true;
    }

    /** Releases the call slot reserved by {@link #tryAcquireCall()}. */
    void releaseCall() {
        releaseCallPermit();
        endCall();
    }

    /** Returns only the concurrent-call permit, keeping drain accounting open. */
    void releaseCallPermit() {
        // Lets a caller free the concurrency slot early while the call still counts toward the
        // drain; endCall must still follow exactly once.
        Semaphore permits = callPermits;
        if (permits != null) {
            permits.release();
        }
    }

    /** Releases the drain slot reserved by {@link #tryAcquireCall()}. */
    void endCall() {
        // Only the decrement that reaches zero signals. A drain that saw a positive count holds
        // the lock until it is waiting, so this signal cannot slip in between its check and its
        // wait.
        if (activeCalls.decrementAndGet() == 0) {
            // Taken only by this final decrement and the stop() drain's
            // condition check, so contention is confined to shutdown.
            activeCallsLock.lock();
            try {
                noActiveCalls.signalAll();
            } finally {
                activeCallsLock.unlock();
            }
        }
    }

    /**
     * Admits one SSE event stream, or returns {@code false} when the server is
     * already at its concurrent event-stream limit
     * ({@code server.maxEventStreams}). Every successful admission must be
     * paired with exactly one {@link #releaseEventStream()} once the stream
     * ends.
     */
    boolean tryAcquireEventStream() {
        Semaphore permits = eventStreamPermits;
        // Never blocks; a null semaphore means unlimited streams. Unlike tryAcquireCall, this does
        // not check stopping.
        return permits == null || permits.tryAcquire();
    }

    /** Releases an event-stream permit taken by {@link #tryAcquireEventStream()}. */
    void releaseEventStream() {
        Semaphore permits = eventStreamPermits;
        // Semaphore.release has no upper bound, so a release without a matching acquire raises the
        // limit above maxEventStreams.
        if (permits != null) {
            permits.release();
        }
    }

    /** Returns the executor that runs dispatched Restlet handler code. */
    ExecutorService getCallExecutor() {
        return callExecutor;
    }

    @Override
    public synchronized void start() throws Exception {
        // Validation, protocol checks and the TLS context all come before super.start and before
        // any thread or socket exists.
        validateConfiguration();
        List<String> protocols = getApplicationProtocols();
        boolean http3 = protocols.contains(HTTP_3);
        // h3 is removed from the list used for TCP pipelines and ALPN, and the http3 flag carries
        // it on; for example, [h2, http/1.1, h3] becomes [h2, http/1.1].
        applicationProtocols = validateProtocols(protocols, http3);
        // Build the TLS context up front so keystore/protocol problems fail the
        // start call rather than surfacing later from the event loop.
        sslContext = isConfidential() ? createSslContext(applicationProtocols)
                : null;
        super.start();
        // Reset so that a restarted helper admits work again.
        stopping = false;
        int maxCalls = getServerMaxConcurrentCalls();
        // A value of 0 or below creates no semaphore, so every call is admitted.
        callPermits = maxCalls > 0 ? new Semaphore(maxCalls) : null;
        int maxEventStreams = getServerMaxEventStreams();
        eventStreamPermits = maxEventStreams > 0
                ? new Semaphore(maxEventStreams)
                : null;
        callExecutor = CallExecutors.create("restlet-server", isThreadPoolVirtual(),
                getThreadPoolMinThreads(), getThreadPoolMaxThreads(),
                getThreadPoolIdleTimeout(), getThreadPoolThreadsPriority());
        bossGroup = new MultiThreadIoEventLoopGroup(
                Math.max(1, getEventLoopBossThreads()),
                NioIoHandler.newFactory());
        // Negative values clamp to 0, Netty's default count. The boss group above is clamped to at
        // least 1, because something must accept connections.
        workerGroup = new MultiThreadIoEventLoopGroup(
                Math.max(0, getEventLoopWorkerThreads()),
                NioIoHandler.newFactory());
        // Closed channels drop out of a DefaultChannelGroup, so size() tracks open connections for
        // the maxConnections check.
        connections = new DefaultChannelGroup("restlet-connections",
                GlobalEventExecutor.INSTANCE);

        int maxConnections = getServerMaxConnections();
        int idleTimeout = getConnectorIdleTimeout();
        // TCP_NODELAY disables Nagle's algorithm, so small response writes are sent without delay.
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(newConnectionInitializer(maxConnections,
                        idleTimeout));
        int backlog = getConnectorAcceptQueueSize();
        // Only positive values are applied; otherwise the platform backlog stands.
        if (backlog > 0) {
            bootstrap.option(ChannelOption.SO_BACKLOG, backlog);
        }

        String address = getHelped().getAddress();
        int port = getHelped().getPort();
        getLogger().log(Level.INFO, "Starting the Netty {0} server on port {1}",
                new Object[] { getProtocols(), port });
        try {
            bindTcpAndUdp(bootstrap, address, port, http3, maxConnections,
                    idleTimeout);
        } catch (Exception e) {
            // Releases the executor, event loops and any bound channel created above before
            // rethrowing, so a failed start leaves nothing running.
            shutdownNow();
            throw e;
        }
    }

    private List<String> validateProtocols(List<String> protocols,
            boolean http3) {
        // HTTP/3 is checked for TLS and runtime availability before the list is filtered.
        if (http3) {
            if (!isConfidential()) {
                throw new IllegalArgumentException("HTTP/3 requires TLS");
            }
            Http3Availability.ensureAvailable();
        }
        List<String> result = protocols.stream().filter(p -> !HTTP_3.equals(p))
                .toList();
        // Empty when h3 was the only protocol, for example [h3], or when the list was empty from
        // the start; either way the start is aborted.
        if (result.isEmpty()) {
            throw new IllegalArgumentException(
                    "HTTP/3 must be combined with HTTP1_1 or HTTP2");
        }
        return result;
    }

    private static InetSocketAddress newAddress(String address, int port) {
        // A null address binds the wildcard address on all interfaces.
        return address != null ? new InetSocketAddress(address, port)
                : new InetSocketAddress(port);
    }

    private ChannelInitializer<SocketChannel> newConnectionInitializer(
            int maxConnections, int idleTimeout) {
        return new ChannelInitializer<>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // Checked before any handler is added, so a refused connection is closed without
                // any HTTP response.
                if (!admitConnection(ch, maxConnections)) {
                    ch.close();
                    return;
                }
                ChannelPipeline p = ch.pipeline();
                // All-idle timeout in milliseconds; 0 or a negative value installs no idle
                // handler.
                if (idleTimeout > 0) {
                    p.addLast("idle", new IdleStateHandler(0, 0, idleTimeout,
                            TimeUnit.MILLISECONDS));
                }
                p.addLast("writability", Writability.HANDLER);
                initConnection(ch);
            }
        };
    }

    private boolean admitConnection(Channel connection, int maxConnections) {
        // Also used for HTTP/3 connections, so TCP and QUIC connections count toward the same
        // maxConnections bound.
        if (stopping || (maxConnections > 0
                && connections.size() >= maxConnections)) {
            return false;
        }
        connections.add(connection);
        return true;
    }

    private void startHttp3(InetSocketAddress address, int maxConnections,
            int idleTimeout)
            throws GeneralSecurityException, IOException, InterruptedException {
        getLogger().log(Level.WARNING,
                "HTTP/3 support is experimental. Serving HTTP/3 on UDP port {0}",
                address.getPort());
        // The UDP channel runs on the worker group, which shutdownNow tears down together with
        // TCP.
        http3Channel = Http3Support.bindServer(workerGroup, address,
                SslUtils.getSslContextFactory(this), idleTimeout,
                connection -> admitConnection(connection, maxConnections),
                () -> new NettyServerHandler(this, true, StreamKind.HTTP3));
        // Set only after the UDP bind succeeds; for example, port 8443 gives h3=":8443"; ma=86400,
        // a max age of one day.
        altSvc = "h3=\":" + address.getPort() + "\"; ma=86400";
    }

    private void bindTcpAndUdp(ServerBootstrap bootstrap, String address,
            int port, boolean http3, int maxConnections, int idleTimeout)
            throws GeneralSecurityException, IOException, InterruptedException {
        // With a fixed port there is one attempt, and a UDP bind failure is rethrown after it.
        int attempts = http3 && port == 0 ? HTTP3_EPHEMERAL_PORT_ATTEMPTS : 1;
        BindException failure = null;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            // A TCP bind failure is thrown from sync(), outside the try below, so it ends the loop
            // immediately.
            serverChannel = bootstrap.bind(newAddress(address, port)).sync()
                    .channel();
            int actualPort = ((InetSocketAddress) serverChannel.localAddress())
                    .getPort();
            try {
                if (http3) {
                    startHttp3(newAddress(address, actualPort), maxConnections,
                            idleTimeout);
                }
                // Records the real port, for example 54321 when port 0 was requested, and does so
                // only after HTTP/3 has bound as well.
                setEphemeralPort(actualPort);
                return;
            } catch (BindException e) {
                failure = e;
                // The TCP listener is closed so no stray listener remains and the next attempt
                // receives a new ephemeral port.
                serverChannel.close().awaitUninterruptibly(5,
                        TimeUnit.SECONDS);
                serverChannel = null;
                getLogger().log(Level.FINE, "UDP port {0} already in use",
                        actualPort);
            }
        }
        // Reached only after every attempt failed with a UDP BindException, so failure is non-null
        // here.
        throw failure;
    }

    @Override
    public synchronized void stop() throws Exception {
        getLogger().log(Level.INFO, "Stopping the Netty {0} server on port {1}",
                new Object[] { getProtocols(), getHelped().getPort() });
        // Set first so new connections and calls are refused while draining.
        stopping = true;
        if (serverChannel != null) {
            // Only the listener closes here; open connections stay up so in-flight calls can still
            // write their responses.
            serverChannel.close().awaitUninterruptibly(5, TimeUnit.SECONDS);
        }
        // Graceful drain: after the listener is closed, give in-flight
        // dispatched calls up to shutdown.timeout to finish before the
        // executor is interrupted and event loops torn down.
        try {
            if (getShutdownGracefully()) {
                // Milliseconds become nanoseconds; the default of 0 returns immediately.
                awaitActiveCalls(TimeUnit.MILLISECONDS.toNanos(getShutdownTimeout()));
            }
        } finally {
            // Closes connections and interrupts the executor whether the drain finished, timed
            // out or was interrupted.
            shutdownNow();
        }
        super.stop();
    }

    /**
     * Blocks until every dispatched call completes or the budget runs out,
     * re-checking the active call count after every wakeup.
     */
    private void awaitActiveCalls(long timeoutNanos)
            throws InterruptedException {
        long remaining = timeoutNanos;
        activeCallsLock.lock();
        try {
            // awaitNanos returns the time left, and a result of 0 or below means the budget is
            // spent. The loop also absorbs spurious wakeups and returns silently even if calls
            // remain.
            while (activeCalls.get() > 0 && remaining > 0) {
                remaining = noActiveCalls.awaitNanos(remaining);
            }
        } finally {
            activeCallsLock.unlock();
        }
    }

    /**
     * Also runs after a failed start, when some fields are still null. Order matters: listeners
     * close first, then connections, then the executor is interrupted, and the loops go last with
     * no quiet period.
     */
    private void shutdownNow() {
        if (serverChannel != null) {
            serverChannel.close().awaitUninterruptibly(5, TimeUnit.SECONDS);
        }
        if (http3Channel != null) {
            http3Channel.close().awaitUninterruptibly(5, TimeUnit.SECONDS);
            http3Channel = null;
            // Cleared together with the UDP channel, so Alt-Svc never advertises a port that is no
            // longer bound.
            altSvc = null;
        }
        if (connections != null) {
            connections.close().awaitUninterruptibly(5, TimeUnit.SECONDS);
        }
        if (callExecutor != null) {
            callExecutor.shutdownNow();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
        }
        serverChannel = null;
    }

    /**
     * Whether the call executor dispatches requests on virtual threads
     * (default) or a bounded platform pool. Configurable within the helped
     * server's parameters via {@code threadPool.virtual}.
     *
     * @return True for virtual-thread dispatch.
     */
    public boolean isThreadPoolVirtual() {
        // Any value other than "true", ignoring case, yields false.
        return Boolean.parseBoolean(getHelpedParameters()
                .getFirstValue("threadPool.virtual", "true"));
    }

    /**
     * Minimum threads in the platform-pool call executor.
     *
     * @return {@code threadPool.minThreads}, default {@code 8}.
     */
    public int getThreadPoolMinThreads() {
        // Non-integer values throw NumberFormatException when start() reads them.
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("threadPool.minThreads", "8"));
    }

    /**
     * Maximum threads in the platform-pool call executor.
     *
     * @return {@code threadPool.maxThreads}, default {@code 200}.
     */
    public int getThreadPoolMaxThreads() {
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("threadPool.maxThreads", "200"));
    }

    /**
     * Idle timeout of a platform-pool worker, in milliseconds.
     *
     * @return {@code threadPool.idleTimeout}, default {@code 60000}.
     */
    public int getThreadPoolIdleTimeout() {
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("threadPool.idleTimeout", "60000"));
    }

    /**
     * Thread priority of platform-pool workers.
     *
     * @return {@code threadPool.threadsPriority}, default {@code 5} (normal).
     */
    public int getThreadPoolThreadsPriority() {
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("threadPool.threadsPriority", String.valueOf(Thread.NORM_PRIORITY)));
    }

    /**
     * Maximum number of concurrently dispatched calls.
     *
     * @return {@code server.maxConcurrentCalls}, default {@code 0}
     *         (unlimited).
     */
    public int getServerMaxConcurrentCalls() {
        // Negative values behave like 0, unlimited, because start() checks for > 0.
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("server.maxConcurrentCalls", "0"));
    }

    /**
     * Maximum number of concurrently open SSE event streams
     * ({@code server.maxEventStreams}).
     *
     * @return {@code server.maxEventStreams}, default {@code 0} (unlimited).
     * @throws IllegalArgumentException
     *             If the configured value is negative.
     */
    public int getServerMaxEventStreams() {
        int result = Integer.parseInt(getHelpedParameters()
                .getFirstValue("server.maxEventStreams", "0"));
        if (result < 0) {
            throw new IllegalArgumentException(
                    "'server.maxEventStreams' cannot be negative");
        }
        return result;
    }

    /**
     * Number of boss-group threads that accept connections
     * ({@code eventLoop.bossThreads}).
     *
     * @return {@code eventLoop.bossThreads}, default {@code 1}.
     */
    public int getEventLoopBossThreads() {
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("eventLoop.bossThreads", "1"));
    }

    /**
     * Number of worker (request-handling) event-loop threads
     * ({@code eventLoop.workerThreads}). {@code 0} (the default) lets Netty
     * choose.
     *
     * @return {@code eventLoop.workerThreads}, default {@code 0}.
     */
    public int getEventLoopWorkerThreads() {
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("eventLoop.workerThreads", "0"));
    }

    /**
     * The accept backlog; {@code 0} keeps the platform default.
     *
     * @return {@code connector.acceptQueueSize}, default {@code 0}.
     */
    public int getConnectorAcceptQueueSize() {
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("connector.acceptQueueSize", "0"));
    }

    /**
     * Idle connection timeout in milliseconds.
     *
     * @return {@code connector.idleTimeout}, default {@code 30000}.
     */
    public int getConnectorIdleTimeout() {
        // Also passed to HTTP/3; 0 or a negative value disables idle handling on TCP connections.
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("connector.idleTimeout", "30000"));
    }

    /**
     * Maximum HTTP/1.x request-header size in bytes, used to size the codec.
     *
     * @return {@code http.requestHeaderSize}, default {@code 8192}.
     */
    public int getHttpRequestHeaderSize() {
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("http.requestHeaderSize", "8192"));
    }

    /**
     * Output buffer size in bytes.
     *
     * @return {@code http.outputBufferSize}, default {@code 32768}.
     */
    public int getHttpOutputBufferSize() {
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("http.outputBufferSize", "32768"));
    }

    /**
     * The maximum number of accepted connections ({@code server.maxConnections};
     * {@code 0} = unbounded). Connections accepted past the bound are closed.
     *
     * @return {@code server.maxConnections}, default {@code 0}.
     */
    public int getServerMaxConnections() {
        return Integer.parseInt(getHelpedParameters()
                .getFirstValue("server.maxConnections", "0"));
    }

    /**
     * Whether {@link #stop()} takes the graceful route: stop accepting,
     * then wait, bounded by {@link #getShutdownTimeout()}, for in-flight
     * dispatched calls to drain before tearing down the executor and event
     * loops.
     *
     * @return {@code shutdown.gracefully}, default {@code true}.
     */
    public boolean getShutdownGracefully() {
        return Boolean.parseBoolean(getHelpedParameters()
                .getFirstValue("shutdown.gracefully", "true"));
    }

    /**
     * The graceful-shutdown drain budget in milliseconds
     * ({@code shutdown.timeout}); {@code 0} means no waiting.
     *
     * @return {@code shutdown.timeout}, default {@code 0}.
     */
    public long getShutdownTimeout() {
        return Long.parseLong(getHelpedParameters()
                .getFirstValue("shutdown.timeout", "0"));
    }

    /**
     * Returns the Alt-Svc header value for this server, or {@code null} if HTTP/3 is
     * not active.  Format: {@code h3=":PORT"; ma=SECONDS}.
     *
     * @return The Alt-Svc header value, or {@code null}.
     */
    String getAltSvc() {
        // Non-null only while the HTTP/3 UDP channel is bound.
        return altSvc;
    }

    /**
     * Handles a decoded call: converts it to a Restlet request and response,
     * lets the helped server handle them, then commits the response.
     */
    void handle(NettyServerCall call) {
        NettyRequest request = call.toRequest(getContext());
        Response response = call.toResponse(request);
        // Runs synchronously on the calling thread; if it throws, commit is skipped and the
        // exception reaches the caller.
        handle(request, response);
        call.commit(response);
    }
}
