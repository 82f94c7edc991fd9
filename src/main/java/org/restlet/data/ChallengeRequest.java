package org.restlet.data;

/**
 * A challenge sent in a WWW-Authenticate or Proxy-Authenticate header.
 */
public class ChallengeRequest {

    private final ChallengeScheme scheme;

    private final String realm;

    private volatile String rawValue;

    /** Creates a challenge of the given scheme and realm. */
    public ChallengeRequest(ChallengeScheme scheme, String realm) {
        this.scheme = scheme;
        this.realm = realm;
    }

    /** Returns the scheme. */
    public ChallengeScheme getScheme() {
        return scheme;
    }

    /** Returns the realm (may be null). */
    public String getRealm() {
        return realm;
    }

    /** Returns the parameters text after the scheme, written as-is instead of the realm when set. */
    public String getRawValue() {
        return rawValue;
    }

    /** Sets the parameters text after the scheme, such as {@code realm="x", charset="UTF-8"}. */
    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }
}
