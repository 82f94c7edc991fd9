package org.restlet.engine;

import org.restlet.Context;

/**
 * Manages the thread-local state of calls: the current context.
 */
public final class Engine {

    private Engine() {
    }

    /**
     * Wraps a task so that it runs with the current context of the calling
     * thread, then restores the context of the thread that runs it.
     *
     * @param task
     *            The task.
     * @return The wrapping task.
     */
    public static Runnable withLocalVariables(Runnable task) {
        Context context = Context.getCurrent();
        return () -> {
            Context previous = Context.getCurrent();
            Context.setCurrent(context);
            try {
                task.run();
            } finally {
                Context.setCurrent(previous);
            }
        };
    }

    /**
     * Clears the thread-local state of the current thread.
     */
    public static void clearThreadLocalVariables() {
        Context.setCurrent(null);
    }
}
