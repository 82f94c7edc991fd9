package org.restlet.data;

import java.util.Locale;
import java.util.Objects;

/**
 * A protocol and its version, such as HTTP 1.1 or HTTPS 2.
 */
public class Protocol {

    /** HTTP 1.1. */
    public static final Protocol HTTP = new Protocol("http", "HTTP", "1.1", 80);

    /** HTTPS 1.1. */
    public static final Protocol HTTPS = new Protocol("https", "HTTPS", "1.1", 443);

    private final String schemeName;

    private final String name;

    private final String version;

    private final int defaultPort;

    /**
     * Creates a protocol.
     *
     * @param schemeName  Lower-case URI scheme, such as "http".
     * @param name        Name, such as "HTTP".
     * @param version     Version, such as "1.1" or "2".
     * @param defaultPort Default port, or -1.
     */
    public Protocol(String schemeName, String name, String version, int defaultPort) {
        this.schemeName = schemeName;
        this.name = name;
        this.version = version;
        this.defaultPort = defaultPort;
    }

    /** Returns HTTP or HTTPS for the scheme "http" or "https" (ignoring case), else null. */
    public static Protocol valueOf(String scheme) {
        if (HTTP.schemeName.equalsIgnoreCase(scheme)) {
            return HTTP;
        } else if (HTTPS.schemeName.equalsIgnoreCase(scheme)) {
            return HTTPS;
        }
        return null;
    }

    /** Returns the protocol of the given scheme and version, such as ("https", "2"); null for a null scheme. */
    public static Protocol valueOf(String scheme, String version) {
        Protocol known = valueOf(scheme);
        if (known != null) {
            return (version == null || known.version.equals(version)) ? known
                    : new Protocol(known.schemeName, known.name, version, known.defaultPort);
        }
        return (scheme == null) ? null : new Protocol(scheme.toLowerCase(Locale.ROOT),
                scheme.toUpperCase(Locale.ROOT), version, -1);
    }

    /** Returns the lower-case URI scheme, such as "http". */
    public String getSchemeName() {
        return schemeName;
    }

    /** Returns the name, such as "HTTP". */
    public String getName() {
        return name;
    }

    /** Returns the version, such as "1.1". */
    public String getVersion() {
        return version;
    }

    /** Returns the default port, or -1. */
    public int getDefaultPort() {
        return defaultPort;
    }

    /** Equal when the scheme names (ignoring case) and the versions are equal. */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Protocol other) && schemeName.equalsIgnoreCase(other.schemeName)
                && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemeName.toLowerCase(Locale.ROOT), version);
    }

    /** Returns the name and version, for logs. */
    @Override
    public String toString() {
        return getName() + "/" + getVersion();
    }
}
