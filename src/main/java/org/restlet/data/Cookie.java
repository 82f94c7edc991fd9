package org.restlet.data;

/**
 * A cookie sent by a client in the Cookie header.
 */
public class Cookie extends Parameter {

    private volatile String path;

    private volatile String domain;

    /** Creates a cookie with the given name and value. */
    public Cookie(String name, String value) {
        super(name, value);
    }

    /** Returns the path attribute (may be null). */
    public String getPath() {
        return path;
    }

    /** Sets the path attribute. */
    public void setPath(String path) {
        this.path = path;
    }

    /** Returns the domain attribute (may be null). */
    public String getDomain() {
        return domain;
    }

    /** Sets the domain attribute. */
    public void setDomain(String domain) {
        this.domain = domain;
    }
}
