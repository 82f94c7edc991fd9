package org.restlet.engine.netty;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpRequest;

import java.util.Map;
import java.util.logging.Logger;

import org.restlet.data.Parameter;
import org.restlet.util.Series;

/**
 * Context captured at the moment of a 101 Switching Protocols handoff,
 * so the application can wire the negotiated {@link Channel} into its
 * own protocol layer.
 */
public final class NettyUpgradeContext {

    /** The channel after the 101 response has been written. */
    private final Channel channel;

    /** The upgrade request, preserved for app-level inspection. */
    private final HttpRequest request;

    /** True if the underlying connection was TLS-secured. */
    private final boolean confidential;

    /** The server helper, for its parameters, attributes and logger. */
    private final NettyServerHelper helper;

    /**
     * Constructor.
     *
     * @param channel
     *            The channel after switching.
     * @param request
     *            The upgrade request.
     * @param confidential
     *            Whether the connection was TLS.
     * @param helper
     *            The server helper.
     */
    NettyUpgradeContext(Channel channel, HttpRequest request,
            boolean confidential, NettyServerHelper helper) {
        // Only package code can construct this, and every field is final, so an instance's
        // references never change.
        this.channel = channel;
        this.request = request;
        this.confidential = confidential;
        this.helper = helper;
    }

    /**
     * Returns the channel after the 101 Switching Protocols response
     * has been written. The application owns the pipeline going forward:
     * add its own handlers (e.g. a {@code WebSocketServerProtocolHandler}),
     * read/write on it, and close it when done.
     *
     * @return The negotiated channel.
     */
    public Channel getChannel() {
        return channel;
    }

    /**
     * Returns the original upgrade request. Use it to inspect headers
     * (e.g. {@code Sec-WebSocket-Key}, {@code Sec-WebSocket-Protocol})
     * or method/URI before handing off to the application protocol.
     *
     * @return The upgrade request, already parsed by Netty.
     */
    public HttpRequest getRequest() {
        return request;
    }

    /**
     * Returns true if the underlying connection is TLS-secured. Useful
     * for choosing {@code ws://} vs {@code wss://} scheme in protocol
     * negotiation.
     *
     * @return True if confidential.
     */
    public boolean isConfidential() {
        return confidential;
    }

    /**
     * Returns the helped server's parameters. Integrator apps can use
     * these to read their own configuration knobs.
     *
     * @return The parameters.
     */
    public Series<Parameter> getParameters() {
        // Parameters are read from the helper on each call rather than captured when the handoff
        // happens.
        return helper.getHelpedParameters();
    }

    /**
     * Returns the helper's attributes.
     *
     * @return The attributes map.
     */
    public Map<String, Object> getAttributes() {
        return helper.getAttributes();
    }

    /**
     * Returns the connector's idle timeout in milliseconds.
     *
     * @return The idle timeout.
     */
    public long getIdleTimeout() {
        // Parsed on every call, so a changed parameter shows up here; a non-integer value throws
        // NumberFormatException. The int result is widened to long.
        return helper.getConnectorIdleTimeout();
    }

    /**
     * Returns the helper's logger.
     *
     * @return The logger.
     */
    public Logger getLogger() {
        // The helper's logger, so upgrade-related messages share the server's log configuration.
        return helper.getLogger();
    }
}
