package org.restlet.engine.netty;

/**
 * Checks once whether HTTP/3 can run: the optional Netty QUIC and HTTP/3 classes must be present
 * and the native QUIC library must load. Http3Support is loaded only after the classes are found.
 */
final class Http3Availability {

    private static final String[] REQUIRED_CLASSES = { "io.netty.handler.codec.quic.Quic",
            "io.netty.handler.codec.quic.QuicChannel", "io.netty.handler.codec.http3.Http3" };

    private static boolean checked;

    /** The cached failure, or null when HTTP/3 is available. */
    private static IllegalStateException failure;

    private Http3Availability() {
    }

    /**
     * Throws an IllegalStateException explaining why HTTP/3 cannot be used, if it cannot.
     */
    static synchronized void ensureAvailable() {
        if (!checked) {
            failure = check();
            checked = true;
        }
        if (failure != null) {
            // A fresh exception per call gives each caller its own stack trace.
            throw new IllegalStateException(failure.getMessage(), failure.getCause());
        }
    }

    private static IllegalStateException check() {
        ClassLoader loader = Http3Availability.class.getClassLoader();
        for (String name : REQUIRED_CLASSES) {
            try {
                Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                return new IllegalStateException("HTTP/3 requires the Netty modules netty-codec-http3 and "
                        + "netty-codec-native-quic on the class path; " + name + " is missing", e);
            }
        }
        try {
            Http3Support.ensureNativeLibrary();
            return null;
        } catch (IllegalStateException e) {
            return e;
        } catch (LinkageError e) {
            return new IllegalStateException("HTTP/3 is not available: the Netty QUIC classes cannot be loaded",
                    e);
        }
    }
}
