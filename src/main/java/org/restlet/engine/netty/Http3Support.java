package org.restlet.engine.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.http3.Http3;
import io.netty.handler.codec.http3.Http3ClientConnectionHandler;
import io.netty.handler.codec.http3.Http3FrameToHttpObjectCodec;
import io.netty.handler.codec.http3.Http3RequestStreamInitializer;
import io.netty.handler.codec.http3.Http3ServerConnectionHandler;
import io.netty.handler.codec.quic.Quic;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicClientCodecBuilder;
import io.netty.handler.codec.quic.QuicCodecBuilder;
import io.netty.handler.codec.quic.QuicServerCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContext;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.codec.quic.QuicTokenHandler;
import io.netty.handler.ssl.ClientAuth;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.restlet.engine.ssl.DefaultSslContextFactory;
import org.restlet.engine.ssl.SslContextFactory;

/**
 * Isolates the Netty QUIC / HTTP/3 API classes.
 */
final class Http3Support {

    /** Attribute holding the unresolved peer of an HTTP/3 connection's host. */
    private static final AttributeKey<InetSocketAddress> PEER = AttributeKey.valueOf(Http3Support.class, "peer");

    /** Flow control limits. */
    private static final long MAX_DATA = 16 * 1024 * 1024;

    /**
     * Per-stream window is 1024 * 1024 = 1,048,576 bytes, against a connection window of 16 * 1024
     * * 1024 = 16,777,216 bytes, so 16 streams can each fill their window before the connection
     * limit is reached.
     */
    private static final long MAX_STREAM_DATA = 1024 * 1024;

    /**
     * Number of bidirectional streams the peer may open at once on one connection.
     */
    private static final long MAX_STREAMS = 100;

    private Http3Support() {
    }

    /** Throws a clear error when the native QUIC library is missing. */
    static void ensureNativeLibrary() {
        // The cause reported by Quic is kept so the original native loading error stays visible.
        if (!Quic.isAvailable()) {
            throw new IllegalStateException(
                    "HTTP/3 requires the native QUIC library of Netty, which is not available on this platform",
                    Quic.unavailabilityCause());
        }
    }

    /**
     * Binds an HTTP/3 server on the given address. Each HTTP request stream of
     * the accepted connections is fed to its own handler obtained from
     * {@code streamHandler}.
     *
     * @param group
     *            The UDP event loop group.
     * @param address
     *            The local address to bind (a UDP port).
     * @param factory
     *            The SSL context factory, a DefaultSslContextFactory with a
     *            key store.
     * @param idleTimeoutMs
     *            The QUIC idle timeout, in milliseconds.
     * @param admit
     *            Tells whether a new connection is accepted.
     * @param streamHandler
     *            The supplier of the per-stream request handler.
     * @return The bound datagram channel.
     */
    static Channel bindServer(EventLoopGroup group, InetSocketAddress address, SslContextFactory factory,
            long idleTimeoutMs, Predicate<Channel> admit, Supplier<ChannelHandler> streamHandler)
            throws GeneralSecurityException, IOException, InterruptedException {
        // Only DefaultSslContextFactory exposes the key and trust manager factories the QUIC
        // builder needs; any other factory is rejected here.
        DefaultSslContextFactory defaultFactory = toDefaultFactory(factory);
        KeyManagerFactory kmf = keyManagerFactory(defaultFactory);
        // A QUIC server cannot present a certificate without a key manager, so a missing key store
        // fails before any socket is bound.
        if (kmf == null) {
            throw new IllegalArgumentException("HTTP/3 requires a key store");
        }
        // ALPN offers only the HTTP/3 protocol identifiers, so peers that do not negotiate HTTP/3
        // fail the handshake.
        QuicSslContextBuilder builder = QuicSslContextBuilder.forServer(kmf, null)
                .applicationProtocols(Http3.supportedApplicationProtocols());
        TrustManagerFactory tmf = trustManagerFactory(defaultFactory);
        if (tmf != null) {
            builder.trustManager(tmf);
        }
        // Required authentication takes precedence over wanted; when neither is set the builder
        // keeps its default.
        if (defaultFactory.isNeedClientAuthentication()) {
            builder.clientAuth(ClientAuth.REQUIRE);
        } else if (defaultFactory.isWantClientAuthentication()) {
            builder.clientAuth(ClientAuth.OPTIONAL);
        }
        QuicSslContext sslContext = builder.build();

        // One initializer is shared by all connections, but each request stream gets a fresh
        // handler from the supplier. The frame codec (server mode) must come first so the later
        // handlers see HTTP objects.
        ChannelInitializer<QuicStreamChannel> requestStreamInitializer = new ChannelInitializer<QuicStreamChannel>() {
            @Override
            protected void initChannel(QuicStreamChannel stream) {
                stream.pipeline().addLast(new Http3FrameToHttpObjectCodec(true));
                stream.pipeline().addLast(Writability.HANDLER);
                stream.pipeline().addLast(streamHandler.get());
            }
        };

        ChannelHandler codec = configure(Http3.newQuicServerCodecBuilder(), idleTimeoutMs).sslContext(sslContext)
                .tokenHandler(new SignedTokenHandler()).handler(new ChannelInitializer<QuicChannel>() {
                    @Override
                    protected void initChannel(QuicChannel connection) {
                        // A refused connection is closed before the HTTP/3 handler is added, so
                        // none of its streams is ever served.
                        if (!admit.test(connection)) {
                            connection.close();
                            return;
                        }
                        connection.pipeline().addLast(new Http3ServerConnectionHandler(requestStreamInitializer));
                    }
                }).build();

        // sync blocks until the bind completes and rethrows a bind failure to the caller.
        return new Bootstrap().group(group).channel(NioDatagramChannel.class).handler(codec).bind(address).sync()
                .channel();
    }

    /**
     * Applies the same idle timeout and flow-control limits to client and server codecs. A zero or
     * negative timeout leaves the codec default.
     */
    private static <B extends QuicCodecBuilder<B>> B configure(B builder, long idleTimeoutMs) {
        if (idleTimeoutMs > 0) {
            builder.maxIdleTimeout(idleTimeoutMs, TimeUnit.MILLISECONDS);
        }
        return builder.initialMaxData(MAX_DATA).initialMaxStreamDataBidirectionalLocal(MAX_STREAM_DATA)
                .initialMaxStreamDataBidirectionalRemote(MAX_STREAM_DATA).initialMaxStreamsBidirectional(MAX_STREAMS);
    }

    /**
     * The caller must pass a QuicChannel; any other channel fails the cast.
     */
    static SocketAddress remoteSocketAddress(Channel connection) {
        return ((QuicChannel) connection).remoteSocketAddress();
    }

    static SocketAddress localSocketAddress(Channel connection) {
        return ((QuicChannel) connection).localSocketAddress();
    }

    /**
     * Returns null for a non-QUIC channel or one without an SSL engine.
     */
    static SSLSession sslSession(Channel connection) {
        return connection instanceof QuicChannel quic && quic.sslEngine() != null ? quic.sslEngine().getSession()
                : null;
    }

    /**
     * Address validation tokens signed with a key drawn when the server binds: a token is accepted
     * only unchanged, from the address it was issued to, and within {@link #LIFETIME_MS}. Layout:
     * issue time (8 bytes), HMAC-SHA256 of the time, client address and connection id (32 bytes),
     * then the original destination connection id.
     */
    private static final class SignedTokenHandler implements QuicTokenHandler {

        private static final long LIFETIME_MS = 10_000;

        private static final int MAC_LENGTH = 32;

        /** Offset of the original destination connection id in a token. */
        private static final int HEADER_LENGTH = Long.BYTES + MAC_LENGTH;

        private final SecretKeySpec key;

        SignedTokenHandler() {
            byte[] secret = new byte[MAC_LENGTH];
            new SecureRandom().nextBytes(secret);
            this.key = new SecretKeySpec(secret, "HmacSHA256");
        }

        @Override
        public boolean writeToken(ByteBuf out, ByteBuf dcid, InetSocketAddress address) {
            long issued = System.currentTimeMillis();
            byte[] id = ByteBufUtil.getBytes(dcid);
            out.writeLong(issued).writeBytes(mac(issued, address, id)).writeBytes(id);
            return true;
        }

        @Override
        public int validateToken(ByteBuf token, InetSocketAddress address) {
            if (token.readableBytes() < HEADER_LENGTH) {
                return -1;
            }
            int start = token.readerIndex();
            long issued = token.getLong(start);
            long age = System.currentTimeMillis() - issued;
            byte[] mac = ByteBufUtil.getBytes(token, start + Long.BYTES, MAC_LENGTH);
            byte[] id = ByteBufUtil.getBytes(token, start + HEADER_LENGTH, token.readableBytes() - HEADER_LENGTH);
            return age >= 0 && age <= LIFETIME_MS && MessageDigest.isEqual(mac, mac(issued, address, id))
                    ? HEADER_LENGTH
                    : -1;
        }

        @Override
        public int maxTokenLength() {
            return HEADER_LENGTH + Quic.MAX_CONN_ID_LEN;
        }

        private byte[] mac(long issued, InetSocketAddress address, byte[] id) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(this.key);
                mac.update(ByteBuffer.allocate(Long.BYTES).putLong(issued).array());
                mac.update(address.getAddress().getAddress());
                return mac.doFinal(id);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** HTTP/3 client side. */
    static final class Client {

        private final Channel datagramChannel;

        private Client(Channel datagramChannel) {
            this.datagramChannel = datagramChannel;
        }

        /**
         * Creates the client datagram channel and codec.
         * 
         * @param group
         *            The UDP event loop group.
         * @param factory
         *            The SSL context factory, a DefaultSslContextFactory.
         * @param hostnameVerification
         *            Whether to check the server host name against its
         *            certificate.
         * @param idleTimeoutMs
         *            The QUIC idle timeout, in milliseconds.
         */
        static Client create(EventLoopGroup group, SslContextFactory factory, boolean hostnameVerification,
                long idleTimeoutMs)
                throws GeneralSecurityException, IOException, InterruptedException {
            DefaultSslContextFactory defaultFactory = toDefaultFactory(factory);
            // Without a configured trust store, the JDK default trust store is used, since
            // initialising with a null KeyStore selects it.
            TrustManagerFactory tmf = trustManagerFactory(defaultFactory);
            if (tmf == null) {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
            }
            QuicSslContextBuilder builder = QuicSslContextBuilder.forClient().trustManager(tmf)
                    .applicationProtocols(Http3.supportedApplicationProtocols());
            KeyManagerFactory kmf = keyManagerFactory(defaultFactory);
            // A client certificate is offered only when a key store is configured.
            if (kmf != null) {
                builder.keyManager(kmf, null);
            }
            // Host name checking needs the peer host on the engine, which the provider below
            // supplies from the PEER attribute. Null turns off Netty's default client check.
            builder.endpointIdentificationAlgorithm(hostnameVerification ? "HTTPS" : null);
            QuicSslContext sslContext = builder.build();

            ChannelHandler codec = configure(Http3.newQuicClientCodecBuilder(), idleTimeoutMs)
                    .sslEngineProvider(connection -> {
                        // The host and port set by connect feed SNI and host name verification.
                        // Without the attribute, the engine carries no peer information.
                        InetSocketAddress peer = connection.attr(PEER).get();
                        return peer == null ? sslContext.newEngine(connection.alloc())
                                : sslContext.newEngine(connection.alloc(), peer.getHostString(), peer.getPort());
                    }).build();
            // Port 0 binds an ephemeral local port. This single datagram channel carries every
            // connection opened by this client.
            Channel channel = new Bootstrap().group(group).channel(NioDatagramChannel.class).handler(codec).bind(0)
                    .sync().channel();
            return new Client(channel);
        }

        Channel channel() {
            return this.datagramChannel;
        }

        /**
         * Connects to the given target host.
         * 
         * @param host
         *            The host name.
         * @param port
         *            The UDP port.
         * @param timeoutMs
         *            The connection timeout.
         * @return The QUIC connection channel.
         */
        Channel connect(String host, int port, long timeoutMs) throws IOException {
            // The constructor resolves the name, so an unknown host fails here before any packet
            // is sent.
            InetSocketAddress remote = new InetSocketAddress(host, port);
            if (remote.isUnresolved()) {
                throw new UnknownHostException(host);
            }
            Future<QuicChannel> future = QuicChannel.newBootstrap(this.datagramChannel)
                    .attr(PEER, InetSocketAddress.createUnresolved(host, port))
                    .handler(new Http3ClientConnectionHandler()).remoteAddress(remote).connect();
            return NettyFutures.await(future, timeoutMs, "Unable to connect with HTTP/3 to " + host + ":" + port);
        }

        /**
         * Opens a request stream on a connection.
         * 
         * @param connection
         *            The QUIC connection channel.
         * @param handler
         *            The per exchange handler.
         * @param decompressor
         *            The optional response decompressor.
         * @param timeoutMs
         *            The stream opening timeout.
         * @return The stream channel.
         */
        Channel openStream(Channel connection, ChannelHandler handler, ChannelHandler decompressor, long timeoutMs)
                throws IOException {
            // AUTO_READ is off, so reads happen only when the handler asks for them. The
            // decompressor sits after the client-mode codec because it works on HTTP objects.
            Future<QuicStreamChannel> future = Http3.newRequestStreamBootstrap((QuicChannel) connection,
                    new Http3RequestStreamInitializer() {
                        @Override
                        protected void initRequestStream(QuicStreamChannel ch) {
                            ch.pipeline().addLast(new Http3FrameToHttpObjectCodec(false));
                            if (decompressor != null) {
                                ch.pipeline().addLast(decompressor);
                            }
                            ch.pipeline().addLast(Writability.HANDLER);
                            ch.pipeline().addLast(handler);
                        }
                    }).option(ChannelOption.AUTO_READ, false).create();
            return NettyFutures.await(future, timeoutMs, "Unable to open an HTTP/3 stream");
        }
    }

    private static DefaultSslContextFactory toDefaultFactory(SslContextFactory factory) {
        if (factory instanceof DefaultSslContextFactory defaultFactory) {
            return defaultFactory;
        }
        throw new IllegalArgumentException(
                "HTTP/3 only supports the DefaultSslContextFactory, not " + factory.getClass().getName());
    }

    /** Creates the key manager factory of the given SSL context factory. */
    private static KeyManagerFactory keyManagerFactory(DefaultSslContextFactory factory)
            throws GeneralSecurityException, IOException {
        try {
            return factory.createKeyManagerFactory();
        } catch (Exception e) {
            throw asSslException(e, "Unable to load the key store");
        }
    }

    /** Same as {@link #keyManagerFactory} for the trust store. */
    private static TrustManagerFactory trustManagerFactory(DefaultSslContextFactory factory)
            throws GeneralSecurityException, IOException {
        try {
            return factory.createTrustManagerFactory();
        } catch (Exception e) {
            throw asSslException(e, "Unable to load the trust store");
        }
    }

    /**
     * Runtime and security exceptions are rethrown unchanged. An IOException is returned as is,
     * and anything else is wrapped with the message. The return type lets callers write "throw
     * asSslException(...)".
     */
    private static IOException asSslException(Exception e, String message) throws GeneralSecurityException {
        if (e instanceof RuntimeException re) {
            throw re;
        }
        if (e instanceof GeneralSecurityException gse) {
            throw gse;
        }
        if (e instanceof IOException ioe) {
            return ioe;
        }
        return new IOException(message, e);
    }
}
