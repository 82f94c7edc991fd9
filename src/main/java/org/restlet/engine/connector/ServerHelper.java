package org.restlet.engine.connector;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;

/**
 * Base of server connector helpers: passes calls to the helped server's
 * target.
 */
public class ServerHelper extends ConnectorHelper<Server> {

    /**
     * Constructor.
     *
     * @param server
     *            The helped server.
     */
    protected ServerHelper(Server server) {
        super(server);
    }

    /**
     * Passes a call to the helped server's target with the server context as
     * the current context. The context stays current for the rest of the
     * call, so delivery callbacks capture it; the dispatcher clears it.
     *
     * @param request
     *            The request.
     * @param response
     *            The response.
     */
    public void handle(Request request, Response response) {
        Context.setCurrent(getContext());
        getHelped().getTarget().handle(request, response);
    }

    /**
     * Records the port actually bound, so the server reports it.
     *
     * @param port
     *            The bound port.
     */
    protected void setEphemeralPort(int port) {
        getHelped().setPort(port);
    }
}
