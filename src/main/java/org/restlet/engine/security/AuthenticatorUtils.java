package org.restlet.engine.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.restlet.Request;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Header;
import org.restlet.util.Series;

/**
 * Reads the credentials of Authorization and Proxy-Authorization headers.
 */
public final class AuthenticatorUtils {

    private AuthenticatorUtils() {
    }

    /**
     * Parses an Authorization or Proxy-Authorization header. Basic credentials are decoded (UTF-8)
     * into identifier and secret; any other scheme keeps the raw text after the scheme token, as
     * does a Basic value that does not decode to "identifier:secret".
     *
     * @param request The request being read (unused: the header alone holds the credentials).
     * @param header  The header value, possibly null.
     * @param headers All request headers (unused, as above).
     * @return The credentials, or null when the header is null or blank.
     */
    public static ChallengeResponse parseResponse(Request request, String header, Series<Header> headers) {
        if (header == null || header.isBlank()) {
            return null;
        }
        String value = header.trim();
        int space = value.indexOf(' ');
        String token = (space == -1) ? value : value.substring(0, space);
        String rawValue = (space == -1) ? null : value.substring(space + 1).trim();
        ChallengeScheme scheme = ChallengeScheme.valueOf(token);

        if (ChallengeScheme.HTTP_BASIC.equals(scheme) && rawValue != null) {
            try {
                String credentials = new String(Base64.getDecoder().decode(rawValue), StandardCharsets.UTF_8);
                int colon = credentials.indexOf(':');
                if (colon != -1) {
                    return new ChallengeResponse(scheme, credentials.substring(0, colon),
                            credentials.substring(colon + 1).toCharArray());
                }
            } catch (IllegalArgumentException e) {
                // Not Base64: kept as a raw value below.
            }
        }
        ChallengeResponse result = new ChallengeResponse(scheme);
        result.setRawValue(rawValue);
        return result;
    }
}
