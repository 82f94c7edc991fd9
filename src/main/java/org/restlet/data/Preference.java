package org.restlet.data;

/**
 * A metadata value accepted by a client, with its quality (the "q" weight).
 *
 * @param <T> The metadata type.
 */
public class Preference<T> {

    private final T metadata;

    private final float quality;

    /** Creates a preference of the given quality. */
    public Preference(T metadata, float quality) {
        this.metadata = metadata;
        this.quality = quality;
    }

    /** Returns the metadata. */
    public T getMetadata() {
        return metadata;
    }

    /** Returns the quality, from 0 to 1. */
    public float getQuality() {
        return quality;
    }
}
