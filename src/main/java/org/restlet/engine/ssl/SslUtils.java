package org.restlet.engine.ssl;

import org.restlet.engine.connector.ConnectorHelper;

/**
 * SSL utilities for connectors.
 */
public final class SslUtils {

    private SslUtils() {
    }

    /**
     * Returns the SSL context factory of a connector, configured by its
     * parameters.
     *
     * @param helper
     *            The connector helper.
     * @return The SSL context factory.
     */
    public static SslContextFactory getSslContextFactory(ConnectorHelper<?> helper) {
        return new DefaultSslContextFactory(helper.getHelpedParameters());
    }

    /**
     * Returns the key size of a cipher suite's bulk cipher, for example 128
     * for TLS_AES_128_GCM_SHA256, 256 for CHACHA20 and 168 for 3DES.
     *
     * @param cipherSuite
     *            The cipher suite name.
     * @return The key size in bits, or null when unknown.
     */
    public static Integer extractKeySize(String cipherSuite) {
        if (cipherSuite == null) {
            return null;
        }
        // The bulk cipher follows "_WITH_" (TLS 1.2 and older) or the "TLS_" prefix (TLS 1.3).
        int with = cipherSuite.indexOf("_WITH_");
        String cipher = (with >= 0) ? cipherSuite.substring(with + 6)
                : cipherSuite.startsWith("TLS_") ? cipherSuite.substring(4) : cipherSuite;
        if (cipher.startsWith("CHACHA20")) {
            return 256;
        } else if (cipher.startsWith("3DES")) {
            return 168;
        } else if (cipher.startsWith("DES40")) {
            return 40;
        } else if (cipher.startsWith("DES_")) {
            return 56;
        }
        // AES_128_GCM, CAMELLIA_256_CBC, ARIA_128_GCM, RC4_128: the size follows the cipher name.
        String[] parts = cipher.split("_");
        return (parts.length > 1 && parts[1].matches("\\d{1,4}")) ? Integer.valueOf(parts[1]) : null;
    }
}
