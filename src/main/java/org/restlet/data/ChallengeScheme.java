package org.restlet.data;

import java.util.Locale;

/**
 * An authentication scheme, such as HTTP Basic.
 */
public class ChallengeScheme {

    /** HTTP Basic authentication. */
    public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("HTTP_BASIC", "Basic");

    /** HTTP Digest authentication. */
    public static final ChallengeScheme HTTP_DIGEST = new ChallengeScheme("HTTP_DIGEST", "Digest");

    /** OAuth 2.0 bearer token authentication. */
    public static final ChallengeScheme HTTP_BEARER = new ChallengeScheme("HTTP_BEARER", "Bearer");

    private final String name;

    private final String technicalName;

    /**
     * Creates a scheme.
     *
     * @param name          Unique name, such as "HTTP_BASIC".
     * @param technicalName Name used on the wire, such as "Basic".
     */
    public ChallengeScheme(String name, String technicalName) {
        this.name = name;
        this.technicalName = technicalName;
    }

    /** Returns the scheme of the given wire name (ignoring case); unknown names get "HTTP_" + upper-case name. */
    public static ChallengeScheme valueOf(String technicalName) {
        if (technicalName == null) {
            return null;
        }
        for (ChallengeScheme scheme : new ChallengeScheme[] { HTTP_BASIC, HTTP_DIGEST, HTTP_BEARER }) {
            if (scheme.technicalName.equalsIgnoreCase(technicalName)) {
                return scheme;
            }
        }
        return new ChallengeScheme("HTTP_" + technicalName.toUpperCase(Locale.ROOT), technicalName);
    }

    /** Returns the unique name, such as "HTTP_BASIC". */
    public String getName() {
        return name;
    }

    /** Returns the wire name, such as "Basic". */
    public String getTechnicalName() {
        return technicalName;
    }

    /** Equal when the names are equal, ignoring case. */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ChallengeScheme other) && (name == null
                ? other.name == null : name.equalsIgnoreCase(other.name));
    }

    @Override
    public int hashCode() {
        return (name == null) ? 0 : name.toLowerCase(Locale.ROOT).hashCode();
    }
}
