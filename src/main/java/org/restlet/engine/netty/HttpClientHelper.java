package org.restlet.engine.netty;

import org.restlet.Client;

/**
 * The Netty HTTP and HTTPS client helper; the URI scheme of each request
 * decides TLS.
 */
public class HttpClientHelper extends NettyClientHelper {

    /**
     * Constructor.
     *
     * @param client
     *            The helped client.
     */
    public HttpClientHelper(Client client) {
        super(client);
    }
}
