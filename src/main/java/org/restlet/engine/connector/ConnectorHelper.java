package org.restlet.engine.connector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.restlet.Connector;
import org.restlet.Context;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.service.ConnectorService;
import org.restlet.util.Series;

/**
 * Base of the helpers that implement a connector. Settings are the helped
 * connector's context parameters.
 *
 * @param <T>
 *            The type of the helped connector.
 */
public abstract class ConnectorHelper<T extends Connector> {

    private final T helped;

    /**
     * Constructor.
     *
     * @param helped
     *            The helped connector.
     */
    protected ConnectorHelper(T helped) {
        this.helped = helped;
    }

    /**
     * Returns the connector service. There is no service registry, so there
     * is none and connectors skip the hooks.
     *
     * @return Null.
     */
    public static ConnectorService getConnectorService() {
        return null;
    }

    /**
     * Returns the attributes of the helped connector's context, or an empty
     * map when it has no context.
     *
     * @return The attributes.
     */
    public Map<String, Object> getAttributes() {
        Context context = getContext();
        return (context != null) ? context.getAttributes() : new ConcurrentHashMap<>();
    }

    /**
     * Returns the context of the helped connector.
     *
     * @return The context, or null.
     */
    public Context getContext() {
        return helped.getContext();
    }

    /**
     * Returns the helped connector.
     *
     * @return The helped connector.
     */
    public T getHelped() {
        return helped;
    }

    /**
     * Returns the parameters of the helped connector's context, or an empty
     * series when it has no context.
     *
     * @return The parameters.
     */
    public Series<Parameter> getHelpedParameters() {
        Context context = getContext();
        return (context != null) ? context.getParameters() : new Series<>(Parameter.class);
    }

    /**
     * Returns the logger of the helped connector's context, or the current
     * logger.
     *
     * @return The logger.
     */
    public Logger getLogger() {
        Context context = getContext();
        return (context != null) ? context.getLogger() : Context.getCurrentLogger();
    }

    /**
     * Returns the protocols of the helped connector.
     *
     * @return The protocols.
     */
    public List<Protocol> getProtocols() {
        return helped.getProtocols();
    }

    /**
     * Starts the helper. The base helper holds no resource; subclasses open
     * theirs and call this.
     *
     * @throws Exception
     *             If the start fails.
     */
    public void start() throws Exception {
        // Nothing to open at this level: see the Javadoc.
    }

    /**
     * Stops the helper. The base helper holds no resource; subclasses release
     * theirs and call this.
     *
     * @throws Exception
     *             If the stop fails.
     */
    public void stop() throws Exception {
        // Nothing to release at this level: see the Javadoc.
    }
}
