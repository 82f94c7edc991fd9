package org.restlet;

import java.util.List;

import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.connector.ClientHelper;
import org.restlet.engine.netty.HttpClientHelper;

/**
 * A client connector: sends requests through the Netty client helper, started
 * on first use.
 */
public class Client implements Uniform {

    private final Context context;

    private ClientHelper helper;

    private final List<Protocol> protocols;

    /**
     * Constructor with a new context.
     *
     * @param protocol
     *            The protocol, HTTP or HTTPS.
     */
    public Client(Protocol protocol) {
        this(new Context(), protocol);
    }

    /**
     * Constructor.
     *
     * @param context
     *            The context, whose parameters configure the connector.
     * @param protocol
     *            The protocol, HTTP or HTTPS.
     */
    public Client(Context context, Protocol protocol) {
        this.context = context;
        this.protocols = List.of(protocol);
    }

    /**
     * Returns the context.
     *
     * @return The context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Returns the protocols of the client.
     *
     * @return The protocols.
     */
    public List<Protocol> getProtocols() {
        return protocols;
    }

    /**
     * Sends a request and updates the response, starting the client first if
     * needed. A failed start sets a connector error status.
     */
    @Override
    public void handle(Request request, Response response) {
        ClientHelper current;
        try {
            current = startedHelper();
        } catch (Exception e) {
            response.setStatus(Status.CONNECTOR_ERROR_INTERNAL, e);
            return;
        }
        current.handle(request, response);
    }

    /**
     * Starts the client, if not started.
     *
     * @throws Exception
     *             If the helper fails to start.
     */
    public void start() throws Exception {
        startedHelper();
    }

    /**
     * Stops the client, if started.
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

    /** Returns the started helper, creating and starting it when needed (for start and handle). */
    private synchronized ClientHelper startedHelper() throws Exception {
        if (helper == null) {
            ClientHelper started = new HttpClientHelper(this);
            started.start();
            helper = started;
        }
        return helper;
    }
}
