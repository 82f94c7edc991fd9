package org.restlet.engine.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFactory;
import io.netty.resolver.AddressResolverGroup;

import java.net.SocketAddress;

/**
 * Client transport providing, for each host:port pair, a route made of a
 * channel factory and an address resolver.
 */
public interface NettyClientTransport {

    /** Context attribute holding the client transport. */
    String ATTRIBUTE = "org.restlet.engine.netty.clientTransport";

    /**
     * Computes the connection route to the given host:port pair.
     * 
     * @param host
     *            The host name to join, possibly unresolved.
     * @param port
     *            The port.
     * @return The connection route to the host:port pair.
     */
    Route route(String host, int port);

    /**
     * The route to a given host:port pair.
     * 
     * @param channelFactory
     *            The channel factory allocating the channel.
     * @param resolver
     *            The address resolver.
     */
    record Route(ChannelFactory<? extends Channel> channelFactory,
            AddressResolverGroup<? extends SocketAddress> resolver) {
    }

}
