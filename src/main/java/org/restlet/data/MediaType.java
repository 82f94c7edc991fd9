package org.restlet.data;

import java.util.Locale;
import java.util.Objects;

import org.restlet.util.Series;

/**
 * A media type such as "text/plain; charset=UTF-8": a lower-case "type/subtype" name plus
 * parameters.
 */
public class MediaType {

    /** Any media type. */
    public static final MediaType ALL = new MediaType("*/*");

    /** text/plain. */
    public static final MediaType TEXT_PLAIN = new MediaType("text/plain");

    /** text/html. */
    public static final MediaType TEXT_HTML = new MediaType("text/html");

    /** text/event-stream (server-sent events). */
    public static final MediaType TEXT_EVENT_STREAM = new MediaType("text/event-stream");

    /** application/json. */
    public static final MediaType APPLICATION_JSON = new MediaType("application/json");

    /** application/octet-stream. */
    public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");

    /** application/x-www-form-urlencoded. */
    public static final MediaType APPLICATION_WWW_FORM = new MediaType("application/x-www-form-urlencoded");

    private final String name;

    private volatile Series<Parameter> parameters;

    /**
     * Creates a media type. Text after a ';' is parsed as parameters, so a Content-Type value
     * is accepted as well.
     *
     * @param name The "type/subtype" name, optionally followed by "; a=b" parameters.
     */
    public MediaType(String name) {
        int semicolon = name.indexOf(';');
        String type = (semicolon == -1) ? name : name.substring(0, semicolon);
        this.name = type.trim().toLowerCase(Locale.ROOT);
        if (semicolon != -1) {
            this.parameters = parseParameters(name, semicolon + 1);
        }
    }

    /** Parses "type/sub; a=b" text; returns null for null or blank text. */
    public static MediaType valueOf(String text) {
        return (text == null || text.isBlank()) ? null : new MediaType(text);
    }

    /** Returns the lower-case "type/subtype" name, without parameters. */
    public String getName() {
        return name;
    }

    /** Returns the main type, such as "text". */
    public String getMainType() {
        int slash = name.indexOf('/');
        return (slash == -1) ? name : name.substring(0, slash);
    }

    /** Returns the subtype, such as "plain"; "*" when the name has no subtype. */
    public String getSubType() {
        int slash = name.indexOf('/');
        return (slash == -1) ? "*" : name.substring(slash + 1);
    }

    /** Returns the live parameters. */
    public Series<Parameter> getParameters() {
        if (parameters == null) {
            parameters = new Series<>(Parameter.class);
        }
        return parameters;
    }

    /**
     * Returns true if this type includes the other one: equal names, or a "*" main type or
     * subtype here. Parameters are ignored.
     */
    public boolean includes(MediaType other) {
        if (other == null) {
            return false;
        }
        String main = getMainType();
        String sub = getSubType();
        return ("*".equals(main) || main.equals(other.getMainType()))
                && ("*".equals(sub) || sub.equals(other.getSubType()));
    }

    /** Equal when the names and the parameters are equal. */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof MediaType other) && name.equals(other.name)
                && Objects.equals(parametersOrNull(), other.parametersOrNull());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, parametersOrNull());
    }

    /** Returns the name followed by the parameters, as in a Content-Type header. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        Series<Parameter> params = parameters;
        if (params != null) {
            for (Parameter param : params) {
                sb.append("; ").append(param.getName());
                if (param.getValue() != null) {
                    sb.append('=').append(quoteIfNeeded(param.getValue()));
                }
            }
        }
        return sb.toString();
    }

    /** Parameters, or null when there are none, so that equality ignores an empty series. */
    private Series<Parameter> parametersOrNull() {
        Series<Parameter> params = parameters;
        return (params == null || params.isEmpty()) ? null : params;
    }

    /** Parses "a=b; c="d;e"" parameters from the given offset; quoted values may hold ';' and \-escapes. */
    private static Series<Parameter> parseParameters(String text, int start) {
        Series<Parameter> result = new Series<>(Parameter.class);
        StringBuilder current = new StringBuilder();
        String paramName = null;
        boolean quoted = false;
        boolean wasQuoted = false;
        for (int i = start; i <= text.length(); i++) {
            char c = (i < text.length()) ? text.charAt(i) : ';';
            if (quoted) {
                if (c == '\\' && i + 1 < text.length()) {
                    current.append(text.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                } else {
                    current.append(c);
                }
            } else if (wasQuoted && c != ';') {
                continue; // Whitespace after the closing quote.
            } else if (c == '"' && paramName != null) {
                quoted = true;
                wasQuoted = true;
            } else if (c == '=' && paramName == null) {
                paramName = current.toString().trim();
                current.setLength(0);
            } else if (c == ';') {
                String value = wasQuoted ? current.toString() : current.toString().trim();
                if (paramName == null) {
                    paramName = value;
                    value = null;
                }
                if (!paramName.isEmpty()) {
                    result.add(paramName, value);
                }
                current.setLength(0);
                paramName = null;
                wasQuoted = false;
            } else {
                current.append(c);
            }
        }
        return result;
    }

    /** Quotes a parameter value that is not an RFC 9110 token. */
    private static String quoteIfNeeded(String value) {
        boolean token = !value.isEmpty();
        for (int i = 0; i < value.length() && token; i++) {
            char c = value.charAt(i);
            token = c > ' ' && c < 0x7f && "()<>@,;:\\\"/[]?={}".indexOf(c) == -1;
        }
        return token ? value : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
