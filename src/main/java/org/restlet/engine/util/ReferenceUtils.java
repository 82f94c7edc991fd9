package org.restlet.engine.util;

import java.util.Locale;

import org.restlet.Request;
import org.restlet.data.Header;
import org.restlet.data.Reference;
import org.restlet.engine.header.HeaderReader;
import org.restlet.util.Series;

/**
 * Reference helpers of the HTTP connectors.
 */
public final class ReferenceUtils {

    private ReferenceUtils() {
    }

    /**
     * Returns the reference of a request as the client saw it, before any proxy: the resource
     * reference with the scheme of {@code X-Forwarded-Proto} and the authority of
     * {@code X-Forwarded-Host} when they are present.
     *
     * @param resourceRef
     *            The resource reference of the request.
     * @param headers
     *            The request headers.
     * @return The original reference.
     */
    public static Reference getOriginalRef(Reference resourceRef, Series<Header> headers) {
        final Reference target = target(resourceRef);
        String proto = HeaderReader.split(headers.getFirstValue("X-Forwarded-Proto", true), ",", false).stream()
                .findFirst().orElse(null);
        if ((proto != null) && !proto.equalsIgnoreCase("http") && !proto.equalsIgnoreCase("https")) {
            proto = null;
        }
        String host = HeaderReader.split(headers.getFirstValue("X-Forwarded-Host", true), ",", false).stream()
                .findFirst().orElse(null);
        // A host carrying URI delimiters would change the path of the reference, so it is ignored.
        if ((host != null) && !host.matches("[^/?#@\\s]+")) {
            host = null;
        }
        if (((proto == null) && (host == null)) || target.isRelative()) {
            return target;
        }
        final String scheme = (proto != null) ? proto.toLowerCase(Locale.ROOT) : target.getScheme();
        final String authority = (host != null) ? host : formatHost(target);
        return new Reference(scheme + "://" + authority + originForm(target));
    }

    /**
     * Returns the reference the client sends the request to: the resource reference resolved
     * against its base, or against the request's host reference when it has no base.
     *
     * @param resourceRef
     *            The resource reference.
     * @param request
     *            The request.
     * @return The absolute target reference.
     */
    public static Reference update(Reference resourceRef, Request request) {
        if (resourceRef == null) {
            throw new IllegalArgumentException("The request has no resource reference");
        }
        if (resourceRef.isRelative() && (resourceRef.getBaseRef() == null) && (request.getHostRef() != null)) {
            return new Reference(request.getHostRef(), resourceRef).getTargetRef();
        }
        return target(resourceRef);
    }

    /**
     * Formats the request-target: the absolute form (scheme, host, port, path and query) when the
     * request goes through a forward proxy, the origin form (path and query) otherwise.
     *
     * @param resourceRef
     *            The resource reference.
     * @param isProxied
     *            True when the request goes through a forward proxy.
     * @param request
     *            The request.
     * @return The request-target.
     */
    public static String format(Reference resourceRef, boolean isProxied, Request request) {
        final Reference target = update(resourceRef, request);
        return isProxied ? target.getScheme() + "://" + formatHost(target) + originForm(target) : originForm(target);
    }

    /**
     * Formats the host and explicit port of a reference, IPv6 literals in brackets, without any
     * user information. Needed by {@link #format} and by the Host header of
     * {@code HeaderUtils.addRequestHeaders}.
     *
     * @param ref
     *            The absolute reference.
     * @return The host, with ":port" when the reference names a port.
     */
    public static String formatHost(Reference ref) {
        String host = ref.getHostDomain();
        if (host == null) {
            host = "";
        } else if (host.indexOf(':') >= 0) {
            host = "[" + host + "]";
        }
        return (ref.getHostPort() == -1) ? host : host + ":" + ref.getHostPort();
    }

    /** Returns the reference resolved against its base, or itself when it has no base. */
    private static Reference target(Reference ref) {
        return (ref.isRelative() && (ref.getBaseRef() == null)) ? ref : ref.getTargetRef();
    }

    /** Returns the path ("/" when empty) and the query of a reference. */
    private static String originForm(Reference ref) {
        final String path = ref.getPath();
        final String query = ref.getQuery();
        return (((path == null) || path.isEmpty()) ? "/" : path) + ((query == null) ? "" : "?" + query);
    }
}
