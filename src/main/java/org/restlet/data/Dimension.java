package org.restlet.data;

/**
 * A request dimension a response varies on (Vary: Authorization, Accept-Charset, User-Agent,
 * Accept-Encoding, Accept-Language, Accept, Origin, and * for UNSPECIFIED).
 */
public enum Dimension {
    /** Authorization. */
    AUTHORIZATION,
    /** Accept-Charset. */
    CHARACTER_SET,
    /** User-Agent. */
    CLIENT_AGENT,
    /** Accept-Encoding. */
    ENCODING,
    /** Accept-Language. */
    LANGUAGE,
    /** Accept. */
    MEDIA_TYPE,
    /** Origin. */
    ORIGIN,
    /** Any other dimension (*). */
    UNSPECIFIED
}
