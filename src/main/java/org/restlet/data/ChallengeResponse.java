package org.restlet.data;

/**
 * Credentials sent in an Authorization or Proxy-Authorization header.
 */
public class ChallengeResponse {

    private final ChallengeScheme scheme;

    private final String identifier;

    private final char[] secret;

    private volatile String realm;

    private volatile String rawValue;

    /** Creates a response of the given scheme, without credentials. */
    public ChallengeResponse(ChallengeScheme scheme) {
        this(scheme, null, null);
    }

    /** Creates a response of the given scheme with an identifier and a secret. */
    public ChallengeResponse(ChallengeScheme scheme, String identifier, char[] secret) {
        this.scheme = scheme;
        this.identifier = identifier;
        this.secret = secret;
    }

    /** Returns the scheme. */
    public ChallengeScheme getScheme() {
        return scheme;
    }

    /** Returns the user identifier (may be null). */
    public String getIdentifier() {
        return identifier;
    }

    /** Returns the secret (may be null). */
    public char[] getSecret() {
        return secret;
    }

    /** Returns the realm (may be null). */
    public String getRealm() {
        return realm;
    }

    /** Returns the raw text after the scheme token (for schemes other than Basic). */
    public String getRawValue() {
        return rawValue;
    }

    /** Sets the raw text after the scheme token. */
    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }
}
