package org.restlet.engine.header;

import java.util.Collection;

import org.restlet.data.CacheDirective;
import org.restlet.data.Header;

/**
 * Reads a Cache-Control header: name[=value] directives.
 */
public class CacheDirectiveReader extends HeaderReader<CacheDirective> {

    /**
     * Adds the directives of a Cache-Control header.
     *
     * @param header     The header.
     * @param directives The collection to add to.
     */
    public static void addValues(Header header, Collection<CacheDirective> directives) {
        new CacheDirectiveReader(header.getValue()).addValues(directives);
    }

    private CacheDirectiveReader(String header) {
        super(header);
    }

    @Override
    protected CacheDirective readValue(String text) {
        int index = text.indexOf('=');
        if (index == -1) {
            return new CacheDirective(text, null);
        }
        return new CacheDirective(text.substring(0, index).trim(),
                unquote(text.substring(index + 1).trim()));
    }
}
