package org.restlet.representation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Tag;

/**
 * The content of a message (an entity): its bytes, read as a stream, and its metadata.
 */
public abstract class Representation {

    private volatile MediaType mediaType;

    private volatile long size = -1;

    private volatile List<String> encodings;

    private volatile List<String> languages;

    private volatile Reference locationRef;

    private volatile Tag tag;

    private volatile Date modificationDate;

    private volatile Date expirationDate;

    private volatile boolean available = true;

    private volatile boolean transientContent;

    /** Returns the media type (may be null). */
    public MediaType getMediaType() {
        return mediaType;
    }

    /** Sets the media type. */
    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** Returns the size in bytes, -1 when unknown. */
    public long getSize() {
        return size;
    }

    /** Sets the size in bytes (-1 when unknown). */
    public void setSize(long size) {
        this.size = size;
    }

    /** Returns the live list of content encodings, such as "gzip". */
    public List<String> getEncodings() {
        if (encodings == null) {
            encodings = new ArrayList<>();
        }
        return encodings;
    }

    /** Returns the live list of content languages. */
    public List<String> getLanguages() {
        if (languages == null) {
            languages = new ArrayList<>();
        }
        return languages;
    }

    /** Returns the Content-Location reference (may be null). */
    public Reference getLocationRef() {
        return locationRef;
    }

    /** Sets the Content-Location reference. */
    public void setLocationRef(Reference locationRef) {
        this.locationRef = locationRef;
    }

    /** Returns the entity tag (may be null). */
    public Tag getTag() {
        return tag;
    }

    /** Sets the entity tag. */
    public void setTag(Tag tag) {
        this.tag = tag;
    }

    /** Returns the last modification date (may be null). */
    public Date getModificationDate() {
        return modificationDate;
    }

    /** Sets the last modification date. */
    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    /** Returns the expiration date (may be null). */
    public Date getExpirationDate() {
        return expirationDate;
    }

    /** Sets the expiration date. */
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /** Returns true if the content can still be read. */
    public boolean isAvailable() {
        return available;
    }

    /** Sets whether the content can still be read. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** Returns true if the content can be read only once. */
    public boolean isTransient() {
        return transientContent;
    }

    /** Sets whether the content can be read only once. */
    public void setTransient(boolean transientContent) {
        this.transientContent = transientContent;
    }

    /** Returns true if the size is known to be zero. */
    public boolean isEmpty() {
        return getSize() == 0;
    }

    /** Returns a stream of the content (may be null when there is none). */
    public abstract InputStream getStream() throws IOException;

    /**
     * Copies the content to the output stream, then closes the content stream. What has been read is
     * flushed before waiting for more, so a live stream (such as server-sent events) goes out as it comes.
     */
    public void write(OutputStream outputStream) throws IOException {
        InputStream in = getStream();
        if (in != null) {
            try (in) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    outputStream.write(buffer, 0, read);
                    if (in.available() == 0) {
                        outputStream.flush();
                    }
                }
            }
        }
    }

    /** Reads the content as text in the media type's charset (UTF-8 by default); null when there is no stream. */
    public String getText() throws IOException {
        InputStream in = getStream();
        if (in == null) {
            return null;
        }
        try (in) {
            return new String(in.readAllBytes(), charset());
        }
    }

    /** Releases the content; it is no longer available. */
    public void release() {
        setAvailable(false);
    }

    private Charset charset() {
        MediaType type = getMediaType();
        String name = (type == null) ? null : type.getParameters().getFirstValue("charset", true);
        if (name != null) {
            try {
                return Charset.forName(name.trim());
            } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                // An unknown charset falls back to the default below.
            }
        }
        return StandardCharsets.UTF_8;
    }
}
