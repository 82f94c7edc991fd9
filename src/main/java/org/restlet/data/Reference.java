package org.restlet.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI reference (RFC 3986), absolute or relative; a relative reference resolves against its
 * base reference.
 */
public class Reference {

    /** RFC 3986 appendix B, with the scheme syntax of section 3.1. */
    private static final Pattern SYNTAX = Pattern.compile(
            "^(?:([A-Za-z][A-Za-z0-9+.-]*):)?(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(?:#(.*))?$",
            Pattern.DOTALL);

    private final String text;

    private final String scheme;

    private final String authority;

    private final String path;

    private final String query;

    private final String fragment;

    private volatile Reference baseRef;

    /** Parses a URI reference; null is taken as empty. */
    public Reference(String uri) {
        this.text = (uri == null) ? "" : uri;
        Matcher m = SYNTAX.matcher(this.text);
        if (!m.matches()) {
            // Unreachable: every component of the pattern is optional and the last one takes any text.
            throw new IllegalArgumentException("Invalid URI reference: " + uri);
        }
        this.scheme = m.group(1);
        this.authority = m.group(2);
        this.path = m.group(3);
        this.query = m.group(4);
        this.fragment = m.group(5);
    }

    /** Parses a URI reference that is relative to the given base. */
    public Reference(Reference baseRef, String uri) {
        this(uri);
        this.baseRef = baseRef;
    }

    /** Creates a copy of a reference that is relative to the given base. */
    public Reference(Reference baseRef, Reference ref) {
        this(baseRef, ref.text);
    }

    /** Returns the base reference (may be null). */
    public Reference getBaseRef() {
        return baseRef;
    }

    /** Sets the base reference that a relative reference resolves against. */
    public void setBaseRef(Reference baseRef) {
        this.baseRef = baseRef;
    }

    /** Returns the scheme as written, or null for a relative reference. */
    public String getScheme() {
        return scheme;
    }

    /** Returns Protocol.HTTP or Protocol.HTTPS for those schemes, else null. */
    public Protocol getSchemeProtocol() {
        return Protocol.valueOf(scheme);
    }

    /** Returns the host, an IPv6 literal without brackets; null when absent or empty. */
    public String getHostDomain() {
        if (authority == null) {
            return null;
        }
        String hostPort = hostPort();
        String host;
        if (hostPort.startsWith("[")) {
            int close = hostPort.indexOf(']');
            host = hostPort.substring(1, (close == -1) ? hostPort.length() : close);
        } else {
            int colon = hostPort.indexOf(':');
            host = (colon == -1) ? hostPort : hostPort.substring(0, colon);
        }
        return host.isEmpty() ? null : host;
    }

    /** Returns the explicit port, or -1 when absent, empty or not a number. */
    public int getHostPort() {
        if (authority == null) {
            return -1;
        }
        String hostPort = hostPort();
        int colon = hostPort.indexOf(':', Math.max(hostPort.indexOf(']'), 0));
        if (colon == -1 || colon == hostPort.length() - 1) {
            return -1;
        }
        String port = hostPort.substring(colon + 1);
        for (int i = 0; i < port.length(); i++) {
            if (port.charAt(i) < '0' || port.charAt(i) > '9') {
                return -1;
            }
        }
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return -1; // Too many digits.
        }
    }

    /** Returns the authority without its user information. */
    private String hostPort() {
        return authority.substring(authority.lastIndexOf('@') + 1);
    }

    /** Returns the path; never null, empty when absent. */
    public String getPath() {
        return path;
    }

    /** Returns the query without '?', or null when absent. */
    public String getQuery() {
        return query;
    }

    /** Returns true if the reference has no scheme. */
    public boolean isRelative() {
        return scheme == null;
    }

    /** Returns true if the reference has a scheme. */
    public boolean isAbsolute() {
        return scheme != null;
    }

    /**
     * Resolves this reference against its base reference (RFC 3986 section 5.2).
     *
     * @return This reference when it is absolute or has no base, else the resolved reference.
     */
    public Reference getTargetRef() {
        Reference base = baseRef;
        if (isAbsolute() || base == null) {
            return this;
        }
        base = base.getTargetRef();
        String targetAuthority;
        String targetPath;
        String targetQuery;
        if (authority != null) {
            targetAuthority = authority;
            targetPath = removeDotSegments(path);
            targetQuery = query;
        } else {
            targetAuthority = base.authority;
            if (path.isEmpty()) {
                targetPath = base.path;
                targetQuery = (query != null) ? query : base.query;
            } else {
                targetPath = removeDotSegments(path.startsWith("/") ? path : merge(base, path));
                targetQuery = query;
            }
        }
        return new Reference(recompose(base.scheme, targetAuthority, targetPath, targetQuery, fragment));
    }

    /** Returns the reference text as given (relative text for a relative reference). */
    @Override
    public String toString() {
        return text;
    }

    /** Equal when the texts are equal. */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Reference other) && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    /** RFC 3986 section 5.2.3. */
    private static String merge(Reference base, String relativePath) {
        if (base.authority != null && base.path.isEmpty()) {
            return "/" + relativePath;
        }
        return base.path.substring(0, base.path.lastIndexOf('/') + 1) + relativePath;
    }

    /** RFC 3986 section 5.2.4. */
    private static String removeDotSegments(String input) {
        String in = input;
        StringBuilder out = new StringBuilder();
        while (!in.isEmpty()) {
            if (in.startsWith("../")) {
                in = in.substring(3);
            } else if (in.startsWith("./") || in.startsWith("/./")) {
                in = in.substring(2);
            } else if (in.equals("/.")) {
                in = "/";
            } else if (in.startsWith("/../") || in.equals("/..")) {
                in = "/" + in.substring(Math.min(4, in.length()));
                out.setLength(Math.max(out.lastIndexOf("/"), 0));
            } else if (in.equals(".") || in.equals("..")) {
                in = "";
            } else {
                int next = in.indexOf('/', 1);
                int end = (next == -1) ? in.length() : next;
                out.append(in, 0, end);
                in = in.substring(end);
            }
        }
        return out.toString();
    }

    /** RFC 3986 section 5.3. */
    private static String recompose(String scheme, String authority, String path, String query,
            String fragment) {
        StringBuilder sb = new StringBuilder();
        if (scheme != null) {
            sb.append(scheme).append(':');
        }
        if (authority != null) {
            sb.append("//").append(authority);
        }
        sb.append(path);
        if (query != null) {
            sb.append('?').append(query);
        }
        if (fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }
}
