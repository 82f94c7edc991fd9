package org.restlet.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Ordered list of named entries (headers, parameters, cookies) with lookups by name. Header
 * names arrive lower-cased on HTTP/2 and HTTP/3, so the one-argument lookups ignore case.
 *
 * @param <T> The entry type; it needs a public (String name, String value) constructor.
 */
public class Series<T extends NamedValue> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /** Entry class, needed by subList to create a series of the same kind. */
    private final Class<T> entryClass;

    /** The entry class's (String, String) constructor, needed by add(name, value). */
    private final transient Constructor<T> entryConstructor;

    /**
     * Creates an empty series whose entries are instances of the given class.
     *
     * @param entryClass Entry class with a public (String name, String value) constructor.
     */
    public Series(Class<T> entryClass) {
        this.entryClass = entryClass;
        try {
            this.entryConstructor = entryClass.getConstructor(String.class, String.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(entryClass.getName()
                    + " has no public (String, String) constructor", e);
        }
    }

    /**
     * Creates an entry of the entry class and appends it.
     *
     * @return true, as by {@link List#add(Object)}.
     */
    public boolean add(String name, String value) {
        return add(createEntry(name, value));
    }

    /** Returns the first entry with the given name, or null. */
    public T getFirst(String name, boolean ignoreCase) {
        for (T entry : this) {
            if (matches(entry, name, ignoreCase)) {
                return entry;
            }
        }
        return null;
    }

    /** Returns the value of the first entry with the given name, or null. */
    public String getFirstValue(String name, boolean ignoreCase) {
        T entry = getFirst(name, ignoreCase);
        return (entry == null) ? null : entry.getValue();
    }

    /**
     * Returns the value of the first entry with exactly the given name (parameter names are
     * case-sensitive), or the default value when there is none.
     */
    public String getFirstValue(String name, String defaultValue) {
        T entry = getFirst(name, false);
        return (entry == null) ? defaultValue : entry.getValue();
    }

    /** Returns the values of the entries with the given name, ignoring case, joined with ", ", or null. */
    public String getValues(String name) {
        return getValues(name, ", ", true);
    }

    /**
     * Returns the non-null values of the entries with the given name joined with the separator,
     * or null when none matches.
     */
    public String getValues(String name, String separator, boolean ignoreCase) {
        StringJoiner result = null;
        for (T entry : this) {
            if (matches(entry, name, ignoreCase)) {
                if (result == null) {
                    result = new StringJoiner(separator);
                }
                if (entry.getValue() != null) {
                    result.add(entry.getValue());
                }
            }
        }
        return (result == null) ? null : result.toString();
    }

    /** Returns the values of the entries with the given name, in order; empty when none matches. */
    public String[] getValuesArray(String name, boolean ignoreCase) {
        List<String> result = new ArrayList<>();
        for (T entry : this) {
            if (matches(entry, name, ignoreCase)) {
                result.add(entry.getValue());
            }
        }
        return result.toArray(new String[0]);
    }

    /** Returns a new series holding the entries with the given name, ignoring case. */
    public Series<T> subList(String name) {
        Series<T> result = new Series<>(this.entryClass);
        for (T entry : this) {
            if (matches(entry, name, true)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Removes every entry with the given name.
     *
     * @return true if an entry was removed.
     */
    public boolean removeAll(String name, boolean ignoreCase) {
        return removeIf(entry -> matches(entry, name, ignoreCase));
    }

    private T createEntry(String name, String value) {
        try {
            return this.entryConstructor.newInstance(name, value);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Unable to create a " + this.entryClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create a " + this.entryClass.getName(), e);
        }
    }

    private static boolean matches(NamedValue entry, String name, boolean ignoreCase) {
        String entryName = entry.getName();
        if (entryName == null || name == null) {
            return entryName == name;
        }
        return ignoreCase ? entryName.equalsIgnoreCase(name) : entryName.equals(name);
    }
}
