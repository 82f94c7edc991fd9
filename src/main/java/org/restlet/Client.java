package org.restlet;

import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.engine.connector.ClientHelper;
import org.restlet.engine.netty.HttpClientHelper;

/**
 * A client connector: sends requests through the Netty client helper, started
 * on first use.
 */
public class Client extends Connector implements Uniform {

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
        super(context, protocol);
    }

    /**
     * Sends a request and updates the response, starting the client first if
     * needed. A failed start sets a connector error status.
     */
    @Override
    public void handle(Request request, Response response) {
        ClientHelper current;
        try {
            current = (ClientHelper) startedHelper();
        } catch (Exception e) {
            response.setStatus(Status.CONNECTOR_ERROR_INTERNAL, e);
            return;
        }
        current.handle(request, response);
    }

    /** Creates a Netty client helper for this client. */
    @Override
    protected ClientHelper createHelper() {
        return new HttpClientHelper(this);
    }
}
