package org.restlet.engine.header;

/**
 * Reads a header made of comma-separated tokens, such as Access-Control-Request-Headers.
 */
public class StringReader extends HeaderReader<String> {

    /**
     * Constructor.
     *
     * @param header The header value.
     */
    public StringReader(String header) {
        super(header);
    }

    @Override
    protected String readValue(String text) {
        return text;
    }
}
