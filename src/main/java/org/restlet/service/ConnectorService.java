package org.restlet.service;

import org.restlet.representation.Representation;

/**
 * Hooks called by connectors around the sending of an entity. The defaults
 * do nothing; a subclass adds its own behaviour.
 */
public class ConnectorService {

    /**
     * Called before an entity is sent. Does nothing by default.
     *
     * @param entity
     *            The entity, or null.
     */
    public void beforeSend(Representation entity) {
        // Default hook: no action.
    }

    /**
     * Called after an entity is sent, even on failure. Does nothing by default.
     *
     * @param entity
     *            The entity, or null.
     */
    public void afterSend(Representation entity) {
        // Default hook: no action.
    }
}
