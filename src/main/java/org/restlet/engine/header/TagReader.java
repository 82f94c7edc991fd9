package org.restlet.engine.header;

import org.restlet.data.Tag;

/**
 * Reads a list of entity tags (If-Match, If-None-Match).
 */
public class TagReader extends HeaderReader<Tag> {

    /**
     * Constructor.
     *
     * @param header The header value.
     */
    public TagReader(String header) {
        super(header);
    }

    @Override
    protected Tag readValue(String text) {
        Tag tag = Tag.parse(text);
        if (tag == null) {
            throw new IllegalArgumentException("Invalid entity tag: " + text);
        }
        return tag;
    }
}
