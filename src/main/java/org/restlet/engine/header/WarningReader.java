package org.restlet.engine.header;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.restlet.Context;
import org.restlet.data.Warning;

/**
 * Reads a Warning header: code agent "text" ["date"] elements.
 */
public class WarningReader extends HeaderReader<Warning> {

    /**
     * Constructor.
     *
     * @param header The header value.
     */
    public WarningReader(String header) {
        super(header);
    }

    /** A malformed element is logged and adds none of the header's values. */
    @Override
    public void addValues(Collection<Warning> values) {
        try {
            super.addValues(values);
        } catch (IllegalArgumentException e) {
            Context.getCurrentLogger().log(Level.INFO, "Invalid Warning header: " + header);
        }
    }

    @Override
    protected Warning readValue(String text) {
        List<String> parts = split(text, " \t", false);
        if (parts.size() < 3 || parts.size() > 4) {
            throw new IllegalArgumentException("Invalid Warning element: " + text);
        }
        Warning result = new Warning();
        result.setCode(Integer.parseInt(parts.get(0)));
        result.setAgent(parts.get(1));
        result.setText(unquote(parts.get(2)));
        if (parts.size() == 4) {
            result.setDate(readDate(unquote(parts.get(3)), false));
        }
        return result;
    }
}
