package org.restlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.restlet.data.Parameter;
import org.restlet.util.Series;

/**
 * The context of a connector or application: parameters, attributes and
 * logger. The context of the running call is kept per thread.
 */
public class Context {

    /** The context of the call running on this thread. */
    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    /** The logger used where no context is current. */
    private static final Logger DEFAULT_LOGGER = Logger.getLogger("org.restlet");

    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    private final Logger logger;

    private final Series<Parameter> parameters = new Series<>(Parameter.class);

    /**
     * Constructor, with the "org.restlet" logger.
     */
    public Context() {
        this.logger = DEFAULT_LOGGER;
    }

    /**
     * Returns the context of the call running on this thread. Needed by
     * {@link #getCurrentLogger()} and the engine that carries it across
     * threads.
     *
     * @return The current context, or null.
     */
    public static Context getCurrent() {
        return CURRENT.get();
    }

    /**
     * Sets the context of the call running on this thread. Needed by the
     * engine and the server helper that install it.
     *
     * @param context
     *            The context, or null to clear it.
     */
    public static void setCurrent(Context context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /**
     * Returns the logger of the current context, or the default logger.
     *
     * @return The logger.
     */
    public static Logger getCurrentLogger() {
        Context current = CURRENT.get();
        return (current != null) ? current.getLogger() : DEFAULT_LOGGER;
    }

    /**
     * Returns the modifiable map of attributes.
     *
     * @return The attributes.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Returns the logger.
     *
     * @return The logger.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Returns the modifiable series of parameters.
     *
     * @return The parameters.
     */
    public Series<Parameter> getParameters() {
        return parameters;
    }
}
