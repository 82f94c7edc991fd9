package org.restlet.engine.ssl;

import javax.net.ssl.SSLContext;

/**
 * Creates the SSL contexts of secure connectors.
 */
public abstract class SslContextFactory {

    /**
     * Creates an initialised SSL context.
     *
     * @return The SSL context.
     * @throws Exception
     *             If the context cannot be created.
     */
    public abstract SSLContext createSslContext() throws Exception;
}
