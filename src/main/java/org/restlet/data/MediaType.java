package org.restlet.data;

import java.util.Locale;
import java.util.Objects;

import org.restlet.engine.header.HeaderReader;
import org.restlet.engine.header.HeaderUtils;
import org.restlet.util.Series;

/**
 * A media type such as "text/plain; charset=UTF-8": a lower-case "type/subtype" name plus
 * parameters.
 */
public class MediaType {

    /** text/plain. */
    public static final MediaType TEXT_PLAIN = new MediaType("text/plain");

    /** text/event-stream (server-sent events). */
    public static final MediaType TEXT_EVENT_STREAM = new MediaType("text/event-stream");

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
            this.parameters = new Series<>(Parameter.class);
            for (String param : HeaderReader.split(name.substring(semicolon + 1), ";", false)) {
                int eq = param.indexOf('=');
                if (eq != 0) {
                    this.parameters.add((eq == -1) ? param : param.substring(0, eq).trim(),
                            (eq == -1) ? null : HeaderReader.unquote(param.substring(eq + 1).trim()));
                }
            }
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
                    String value = param.getValue();
                    sb.append('=').append(HeaderUtils.isToken(value) ? value : HeaderUtils.quote(value));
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

}
