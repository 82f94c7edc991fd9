package org.restlet.engine.header;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.restlet.Context;
import org.restlet.data.RecipientInfo;

/**
 * Reads a Via header: "protocol received-by [(comment)]" elements.
 */
public class RecipientInfoReader extends HeaderReader<RecipientInfo> {

    /**
     * Constructor.
     *
     * @param header The header value.
     */
    public RecipientInfoReader(String header) {
        super(header);
    }

    /**
     * Comments may hold commas, so the elements are split outside parentheses too. A malformed
     * element is logged and adds none of the header's values.
     */
    @Override
    public void addValues(Collection<RecipientInfo> values) {
        try {
            values.addAll(split(header, ",", true).stream().map(this::readValue).toList());
        } catch (IllegalArgumentException e) {
            Context.getCurrentLogger().log(Level.INFO, e.getMessage());
        }
    }

    @Override
    protected RecipientInfo readValue(String text) {
        List<String> parts = split(text, " \t", true);
        if (parts.size() < 2) {
            throw new IllegalArgumentException("Invalid Via element: " + text);
        }
        String comment = null;
        if (parts.size() > 2) {
            comment = String.join(" ", parts.subList(2, parts.size()));
            if (comment.startsWith("(") && comment.endsWith(")")) {
                comment = comment.substring(1, comment.length() - 1);
            }
        }
        return new RecipientInfo(parts.get(0), parts.get(1), comment);
    }
}
