package org.restlet.engine.header;

import java.util.Collection;

import org.restlet.data.Cookie;

/**
 * Reads a Cookie header: name=value pairs separated by ";" or ",". The $Path and $Domain
 * attributes apply to the cookie before them; other "$" attributes are ignored.
 */
public class CookieReader extends HeaderReader<Cookie> {

    /**
     * Constructor.
     *
     * @param header The header value.
     */
    public CookieReader(String header) {
        super(header);
    }

    @Override
    public void addValues(Collection<Cookie> values) {
        Cookie last = null;
        for (String pair : split(header, ";,", false)) {
            if (pair.startsWith("$")) {
                int index = pair.indexOf('=');
                String name = (index == -1) ? pair : pair.substring(0, index).trim();
                String value = (index == -1) ? null : unquote(pair.substring(index + 1).trim());
                if (last != null && name.equalsIgnoreCase("$Path")) {
                    last.setPath(value);
                } else if (last != null && name.equalsIgnoreCase("$Domain")) {
                    last.setDomain(value);
                }
            } else {
                last = readValue(pair);
                values.add(last);
            }
        }
    }

    /** Reads one "name=value" pair; a pair without "=" is a name with an empty value. */
    @Override
    protected Cookie readValue(String text) {
        int index = text.indexOf('=');
        if (index == -1) {
            return new Cookie(text, "");
        }
        return new Cookie(text.substring(0, index).trim(), unquote(text.substring(index + 1).trim()));
    }
}
