package org.restlet.data;

/**
 * A response status: an HTTP status code, or a connector error code (1000-1099) for failures
 * of the connector itself. Statuses are equal when their codes are equal.
 */
public class Status {

    /** 101 Switching Protocols. */
    public static final Status INFO_SWITCHING_PROTOCOL = new Status(101, "Switching Protocols");

    /** 200 OK. */
    public static final Status SUCCESS_OK = new Status(200, "OK");

    /** 204 No Content. */
    public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content");

    /** 205 Reset Content. */
    public static final Status SUCCESS_RESET_CONTENT = new Status(205, "Reset Content");

    /** 301 Moved Permanently. */
    public static final Status REDIRECTION_PERMANENT = new Status(301, "Moved Permanently");

    /** 302 Found. */
    public static final Status REDIRECTION_FOUND = new Status(302, "Found");

    /** 303 See Other. */
    public static final Status REDIRECTION_SEE_OTHER = new Status(303, "See Other");

    /** 304 Not Modified. */
    public static final Status REDIRECTION_NOT_MODIFIED = new Status(304, "Not Modified");

    /** 307 Temporary Redirect. */
    public static final Status REDIRECTION_TEMPORARY = new Status(307, "Temporary Redirect");

    /** 400 Bad Request. */
    public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");

    /** 404 Not Found. */
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");

    /** 407 Proxy Authentication Required. */
    public static final Status CLIENT_ERROR_PROXY_AUTHENTIFICATION_REQUIRED =
            new Status(407, "Proxy Authentication Required");

    /** 500 Internal Server Error. */
    public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");

    /** 501 Not Implemented. */
    public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status(501, "Not Implemented");

    /** 503 Service Unavailable. */
    public static final Status SERVER_ERROR_SERVICE_UNAVAILABLE = new Status(503, "Service Unavailable");

    /** 1000: the connection could not be established. */
    public static final Status CONNECTOR_ERROR_CONNECTION = new Status(1000, "Connection Error");

    /** 1001: the communication failed once connected. */
    public static final Status CONNECTOR_ERROR_COMMUNICATION = new Status(1001, "Communication Error");

    /** 1002: the connector failed internally. */
    public static final Status CONNECTOR_ERROR_INTERNAL = new Status(1002, "Internal Connector Error");

    private final int code;

    private final String reasonPhrase;

    private final String description;

    private final Throwable throwable;

    /** Creates a status of the given code and reason phrase (may be null). */
    public Status(int code, String reasonPhrase) {
        this(code, reasonPhrase, null, null);
    }

    /** Creates a copy of a status that carries the throwable that caused it. */
    public Status(Status status, Throwable throwable) {
        this(status.code, status.reasonPhrase, status.description, throwable);
    }

    /** Creates a copy of a status with a description. */
    public Status(Status status, String description) {
        this(status.code, status.reasonPhrase, description, status.throwable);
    }

    private Status(int code, String reasonPhrase, String description, Throwable throwable) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
        this.description = description;
        this.throwable = throwable;
    }

    /** Returns the code. */
    public int getCode() {
        return code;
    }

    /** Returns the reason phrase (may be null). */
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /** Returns the description (may be null). */
    public String getDescription() {
        return description;
    }

    /** Returns the throwable that caused this status (may be null). */
    public Throwable getThrowable() {
        return throwable;
    }

    /** Returns true for 1xx. */
    public boolean isInformational() {
        return code >= 100 && code < 200;
    }

    /** Returns true for 3xx. */
    public boolean isRedirection() {
        return code >= 300 && code < 400;
    }

    /** Returns true for connector errors (1000-1099). */
    public boolean isConnectorError() {
        return code >= 1000 && code < 1100;
    }

    /** Equal when the codes are equal. */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Status other) && code == other.code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    /** Returns the code and reason phrase, for logs and display. */
    @Override
    public String toString() {
        return this.reasonPhrase == null ? String.valueOf(this.code) : this.code + " " + this.reasonPhrase;
    }
}
