package org.restlet.data;

import java.util.Objects;

/**
 * An entity tag (ETag), strong or weak.
 */
public class Tag {

    /** The "*" tag that matches any entity. */
    public static final Tag ALL = new Tag("*", false);

    private final String name;

    private final boolean weak;

    /**
     * Creates a tag.
     *
     * @param opaque Opaque value, without quotes.
     * @param weak   True for a weak tag.
     */
    public Tag(String opaque, boolean weak) {
        this.name = opaque;
        this.weak = weak;
    }

    /**
     * Parses {@code "x"}, {@code W/"x"} or {@code *}.
     *
     * @return The tag, or null when the text is not an entity tag (such as an HTTP date).
     */
    public static Tag parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.equals("*")) {
            return ALL;
        }
        boolean weak = value.startsWith("W/");
        if (weak) {
            value = value.substring(2);
        }
        if (value.length() < 2 || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') {
            return null;
        }
        String opaque = value.substring(1, value.length() - 1);
        for (int i = 0; i < opaque.length(); i++) {
            char c = opaque.charAt(i);
            // etagc: visible characters except DQUOTE, plus obs-text.
            if (c <= ' ' || c == '"' || c == 0x7f) {
                return null;
            }
        }
        return new Tag(opaque, weak);
    }

    /** Returns the header form: {@code "x"}, {@code W/"x"} or {@code *}. */
    public String format() {
        if ("*".equals(name) && !weak) {
            return "*";
        }
        return (weak ? "W/\"" : "\"") + name + '"';
    }

    /** Equal when both the opaque value and the weakness are equal. */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Tag other) && weak == other.weak && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, weak);
    }
}
