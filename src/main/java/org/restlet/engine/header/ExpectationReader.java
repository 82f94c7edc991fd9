package org.restlet.engine.header;

import java.util.Locale;

import org.restlet.data.ClientInfo;

/**
 * Reads an Expect header into the client's expectations, lower-cased (e.g. "100-continue").
 */
public class ExpectationReader extends HeaderReader<String> {

    /**
     * Adds the expectations of an Expect header.
     *
     * @param header     The header value, possibly null (nothing is added).
     * @param clientInfo The client info to update.
     */
    public static void addValues(String header, ClientInfo clientInfo) {
        new ExpectationReader(header).addValues(clientInfo.getExpectations());
    }

    private ExpectationReader(String header) {
        super(header);
    }

    @Override
    protected String readValue(String text) {
        return text.toLowerCase(Locale.ROOT);
    }
}
