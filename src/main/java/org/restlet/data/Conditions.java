package org.restlet.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The conditions of a request (If-* headers).
 */
public class Conditions {

    private volatile Date modifiedSince;

    private volatile Date unmodifiedSince;

    private volatile List<Tag> match;

    private volatile List<Tag> noneMatch;

    private volatile Tag rangeTag;

    private volatile Date rangeDate;

    /** Creates empty conditions. */
    public Conditions() {
    }

    /** Returns the If-Modified-Since date (may be null). */
    public Date getModifiedSince() {
        return modifiedSince;
    }

    /** Sets the If-Modified-Since date. */
    public void setModifiedSince(Date modifiedSince) {
        this.modifiedSince = modifiedSince;
    }

    /** Returns the If-Unmodified-Since date (may be null). */
    public Date getUnmodifiedSince() {
        return unmodifiedSince;
    }

    /** Sets the If-Unmodified-Since date. */
    public void setUnmodifiedSince(Date unmodifiedSince) {
        this.unmodifiedSince = unmodifiedSince;
    }

    /** Returns the live If-Match tags. */
    public List<Tag> getMatch() {
        if (match == null) {
            match = new ArrayList<>();
        }
        return match;
    }

    /** Returns the live If-None-Match tags. */
    public List<Tag> getNoneMatch() {
        if (noneMatch == null) {
            noneMatch = new ArrayList<>();
        }
        return noneMatch;
    }

    /** Returns the If-Range tag (may be null). */
    public Tag getRangeTag() {
        return rangeTag;
    }

    /** Sets the If-Range tag. */
    public void setRangeTag(Tag rangeTag) {
        this.rangeTag = rangeTag;
    }

    /** Returns the If-Range date (may be null). */
    public Date getRangeDate() {
        return rangeDate;
    }

    /** Sets the If-Range date. */
    public void setRangeDate(Date rangeDate) {
        this.rangeDate = rangeDate;
    }
}
