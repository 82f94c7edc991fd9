package org.restlet.engine.netty;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Server;

/**
 * The Netty HTTP server helper. The server parameter {@code http.protocols}
 * lists the HTTP versions, HTTP1_1, HTTP2 and HTTP3, in preference order
 * (default HTTP1_1); TLS is used when the server's protocol is HTTPS.
 */
public class HttpServerHelper extends NettyServerHelper {

    /**
     * Constructor.
     *
     * @param server
     *            The helped server.
     */
    public HttpServerHelper(Server server) {
        super(server);
    }

    /**
     * Maps {@code http.protocols} to ALPN tokens, in order and without
     * repeats.
     *
     * @throws IllegalArgumentException
     *             For an unknown version name.
     */
    @Override
    protected List<String> getApplicationProtocols() {
        List<String> result = new ArrayList<>();
        for (String name : getHelpedParameters().getFirstValue("http.protocols", "HTTP1_1").split(",")) {
            String token = switch (name.trim()) {
                case "HTTP1_1" -> HTTP_1_1;
                case "HTTP2" -> HTTP_2;
                case "HTTP3" -> HTTP_3;
                default -> throw new IllegalArgumentException("Unknown HTTP protocol in http.protocols: " + name);
            };
            if (!result.contains(token)) {
                result.add(token);
            }
        }
        return result;
    }

    @Override
    protected boolean isConfidential() {
        return getProtocols().stream().anyMatch(p -> "https".equalsIgnoreCase(p.getSchemeName()));
    }
}
