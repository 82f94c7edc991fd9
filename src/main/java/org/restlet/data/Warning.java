package org.restlet.data;

import java.util.Date;

/**
 * A Warning header value: code, agent, text and optional date.
 */
public class Warning {

    private volatile int code;

    private volatile String agent;

    private volatile String text;

    private volatile Date date;

    /** Creates an empty warning. */
    public Warning() {
    }

    /** Returns the three-digit warning code. */
    public int getCode() {
        return code;
    }

    /** Sets the warning code. */
    public void setCode(int code) {
        this.code = code;
    }

    /** Returns the agent that added the warning. */
    public String getAgent() {
        return agent;
    }

    /** Sets the agent. */
    public void setAgent(String agent) {
        this.agent = agent;
    }

    /** Returns the warning text. */
    public String getText() {
        return text;
    }

    /** Sets the warning text. */
    public void setText(String text) {
        this.text = text;
    }

    /** Returns the warning date (may be null). */
    public Date getDate() {
        return date;
    }

    /** Sets the warning date. */
    public void setDate(Date date) {
        this.date = date;
    }
}
