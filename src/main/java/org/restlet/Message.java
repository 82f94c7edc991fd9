package org.restlet;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.CacheDirective;
import org.restlet.data.Header;
import org.restlet.data.RecipientInfo;
import org.restlet.data.Warning;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

/**
 * Common base of requests and responses: entity, general headers, trailers and
 * attributes. Collections are created on first use and are live.
 */
public abstract class Message {

    private Map<String, Object> attributes;

    private List<CacheDirective> cacheDirectives;

    private Date date;

    private Representation entity;

    private Uniform onSent;

    private List<RecipientInfo> recipientsInfo;

    private Series<Header> trailers;

    private List<Warning> warnings;

    /**
     * Returns the modifiable map of attributes.
     *
     * @return The attributes.
     */
    public synchronized Map<String, Object> getAttributes() {
        if (attributes == null) {
            attributes = new ConcurrentHashMap<>();
        }
        return attributes;
    }

    /**
     * Returns the modifiable list of cache directives.
     *
     * @return The cache directives.
     */
    public synchronized List<CacheDirective> getCacheDirectives() {
        if (cacheDirectives == null) {
            cacheDirectives = new CopyOnWriteArrayList<>();
        }
        return cacheDirectives;
    }

    /**
     * Returns the date of the message.
     *
     * @return The date, or null.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Sets the date of the message.
     *
     * @param date
     *            The date.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Returns the entity.
     *
     * @return The entity, or null.
     */
    public Representation getEntity() {
        return entity;
    }

    /**
     * Sets the entity.
     *
     * @param entity
     *            The entity, or null.
     */
    public void setEntity(Representation entity) {
        this.entity = entity;
    }

    /**
     * Tells whether an entity with content is available, through
     * {@link #getEntity()}.
     *
     * @return True if an entity is available and not empty.
     */
    public boolean isEntityAvailable() {
        Representation current = getEntity();
        return current != null && current.isAvailable() && current.getSize() != 0;
    }

    /**
     * Returns the callback invoked once the message has been sent.
     *
     * @return The callback, or null.
     */
    public Uniform getOnSent() {
        return onSent;
    }

    /**
     * Sets the callback invoked once the message has been sent.
     *
     * @param onSent
     *            The callback, or null.
     */
    public void setOnSent(Uniform onSent) {
        this.onSent = onSent;
    }

    /**
     * Returns the modifiable list of intermediary recipients (Via).
     *
     * @return The recipients.
     */
    public synchronized List<RecipientInfo> getRecipientsInfo() {
        if (recipientsInfo == null) {
            recipientsInfo = new CopyOnWriteArrayList<>();
        }
        return recipientsInfo;
    }

    /**
     * Sets the list of intermediary recipients.
     *
     * @param recipientsInfo
     *            The recipients.
     */
    public synchronized void setRecipientsInfo(List<RecipientInfo> recipientsInfo) {
        this.recipientsInfo = recipientsInfo;
    }

    /**
     * Returns the modifiable series of trailer headers.
     *
     * @return The trailers.
     */
    public synchronized Series<Header> getTrailers() {
        if (trailers == null) {
            trailers = new Series<>(Header.class);
        }
        return trailers;
    }

    /**
     * Returns the modifiable list of warnings.
     *
     * @return The warnings.
     */
    public synchronized List<Warning> getWarnings() {
        if (warnings == null) {
            warnings = new CopyOnWriteArrayList<>();
        }
        return warnings;
    }

    /**
     * Sets the list of warnings.
     *
     * @param warnings
     *            The warnings.
     */
    public synchronized void setWarnings(List<Warning> warnings) {
        this.warnings = warnings;
    }
}
