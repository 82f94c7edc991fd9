package org.restlet.data;

/**
 * A Cache-Control directive, such as "no-cache" or "max-age=60".
 */
public class CacheDirective {

    private final String name;

    private final String value;

    /** Creates a directive; the value is null for a directive without one. */
    public CacheDirective(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** Returns the directive name. */
    public String getName() {
        return name;
    }

    /** Returns the directive value (may be null). */
    public String getValue() {
        return value;
    }
}
