package org.restlet;

import java.util.List;

import org.restlet.data.Protocol;
import org.restlet.engine.connector.ConnectorHelper;

/**
 * Base of the server and client connectors: a context whose parameters
 * configure the connector, its protocols, and the helper that runs it.
 */
public abstract class Connector {

    private final Context context;

    private ConnectorHelper<?> helper;

    private final List<Protocol> protocols;

    /**
     * Constructor.
     *
     * @param context
     *            The context, whose parameters configure the connector.
     * @param protocol
     *            The protocol, HTTP or HTTPS.
     */
    protected Connector(Context context, Protocol protocol) {
        this.context = context;
        this.protocols = List.of(protocol);
    }

    /**
     * Creates the helper that runs this connector.
     *
     * @return The new helper.
     */
    protected abstract ConnectorHelper<?> createHelper();

    /**
     * Returns the context.
     *
     * @return The context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Returns the protocols of the connector.
     *
     * @return The protocols.
     */
    public List<Protocol> getProtocols() {
        return protocols;
    }

    /**
     * Returns the started helper, creating and starting it when needed.
     *
     * @return The started helper.
     * @throws Exception
     *             If the helper fails to start.
     */
    protected synchronized ConnectorHelper<?> startedHelper() throws Exception {
        if (helper == null) {
            ConnectorHelper<?> started = createHelper();
            started.start();
            helper = started;
        }
        return helper;
    }

    /**
     * Starts the connector, if not started.
     *
     * @throws Exception
     *             If the helper fails to start.
     */
    public void start() throws Exception {
        startedHelper();
    }

    /**
     * Stops the connector, if started.
     *
     * @throws Exception
     *             If the helper fails to stop.
     */
    public synchronized void stop() throws Exception {
        if (helper != null) {
            try {
                helper.stop();
            } finally {
                helper = null;
            }
        }
    }
}
