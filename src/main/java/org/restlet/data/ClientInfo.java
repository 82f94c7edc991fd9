package org.restlet.data;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The client side of a call: address, agent, TLS details and accepted metadata.
 */
public class ClientInfo {

    private volatile String agent;

    private volatile String from;

    private volatile String address;

    private volatile int port = -1;

    private volatile List<String> forwardedAddresses;

    private volatile List<Certificate> certificates;

    private volatile String cipherSuite;

    private volatile List<Preference<MediaType>> acceptedMediaTypes;

    private volatile List<Preference<String>> acceptedCharacterSets;

    private volatile List<Preference<String>> acceptedEncodings;

    private volatile List<Preference<String>> acceptedLanguages;

    private volatile List<Preference<MediaType>> acceptedPatches;

    private volatile List<String> expectations;

    /** Creates an empty client info. */
    public ClientInfo() {
    }

    /** Returns the agent (the User-Agent header). */
    public String getAgent() {
        return agent;
    }

    /** Sets the agent (may be null). */
    public void setAgent(String agent) {
        this.agent = agent;
    }

    /** Returns the user's e-mail address (the From header). */
    public String getFrom() {
        return from;
    }

    /** Sets the user's e-mail address (may be null). */
    public void setFrom(String from) {
        this.from = from;
    }

    /** Returns the IP address of the peer. */
    public String getAddress() {
        return address;
    }

    /** Sets the IP address of the peer. */
    public void setAddress(String address) {
        this.address = address;
    }

    /** Returns the port of the peer, or -1. */
    public int getPort() {
        return port;
    }

    /** Sets the port of the peer. */
    public void setPort(int port) {
        this.port = port;
    }

    /** Returns the live list of X-Forwarded-For addresses, the original client first. */
    public List<String> getForwardedAddresses() {
        if (forwardedAddresses == null) {
            forwardedAddresses = new ArrayList<>();
        }
        return forwardedAddresses;
    }

    /** Returns the live list of client certificates. */
    public List<Certificate> getCertificates() {
        if (certificates == null) {
            certificates = new ArrayList<>();
        }
        return certificates;
    }

    /** Sets the client certificates. */
    public void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    /** Returns the TLS cipher suite (may be null). */
    public String getCipherSuite() {
        return cipherSuite;
    }

    /** Sets the TLS cipher suite. */
    public void setCipherSuite(String cipherSuite) {
        this.cipherSuite = cipherSuite;
    }

    /** Returns the live list of accepted media types (Accept). */
    public List<Preference<MediaType>> getAcceptedMediaTypes() {
        if (acceptedMediaTypes == null) {
            acceptedMediaTypes = new ArrayList<>();
        }
        return acceptedMediaTypes;
    }

    /** Returns the live list of accepted character sets (Accept-Charset). */
    public List<Preference<String>> getAcceptedCharacterSets() {
        if (acceptedCharacterSets == null) {
            acceptedCharacterSets = new ArrayList<>();
        }
        return acceptedCharacterSets;
    }

    /** Returns the live list of accepted encodings (Accept-Encoding). */
    public List<Preference<String>> getAcceptedEncodings() {
        if (acceptedEncodings == null) {
            acceptedEncodings = new ArrayList<>();
        }
        return acceptedEncodings;
    }

    /** Returns the live list of accepted languages (Accept-Language). */
    public List<Preference<String>> getAcceptedLanguages() {
        if (acceptedLanguages == null) {
            acceptedLanguages = new ArrayList<>();
        }
        return acceptedLanguages;
    }

    /** Returns the live list of accepted patch formats (Accept-Patch). */
    public List<Preference<MediaType>> getAcceptedPatches() {
        if (acceptedPatches == null) {
            acceptedPatches = new ArrayList<>();
        }
        return acceptedPatches;
    }

    /** Returns the live list of expectations (Expect), such as "100-continue". */
    public List<String> getExpectations() {
        if (expectations == null) {
            expectations = new ArrayList<>();
        }
        return expectations;
    }
}
