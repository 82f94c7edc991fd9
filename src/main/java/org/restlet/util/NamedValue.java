package org.restlet.util;

/**
 * An entry with a name and a value, such as a header, a parameter or a cookie.
 */
public interface NamedValue {

    /** Returns the name. */
    String getName();

    /** Returns the value (may be null). */
    String getValue();
}
