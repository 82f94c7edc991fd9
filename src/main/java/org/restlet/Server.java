package org.restlet;

import org.restlet.data.Protocol;
import org.restlet.engine.connector.ServerHelper;
import org.restlet.engine.netty.HttpServerHelper;

/**
 * A server connector: listens on an address and port and passes each call to
 * its target.
 */
public class Server extends Connector {

    private final String address;

    private volatile int port;

    private final Uniform target;

    /**
     * Constructor listening on all interfaces.
     *
     * @param protocol
     *            The protocol, HTTP or HTTPS.
     * @param port
     *            The port, or 0 for an ephemeral port.
     * @param target
     *            The target of the calls.
     */
    public Server(Protocol protocol, int port, Uniform target) {
        this(protocol, null, port, target);
    }

    /**
     * Constructor.
     *
     * @param protocol
     *            The protocol, HTTP or HTTPS.
     * @param address
     *            The address to listen on, or null for all interfaces.
     * @param port
     *            The port, or 0 for an ephemeral port.
     * @param target
     *            The target of the calls.
     */
    public Server(Protocol protocol, String address, int port, Uniform target) {
        super(new Context(), protocol);
        this.address = address;
        this.port = port;
        this.target = target;
    }

    /**
     * Returns the address to listen on.
     *
     * @return The address, or null for all interfaces.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Returns the port; after a start on port 0, the port actually bound.
     *
     * @return The port.
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the port. Needed by the server helper to record the port actually
     * bound.
     *
     * @param port
     *            The port.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns the target of the calls.
     *
     * @return The target.
     */
    public Uniform getTarget() {
        return target;
    }

    /** Creates a Netty server helper for this server. */
    @Override
    protected ServerHelper createHelper() {
        return new HttpServerHelper(this);
    }
}
