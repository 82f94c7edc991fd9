package org.restlet.data;

/**
 * A cookie set by a server in the Set-Cookie header.
 */
public class CookieSetting extends Cookie {

    private volatile int maxAge = -1;

    private volatile boolean secure;

    private volatile boolean accessRestricted;

    /** Creates a cookie setting with the given name and value. */
    public CookieSetting(String name, String value) {
        super(name, value);
    }

    /** Returns the Max-Age in seconds, or -1 for a session cookie. */
    public int getMaxAge() {
        return maxAge;
    }

    /** Sets the Max-Age in seconds (-1 for a session cookie). */
    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    /** Returns true if the cookie is only sent over secure connections. */
    public boolean isSecure() {
        return secure;
    }

    /** Sets the Secure flag. */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /** Returns true if the cookie is hidden from scripts (HttpOnly). */
    public boolean isAccessRestricted() {
        return accessRestricted;
    }

    /** Sets the HttpOnly flag. */
    public void setAccessRestricted(boolean accessRestricted) {
        this.accessRestricted = accessRestricted;
    }
}
