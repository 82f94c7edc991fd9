package org.restlet.data;

/**
 * The Authentication-Info header of a Digest exchange.
 */
public class AuthenticationInfo {

    private final String nextServerNonce;

    private final int nonceCount;

    private final String clientNonce;

    private final String quality;

    private final String responseDigest;

    /**
     * Creates the authentication info.
     *
     * @param nextServerNonce The nextnonce value.
     * @param nonceCount      The nc value, 0 when absent.
     * @param clientNonce     The cnonce value.
     * @param quality         The qop value.
     * @param responseDigest  The rspauth value.
     */
    public AuthenticationInfo(String nextServerNonce, int nonceCount, String clientNonce,
            String quality, String responseDigest) {
        this.nextServerNonce = nextServerNonce;
        this.nonceCount = nonceCount;
        this.clientNonce = clientNonce;
        this.quality = quality;
        this.responseDigest = responseDigest;
    }

    /** Returns the next server nonce. */
    public String getNextServerNonce() {
        return nextServerNonce;
    }

    /** Returns the nonce count, 0 when absent. */
    public int getNonceCount() {
        return nonceCount;
    }

    /** Returns the client nonce. */
    public String getClientNonce() {
        return clientNonce;
    }

    /** Returns the quality of protection. */
    public String getQuality() {
        return quality;
    }

    /** Returns the response digest. */
    public String getResponseDigest() {
        return responseDigest;
    }
}
