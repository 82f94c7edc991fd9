package org.restlet.representation;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.data.MediaType;

/**
 * A transient representation over an input stream, readable once.
 */
public class InputRepresentation extends Representation {

    private volatile InputStream stream;

    /** Creates a representation of unknown size over the stream (the media type may be null). */
    public InputRepresentation(InputStream stream, MediaType mediaType) {
        this(stream, mediaType, -1);
    }

    /** Creates a representation of the expected size (-1 when unknown) over the stream. */
    public InputRepresentation(InputStream stream, MediaType mediaType, long expectedSize) {
        this.stream = stream;
        setMediaType(mediaType);
        setSize(expectedSize);
        setTransient(true);
        setAvailable(stream != null);
    }

    /** Returns the stream the first time; later calls return null, as it is no longer available. */
    @Override
    public synchronized InputStream getStream() {
        InputStream result = isAvailable() ? stream : null;
        setAvailable(false);
        return result;
    }

    /** Closes the wrapped stream, so that an unread body is dropped. */
    @Override
    public void release() {
        super.release();
        InputStream in = stream;
        if (in != null) {
            stream = null;
            try {
                in.close();
            } catch (IOException e) {
                Logger.getLogger(InputRepresentation.class.getName()).log(Level.FINE,
                        "Unable to close the stream of a released representation", e);
            }
        }
    }
}
