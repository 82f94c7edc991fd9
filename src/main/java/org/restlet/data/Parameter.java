package org.restlet.data;

import java.util.Objects;

import org.restlet.util.NamedValue;

/**
 * A named parameter, such as a connector setting or a media type parameter.
 */
public class Parameter implements NamedValue {

    private final String name;

    private final String value;

    /** Creates a parameter with the given name and value. */
    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** Returns the name. */
    @Override
    public String getName() {
        return name;
    }

    /** Returns the value. */
    @Override
    public String getValue() {
        return value;
    }

    /** Equal when both name and value are equal. */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Parameter other) && Objects.equals(name, other.name)
                && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    /** Returns "name: value". */
    @Override
    public String toString() {
        return name + ": " + value;
    }
}
