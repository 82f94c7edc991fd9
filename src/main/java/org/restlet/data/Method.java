package org.restlet.data;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP request method.
 */
public class Method {

    /** Registered constants by name, read by valueOf. */
    private static final Map<String, Method> REGISTERED = new ConcurrentHashMap<>();

    /** GET. */
    public static final Method GET = register("GET");

    /** HEAD. */
    public static final Method HEAD = register("HEAD");

    /** POST. */
    public static final Method POST = register("POST");

    private final String name;

    /** Creates a method of the given name. */
    public Method(String name) {
        this.name = name;
    }

    private static Method register(String name) {
        Method method = new Method(name);
        REGISTERED.put(name, method);
        return method;
    }

    /** Returns the registered constant of that name (case-sensitive), else a new method; null for null. */
    public static Method valueOf(String name) {
        if (name == null) {
            return null;
        }
        Method result = REGISTERED.get(name);
        return (result != null) ? result : new Method(name);
    }

    /** Returns the name, such as "GET". */
    public String getName() {
        return name;
    }

    /** Equal when the names are equal. */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Method other) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    /** Returns the name, the method token on the wire. */
    @Override
    public String toString() {
        return name;
    }
}
