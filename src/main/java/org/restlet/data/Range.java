package org.restlet.data;

/**
 * A byte range: "bytes=0-99" is (0, 100), "bytes=500-" is (500, SIZE_MAX) and "bytes=-500" is
 * (INDEX_LAST, 500).
 */
public class Range {

    /** Size meaning "up to the end". */
    public static final long SIZE_MAX = -1;

    /** Index meaning "counted from the end". */
    public static final long INDEX_LAST = -1;

    private final long index;

    private final long size;

    /** Creates a range of the given first index and size. */
    public Range(long index, long size) {
        this.index = index;
        this.size = size;
    }

    /** Returns the first byte index, or INDEX_LAST for a suffix range. */
    public long getIndex() {
        return index;
    }

    /** Returns the number of bytes, or SIZE_MAX for an open range. */
    public long getSize() {
        return size;
    }
}
