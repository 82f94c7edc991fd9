package org.restlet.data;

/**
 * The server side of a call: address, port and agent.
 */
public class ServerInfo {

    private volatile String address;

    private volatile int port = -1;

    private volatile String agent;

    /** Creates an empty server info. */
    public ServerInfo() {
    }

    /** Returns the IP address. */
    public String getAddress() {
        return address;
    }

    /** Sets the IP address. */
    public void setAddress(String address) {
        this.address = address;
    }

    /** Returns the port, or -1. */
    public int getPort() {
        return port;
    }

    /** Sets the port. */
    public void setPort(int port) {
        this.port = port;
    }

    /** Returns the agent (the Server header). */
    public String getAgent() {
        return agent;
    }

    /** Sets the agent. */
    public void setAgent(String agent) {
        this.agent = agent;
    }
}
