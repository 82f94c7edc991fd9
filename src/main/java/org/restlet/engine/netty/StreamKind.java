package org.restlet.engine.netty;

/**
 * The HTTP flavor an exchange runs on: HTTP/1.x on the connection itself, or a stream of an HTTP/2
 * or HTTP/3 connection.
 */
enum StreamKind {

    HTTP1("HTTP/1.1", false),

    HTTP2("HTTP/2", true),

    HTTP3("HTTP/3", true);

    private final String version;

    private final boolean stream;

    StreamKind(String version, boolean stream) {
        this.version = version;
        this.stream = stream;
    }

    /** True when the exchange runs on a stream channel whose parent is the connection. */
    boolean isStream() {
        return this.stream;
    }

    /** The protocol version text, such as "HTTP/2". */
    String version() {
        return this.version;
    }
}
