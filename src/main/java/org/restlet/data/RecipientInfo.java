package org.restlet.data;

/**
 * An intermediary listed in a Via header.
 */
public class RecipientInfo {

    private final String protocol;

    private final String name;

    private final String comment;

    /**
     * Creates a recipient.
     *
     * @param protocol Received protocol, such as "1.1" or "HTTP/1.1".
     * @param name     Host, with an optional port, or a pseudonym.
     * @param comment  Comment (may be null).
     */
    public RecipientInfo(String protocol, String name, String comment) {
        this.protocol = protocol;
        this.name = name;
        this.comment = comment;
    }

    /** Returns the received protocol. */
    public String getProtocol() {
        return protocol;
    }

    /** Returns the host[:port] or pseudonym. */
    public String getName() {
        return name;
    }

    /** Returns the comment (may be null). */
    public String getComment() {
        return comment;
    }
}
