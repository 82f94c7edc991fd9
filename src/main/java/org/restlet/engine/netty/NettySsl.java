package org.restlet.engine.netty;

import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Netty SSL/TLS wiring: wraps a JDK {@link javax.net.ssl.SSLContext} into a
 * Netty {@link JdkSslContext} and builds ALPN configurations.
 */
final class NettySsl {

    /**
     * Static helpers only; never instantiated.
     */
    private NettySsl() {
    }

    /**
     * Wraps a JDK {@link SSLContext} into a Netty {@link SslContext} configured for the engine's mode:
     * the JDK-enabled cipher suites, the identity cipher-suite filter (pass-through), and the
     * JDK-enabled protocols.
     *
     * @param context    the initialized JDK context
     * @param client     true for an outbound client engine, false for an inbound server engine
     * @param apn        the ALPN configuration ({@link ApplicationProtocolConfig#DISABLED} for no ALPN)
     * @param clientAuth the client-authentication mode (server side; ignored by clients)
     * @return the Netty JDK-backed SslContext
     */
    public static SslContext newContext(SSLContext context, boolean client,
            ApplicationProtocolConfig apn, ClientAuth clientAuth) {
        // A sample engine supplies the enabled cipher suites and protocols,
        // which are then applied to each engine that Netty creates.
        SSLEngine sample = context.createSSLEngine();
        // Must be set before reading enabled suites and protocols, because the JDK may enable
        // different sets for client and server mode.
        sample.setUseClientMode(client);

        List<String> ciphers = Arrays.asList(sample.getEnabledCipherSuites());
        String[] protocols = sample.getEnabledProtocols();

        // The final false turns off startTls, so the first message is not sent in the clear.
        return new JdkSslContext(context, client, ciphers,
                IdentityCipherSuiteFilter.INSTANCE, apn, clientAuth, protocols, false);
    }

    /**
     * A Netty ALPN configuration advertising the given protocols, most-preferred first, with
     * the {@code NO_ADVERTISE} selector failure behavior and the {@code ACCEPT} selected-listener
     * failure behavior.
     *
     * @param protocols the ALPN-supported protocols, e.g. {@code [h2, http/1.1]}
     * @return the ALPN config
     */
    public static ApplicationProtocolConfig alpn(List<String> protocols) {
        // List order is preference order; NO_ADVERTISE means no protocol is selected when nothing
        // overlaps.
        return new ApplicationProtocolConfig(
                ApplicationProtocolConfig.Protocol.ALPN,
                ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                protocols);
    }
}
