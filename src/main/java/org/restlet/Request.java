package org.restlet;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Conditions;
import org.restlet.data.Cookie;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Range;
import org.restlet.data.Reference;
import org.restlet.util.Series;

/**
 * A request sent by a client to a server: method, references and the request
 * metadata. Collections are created on first use and are live.
 */
public class Request extends Message {

    private volatile BooleanSupplier abortAction;

    private Set<String> accessControlRequestHeaders;

    private Method accessControlRequestMethod;

    private ChallengeResponse challengeResponse;

    private ClientInfo clientInfo;

    private Conditions conditions;

    private Series<Cookie> cookies;

    private final CompletableFuture<Throwable> disconnectSignal = new CompletableFuture<>();

    private Reference hostRef;

    private Method method;

    private Uniform onResponse;

    private Reference originalRef;

    private Protocol protocol;

    private ChallengeResponse proxyChallengeResponse;

    private List<Range> ranges;

    private Reference referrerRef;

    private Reference resourceRef;

    /**
     * Constructor. It calls no overridable method, so that subclasses can
     * initialise their state lazily.
     */
    public Request() {
    }

    /**
     * Constructor.
     *
     * @param method
     *            The method.
     * @param resourceUri
     *            The URI of the target resource.
     */
    public Request(Method method, String resourceUri) {
        this(method, new Reference(resourceUri));
    }

    /**
     * Constructor.
     *
     * @param method
     *            The method.
     * @param resourceRef
     *            The reference of the target resource.
     */
    public Request(Method method, Reference resourceRef) {
        this.method = method;
        this.resourceRef = resourceRef;
    }

    /**
     * Copy constructor, for a request re-sent on a redirect. It copies the
     * method, references, entity (shared), credentials, client info,
     * conditions, cookies, ranges, CORS request fields, cache directives,
     * date, recipients, warnings, trailers, attributes and callbacks.
     *
     * @param request
     *            The request to copy.
     */
    public Request(Request request) {
        this.method = request.getMethod();
        this.resourceRef = request.getResourceRef();
        this.originalRef = request.getOriginalRef();
        this.hostRef = request.getHostRef();
        this.referrerRef = request.getReferrerRef();
        this.protocol = request.getProtocol();
        this.challengeResponse = request.getChallengeResponse();
        this.proxyChallengeResponse = request.getProxyChallengeResponse();
        this.clientInfo = request.getClientInfo();
        this.conditions = request.getConditions();
        this.cookies = new Series<>(Cookie.class);
        this.cookies.addAll(request.getCookies());
        this.ranges = new CopyOnWriteArrayList<>(request.getRanges());
        this.onResponse = request.getOnResponse();
        this.accessControlRequestHeaders = new CopyOnWriteArraySet<>(
                request.getAccessControlRequestHeaders());
        this.accessControlRequestMethod = request.getAccessControlRequestMethod();
        super.getCacheDirectives().addAll(request.getCacheDirectives());
        super.setDate(request.getDate());
        super.getRecipientsInfo().addAll(request.getRecipientsInfo());
        super.getWarnings().addAll(request.getWarnings());
        super.getTrailers().addAll(request.getTrailers());
        super.setEntity(request.getEntity());
        super.setOnSent(request.getOnSent());
        super.getAttributes().putAll(request.getAttributes());
    }

    /**
     * Aborts the exchange through the action set by the connector.
     *
     * @return True if the exchange was aborted.
     */
    public boolean abort() {
        BooleanSupplier action = abortAction;
        return action != null && action.getAsBoolean();
    }

    /**
     * Sets the action that aborts the exchange in flight.
     *
     * @param abortAction
     *            The action, or null to clear it.
     */
    public void setAbortAction(BooleanSupplier abortAction) {
        this.abortAction = abortAction;
    }

    /**
     * Flushes the buffered data of the exchange. A request bound to no
     * connection holds no buffer, so there is nothing to flush; connectors
     * override this.
     *
     * @throws IOException
     *             If the flush fails.
     */
    public void flushBuffers() throws IOException {
        // No connection, no buffer: see the Javadoc.
    }

    /**
     * Returns the modifiable set of CORS request header names.
     *
     * @return The header names.
     */
    public synchronized Set<String> getAccessControlRequestHeaders() {
        if (accessControlRequestHeaders == null) {
            accessControlRequestHeaders = new CopyOnWriteArraySet<>();
        }
        return accessControlRequestHeaders;
    }

    /**
     * Sets the CORS request header names.
     *
     * @param accessControlRequestHeaders
     *            The header names.
     */
    public synchronized void setAccessControlRequestHeaders(Set<String> accessControlRequestHeaders) {
        this.accessControlRequestHeaders = accessControlRequestHeaders;
    }

    /**
     * Returns the CORS request method.
     *
     * @return The method, or null.
     */
    public Method getAccessControlRequestMethod() {
        return accessControlRequestMethod;
    }

    /**
     * Sets the CORS request method.
     *
     * @param accessControlRequestMethod
     *            The method.
     */
    public void setAccessControlRequestMethod(Method accessControlRequestMethod) {
        this.accessControlRequestMethod = accessControlRequestMethod;
    }

    /**
     * Returns the credentials for the origin server.
     *
     * @return The credentials, or null.
     */
    public ChallengeResponse getChallengeResponse() {
        return challengeResponse;
    }

    /**
     * Sets the credentials for the origin server.
     *
     * @param challengeResponse
     *            The credentials, or null.
     */
    public void setChallengeResponse(ChallengeResponse challengeResponse) {
        this.challengeResponse = challengeResponse;
    }

    /**
     * Returns the client information.
     *
     * @return The client information.
     */
    public synchronized ClientInfo getClientInfo() {
        if (clientInfo == null) {
            clientInfo = new ClientInfo();
        }
        return clientInfo;
    }

    /**
     * Returns the conditions of the request.
     *
     * @return The conditions.
     */
    public synchronized Conditions getConditions() {
        if (conditions == null) {
            conditions = new Conditions();
        }
        return conditions;
    }

    /**
     * Returns the modifiable series of cookies.
     *
     * @return The cookies.
     */
    public synchronized Series<Cookie> getCookies() {
        if (cookies == null) {
            cookies = new Series<>(Cookie.class);
        }
        return cookies;
    }

    /**
     * Returns the signal completed, once, when the connection of the exchange
     * is lost; it carries the cause.
     *
     * @return The disconnect signal.
     */
    public CompletableFuture<Throwable> getDisconnectSignal() {
        return disconnectSignal;
    }

    /**
     * Notifies that the connection of the exchange was lost. Only the first
     * notice completes the disconnect signal.
     *
     * @param cause
     *            The cause.
     */
    public void notifyDisconnect(Throwable cause) {
        disconnectSignal.complete(cause);
    }

    /**
     * Returns the host reference (Host header).
     *
     * @return The host reference, or null to derive it from the resource.
     */
    public Reference getHostRef() {
        return hostRef;
    }

    /**
     * Sets the host reference.
     *
     * @param hostRef
     *            The host reference, or null.
     */
    public void setHostRef(Reference hostRef) {
        this.hostRef = hostRef;
    }

    /**
     * Sets the host reference from its URI text.
     *
     * @param hostUri
     *            The host URI, such as "http://example.com:8080", or null.
     */
    public void setHostRef(String hostUri) {
        this.hostRef = (hostUri == null) ? null : new Reference(hostUri);
    }

    /**
     * Returns the method.
     *
     * @return The method.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * Sets the method.
     *
     * @param method
     *            The method.
     */
    public void setMethod(Method method) {
        this.method = method;
    }

    /**
     * Tells whether the response is delivered through the onResponse callback.
     *
     * @return True when an onResponse callback is set.
     */
    public boolean isAsynchronous() {
        return onResponse != null;
    }

    /**
     * Returns the callback that receives the response of an asynchronous
     * request.
     *
     * @return The callback, or null.
     */
    public Uniform getOnResponse() {
        return onResponse;
    }

    /**
     * Sets the callback that receives the response, which makes the request
     * asynchronous.
     *
     * @param onResponse
     *            The callback, or null.
     */
    public void setOnResponse(Uniform onResponse) {
        this.onResponse = onResponse;
    }

    /**
     * Returns the reference as sent by the client, before any proxy rewrite.
     *
     * @return The original reference.
     */
    public Reference getOriginalRef() {
        return originalRef;
    }

    /**
     * Sets the original reference.
     *
     * @param originalRef
     *            The original reference.
     */
    public void setOriginalRef(Reference originalRef) {
        this.originalRef = originalRef;
    }

    /**
     * Returns the protocol of the request.
     *
     * @return The protocol.
     */
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Sets the protocol of the request.
     *
     * @param protocol
     *            The protocol.
     */
    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Returns the credentials for the proxy.
     *
     * @return The credentials, or null.
     */
    public ChallengeResponse getProxyChallengeResponse() {
        return proxyChallengeResponse;
    }

    /**
     * Sets the credentials for the proxy.
     *
     * @param proxyChallengeResponse
     *            The credentials, or null.
     */
    public void setProxyChallengeResponse(ChallengeResponse proxyChallengeResponse) {
        this.proxyChallengeResponse = proxyChallengeResponse;
    }

    /**
     * Returns the modifiable list of ranges.
     *
     * @return The ranges.
     */
    public synchronized List<Range> getRanges() {
        if (ranges == null) {
            ranges = new CopyOnWriteArrayList<>();
        }
        return ranges;
    }

    /**
     * Returns the referrer reference.
     *
     * @return The referrer, or null.
     */
    public Reference getReferrerRef() {
        return referrerRef;
    }

    /**
     * Sets the referrer reference.
     *
     * @param referrerRef
     *            The referrer, or null.
     */
    public void setReferrerRef(Reference referrerRef) {
        this.referrerRef = referrerRef;
    }

    /**
     * Returns the reference of the target resource.
     *
     * @return The resource reference.
     */
    public Reference getResourceRef() {
        return resourceRef;
    }

    /**
     * Sets the reference of the target resource.
     *
     * @param resourceRef
     *            The resource reference.
     */
    public void setResourceRef(Reference resourceRef) {
        this.resourceRef = resourceRef;
    }
}
