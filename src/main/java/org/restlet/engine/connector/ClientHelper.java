package org.restlet.engine.connector;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;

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
