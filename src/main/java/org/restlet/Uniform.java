package org.restlet;

/**
 * Handles a call: reads the request and updates the response.
 */
public interface Uniform {

    /**
     * Handles a call.
     *
     * @param request
     *            The request to handle.
     * @param response
     *            The response to update.
     */
    void handle(Request request, Response response);
}
