package org.restlet.data;

/**
 * An HTTP header: a name and a value.
 */
public class Header extends Parameter {

    /** Creates a header with the given name and value. */
    public Header(String name, String value) {
        super(name, value);
    }
}
