package org.restlet.engine.connector;

import java.util.List;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Protocol;

/**
 * Base of client connector helpers: sends calls for the helped client.
 */
public abstract class ClientHelper extends ConnectorHelper<Client> {

    /**
     * Constructor.
     *
     * @param client
     *            The helped client.
     */
    protected ClientHelper(Client client) {
        super(client);
    }

    @Override
    public Context getContext() {
        return getHelped().getContext();
    }

    @Override
    public List<Protocol> getProtocols() {
        return getHelped().getProtocols();
    }

    /**
     * Sends a request and updates the response.
     *
     * @param request
     *            The request.
     * @param response
     *            The response.
     */
    public abstract void handle(Request request, Response response);
}
