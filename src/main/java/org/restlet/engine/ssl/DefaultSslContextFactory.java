package org.restlet.engine.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.restlet.data.Parameter;
import org.restlet.util.Series;

/**
 * SSL context factory configured by connector parameters: keyStorePath,
 * keyStorePassword, keyPassword (defaults to keyStorePassword), keyStoreType,
 * trustStorePath, trustStorePassword, trustStoreType,
 * needClientAuthentication and wantClientAuthentication. Store types default
 * to the JDK's; without a trust store the JDK's default trust is used.
 */
public class DefaultSslContextFactory extends SslContextFactory {

    private final String keyPassword;

    private final String keyStorePassword;

    private final String keyStorePath;

    private final String keyStoreType;

    private final boolean needClientAuthentication;

    private final String trustStorePassword;

    private final String trustStorePath;

    private final String trustStoreType;

    private final boolean wantClientAuthentication;

    /**
     * Constructor.
     *
     * @param parameters
     *            The connector parameters.
     */
    public DefaultSslContextFactory(Series<Parameter> parameters) {
        this.keyStorePath = parameters.getFirstValue("keyStorePath", null);
        this.keyStorePassword = parameters.getFirstValue("keyStorePassword", null);
        this.keyPassword = parameters.getFirstValue("keyPassword", keyStorePassword);
        this.keyStoreType = parameters.getFirstValue("keyStoreType", KeyStore.getDefaultType());
        this.trustStorePath = parameters.getFirstValue("trustStorePath", null);
        this.trustStorePassword = parameters.getFirstValue("trustStorePassword", null);
        this.trustStoreType = parameters.getFirstValue("trustStoreType", KeyStore.getDefaultType());
        this.needClientAuthentication = Boolean.parseBoolean(
                parameters.getFirstValue("needClientAuthentication", "false"));
        this.wantClientAuthentication = Boolean.parseBoolean(
                parameters.getFirstValue("wantClientAuthentication", "false"));
    }

    /**
     * Creates the key manager factory from the key store.
     *
     * @return The key manager factory, or null without a key store.
     * @throws IOException
     *             If the key store cannot be read.
     * @throws GeneralSecurityException
     *             If the key store or its keys cannot be loaded.
     */
    public KeyManagerFactory createKeyManagerFactory() throws IOException, GeneralSecurityException {
        if (keyStorePath == null) {
            return null;
        }
        KeyManagerFactory result = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        result.init(load(keyStorePath, keyStoreType, keyStorePassword), chars(keyPassword));
        return result;
    }

    /**
     * Creates the trust manager factory from the trust store.
     *
     * @return The trust manager factory, or null without a trust store.
     * @throws IOException
     *             If the trust store cannot be read.
     * @throws GeneralSecurityException
     *             If the trust store cannot be loaded.
     */
    public TrustManagerFactory createTrustManagerFactory() throws IOException, GeneralSecurityException {
        if (trustStorePath == null) {
            return null;
        }
        TrustManagerFactory result = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        result.init(load(trustStorePath, trustStoreType, trustStorePassword));
        return result;
    }

    /**
     * Creates a TLS context from the key and trust stores; the JDK defaults
     * stand in for an absent store.
     */
    @Override
    public SSLContext createSslContext() throws IOException, GeneralSecurityException {
        KeyManagerFactory keyManagers = createKeyManagerFactory();
        TrustManagerFactory trustManagers = createTrustManagerFactory();
        SSLContext result = SSLContext.getInstance("TLS");
        result.init(keyManagers == null ? null : keyManagers.getKeyManagers(),
                trustManagers == null ? null : trustManagers.getTrustManagers(), null);
        return result;
    }

    /**
     * Tells whether client certificates are required.
     *
     * @return The needClientAuthentication parameter, false by default.
     */
    public boolean isNeedClientAuthentication() {
        return needClientAuthentication;
    }

    /**
     * Tells whether client certificates are requested.
     *
     * @return The wantClientAuthentication parameter, false by default.
     */
    public boolean isWantClientAuthentication() {
        return wantClientAuthentication;
    }

    private static char[] chars(String password) {
        return (password == null) ? null : password.toCharArray();
    }

    /** Loads a store file (for the key and trust manager factories). */
    private static KeyStore load(String path, String type, String password)
            throws IOException, GeneralSecurityException {
        KeyStore result = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            result.load(in, chars(password));
        }
        return result;
    }
}
