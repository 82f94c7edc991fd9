package org.restlet;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.data.AuthenticationInfo;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.CookieSetting;
import org.restlet.data.Dimension;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.ServerInfo;
import org.restlet.data.Status;
import org.restlet.util.Series;

/**
 * The response to a request: status and response metadata. Collections are
 * created on first use and are live.
 */
public class Response extends Message {

    private Set<Method> allowedMethods;

    private AuthenticationInfo authenticationInfo;

    private List<ChallengeRequest> challengeRequests;

    private Series<CookieSetting> cookieSettings;

    private final CompletableFuture<Throwable> deliverySignal = new CompletableFuture<>();

    private Set<Dimension> dimensions;

    private Reference locationRef;

    private Protocol protocol;

    private List<ChallengeRequest> proxyChallengeRequests;

    private Request request;

    private Date retryAfter;

    private ServerInfo serverInfo;

    private volatile Status status = Status.SUCCESS_OK;

    /**
     * Constructor.
     *
     * @param request
     *            The request answered.
     */
    public Response(Request request) {
        this.request = request;
    }

    /**
     * Returns the modifiable set of allowed methods (Allow).
     *
     * @return The allowed methods.
     */
    public synchronized Set<Method> getAllowedMethods() {
        if (allowedMethods == null) {
            allowedMethods = new CopyOnWriteArraySet<>();
        }
        return allowedMethods;
    }

    /**
     * Returns the authentication information (Authentication-Info).
     *
     * @return The authentication information, or null.
     */
    public AuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    /**
     * Sets the authentication information.
     *
     * @param authenticationInfo
     *            The authentication information, or null.
     */
    public void setAuthenticationInfo(AuthenticationInfo authenticationInfo) {
        this.authenticationInfo = authenticationInfo;
    }

    /**
     * Returns the modifiable list of challenges (WWW-Authenticate).
     *
     * @return The challenges.
     */
    public synchronized List<ChallengeRequest> getChallengeRequests() {
        if (challengeRequests == null) {
            challengeRequests = new CopyOnWriteArrayList<>();
        }
        return challengeRequests;
    }

    /**
     * Returns the modifiable series of cookie settings (Set-Cookie).
     *
     * @return The cookie settings.
     */
    public synchronized Series<CookieSetting> getCookieSettings() {
        if (cookieSettings == null) {
            cookieSettings = new Series<>(CookieSetting.class);
        }
        return cookieSettings;
    }

    /**
     * Returns the signal completed, once, when the delivery of the response
     * ends; it carries the failure, or null when the response was delivered.
     *
     * @return The delivery signal.
     */
    public CompletableFuture<Throwable> getDeliverySignal() {
        return deliverySignal;
    }

    /**
     * Notifies the end of the delivery. Only the first notice completes the
     * delivery signal.
     *
     * @param failure
     *            The failure, or null when the response was delivered.
     */
    public void notifyDelivered(Throwable failure) {
        deliverySignal.complete(failure);
    }

    /**
     * Returns the modifiable set of dimensions the response varies on (Vary).
     *
     * @return The dimensions.
     */
    public synchronized Set<Dimension> getDimensions() {
        if (dimensions == null) {
            dimensions = new CopyOnWriteArraySet<>();
        }
        return dimensions;
    }

    /**
     * Returns the location reference (Location).
     *
     * @return The location, or null.
     */
    public Reference getLocationRef() {
        return locationRef;
    }

    /**
     * Sets the location reference.
     *
     * @param locationRef
     *            The location, or null.
     */
    public void setLocationRef(Reference locationRef) {
        this.locationRef = locationRef;
    }

    /**
     * Returns the protocol of the response.
     *
     * @return The protocol.
     */
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Sets the protocol of the response.
     *
     * @param protocol
     *            The protocol.
     */
    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Returns the modifiable list of proxy challenges (Proxy-Authenticate).
     *
     * @return The proxy challenges.
     */
    public synchronized List<ChallengeRequest> getProxyChallengeRequests() {
        if (proxyChallengeRequests == null) {
            proxyChallengeRequests = new CopyOnWriteArrayList<>();
        }
        return proxyChallengeRequests;
    }

    /**
     * Returns the request answered.
     *
     * @return The request.
     */
    public Request getRequest() {
        return request;
    }

    /**
     * Sets the request answered.
     *
     * @param request
     *            The request.
     */
    public void setRequest(Request request) {
        this.request = request;
    }

    /**
     * Returns the date after which the request may be retried (Retry-After).
     *
     * @return The date, or null.
     */
    public Date getRetryAfter() {
        return retryAfter;
    }

    /**
     * Sets the date after which the request may be retried.
     *
     * @param retryAfter
     *            The date, or null.
     */
    public void setRetryAfter(Date retryAfter) {
        this.retryAfter = retryAfter;
    }

    /**
     * Returns the server information.
     *
     * @return The server information.
     */
    public synchronized ServerInfo getServerInfo() {
        if (serverInfo == null) {
            serverInfo = new ServerInfo();
        }
        return serverInfo;
    }

    /**
     * Returns the status, {@link Status#SUCCESS_OK} by default.
     *
     * @return The status.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the status.
     *
     * @param status
     *            The status.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Sets the status with a description.
     *
     * @param status
     *            The status.
     * @param description
     *            The description.
     */
    public void setStatus(Status status, String description) {
        this.status = new Status(status, description);
    }

    /**
     * Sets the status with its cause.
     *
     * @param status
     *            The status.
     * @param throwable
     *            The cause.
     */
    public void setStatus(Status status, Throwable throwable) {
        this.status = new Status(status, throwable);
    }
}
