package org.restlet.representation;

import java.io.InputStream;

/**
 * A representation without content: size 0, never available.
 */
public class EmptyRepresentation extends Representation {

    /** Creates an empty representation. */
    public EmptyRepresentation() {
        setSize(0);
        setAvailable(false);
    }

    /** Returns an empty stream. */
    @Override
    public InputStream getStream() {
        return InputStream.nullInputStream();
    }
}
