/*
 * Builds a Netty client-side SslContext for connecting to one remote gateway, using the client
 * security settings stored with that gateway. The constructor copies nine settings into final
 * fields. createSslContext then picks one of two builders, depending on whether a trust store path
 * is set. Both builders attach a trust manager first. When mutualAuth is "required", they then add
 * a key manager loaded from the key store, so the client can present its own certificate. Key and
 * trust managers both come from loadKeyStore, which opens the store file, reads it and closes the
 * stream.
 */
package com.bbn.roger.gateway_chaining.security;

import com.bbn.roger.config.ClientSecurityConfiguration;
import com.bbn.roger.config.RemoteGateway;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the SSL context used in SSL/TLS connections - client side.
 */
public class SSLContextForClient {
    private final static Logger LOGGER = LoggerFactory.getLogger(SSLContextForClient.class);

    /**
     * Expected to be "required" or "none", the same strings MutualAuthOptions.toString() returns.
     * Any other value makes context creation throw IllegalArgumentException, and null makes the
     * string switch throw NullPointerException.
     */
    private final String mutualAuth;
    private final String keyStoreType;
    private final String keyStorePath;
    private final String keyStorePass;
    private final String keyMgrAlg;

    private final String trustStoreType;
    private final String trustStorePath;
    private final String trustStorePass;
    private final String trustMgrAlg;

    /**
     * Only reads the configuration and opens no file, so a bad path or password surfaces later in
     * createSslContext, not here.
     */
    public SSLContextForClient(RemoteGateway remoteGateway) {
        ClientSecurityConfiguration securityConfiguration = remoteGateway.getClientSecurityConfiguration();

        this.mutualAuth = securityConfiguration.getMutualAuth();
        this.keyStoreType = securityConfiguration.getKeyStoreType();
        this.keyStorePath = securityConfiguration.getKeyStorePath();
        this.keyStorePass = securityConfiguration.getKeyStorePass();
        this.keyMgrAlg = securityConfiguration.getKeyMgrAlg();

        this.trustStoreType = securityConfiguration.getTrustStoreType();
        this.trustStorePath = securityConfiguration.getTrustStorePath();
        this.trustStorePass = securityConfiguration.getTrustStorePass();
        this.trustMgrAlg = securityConfiguration.getTrustMgrAlg();
    }


    /**
     * Used when a trust store path is configured, so the server's certificate chain is checked
     * against the certificates in that store.
     */
    private SslContext buildSslContextWithTrustStore()
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        // Load the Trust Manager Factory
        TrustManagerFactory trustManagerFactory = loadTrustManagerFactory(this.trustStoreType, this.trustStorePath, this.trustStorePass, this.trustMgrAlg);

        // Everything looks good; build and return the SslContext
        SslContextBuilder builder = SslContextBuilder.forClient();
        builder.trustManager(trustManagerFactory);
        // Configure the client's credentials (optional)
        switch (this.mutualAuth) {
            // Key material is loaded only in this case, so with "none" the key store fields may be
            // left unset.
            case "required":
                // Load the Key Manager Factory
                KeyManagerFactory keyManagerFactory = loadKeyManagerFactory(this.keyStoreType, this.keyStorePath, this.keyStorePass, this.keyMgrAlg);
                builder.keyManager(keyManagerFactory);
                break;
            case "none":
                LOGGER.warn("Mutual authentication disabled, so client will not present a certificate");
                break;
            default:
                // Thrown after the trust manager has been set but before build, so no context is
                // returned for an unknown mode.
                throw new IllegalArgumentException("Unrecognized mutual authentication parameter '" + this.mutualAuth + "'. " +
                        "Expected 'required' or 'none'");
        }

        return builder.build();
    }

    /**
     * No trust store is specified here, so all servers are trusted (insecure trust manager factory).
     * The client's own credentials are still loaded when mutual authentication is required.
     */
    private SslContext buildSslContextWithoutTrustStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        SslContextBuilder builder = SslContextBuilder.forClient();
        builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
        // Configure the client's credentials (optional)
        switch (this.mutualAuth) {
            // Same mutual authentication handling as the trust store variant; only the trust
            // manager differs.
            case "required":
                // Load the Key Manager Factory
                KeyManagerFactory keyManagerFactory = loadKeyManagerFactory(this.keyStoreType, this.keyStorePath, this.keyStorePass, this.keyMgrAlg);
                builder.keyManager(keyManagerFactory);
                break;
            case "none":
                LOGGER.warn("Mutual authentication disabled, so client will not present a certificate");
                break;
            default:
                throw new IllegalArgumentException("Unrecognized mutual authentication parameter '"
                        + this.mutualAuth + "'. Expected 'required' or 'none'");
        }

        return builder.build();
    }

    /**
     * Initializes the factory with the same password used to open the store, so the private key
     * entries must share the store password. keyStorePass must be non-null here, unlike in
     * loadKeyStore, because its characters are passed to init.
     */
    private KeyManagerFactory loadKeyManagerFactory(String keyStoreType, String keyStorePath, String keyStorePass, String keyMgrAlg)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        KeyManagerFactory keyManagerFactory;
        KeyStore keyStore = loadKeyStore(keyStoreType, keyStorePath, keyStorePass);
        // A null algorithm selects the platform default, which is the value of the
        // ssl.KeyManagerFactory.algorithm security property.
        if (keyMgrAlg == null) {
            // No key manager was specified, so fall back to the default
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } else {
            keyManagerFactory = KeyManagerFactory.getInstance(keyMgrAlg);
        }
        keyManagerFactory.init(keyStore, keyStorePass.toCharArray());

        return keyManagerFactory;
    }

    /**
     * Trust stores hold no private keys, so the password is used only to load the store.
     */
    private TrustManagerFactory loadTrustManagerFactory(String trustStoreType, String trustStorePath,
                                                        String trustStorePass, String trustMgrAlg)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        TrustManagerFactory trustManagerFactory;
        KeyStore trustStore = loadKeyStore(trustStoreType, trustStorePath, trustStorePass);
        if (trustMgrAlg == null) {
            // No trust manager was specified, so fall back to the default
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } else {
            trustManagerFactory = TrustManagerFactory.getInstance(trustMgrAlg);
        }
        // Initialized from the loaded store, so only certificates in that file act as trust
        // anchors.
        trustManagerFactory.init(trustStore);

        return trustManagerFactory;
    }

    /**
     * Shared by key and trust loading. The finally block closes the stream whether load succeeds
     * or throws, and a missing file surfaces as FileNotFoundException from the FileInputStream
     * constructor.
     */
    private KeyStore loadKeyStore(String keyStoreType, String keyStorePath, String keyStorePass)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        InputStream inputStream = null;
        try {
            KeyStore keyStore;
            // Used only when no type is configured; the warning makes the fallback visible in the
            // logs.
            String defaultKeyStoreType = "JKS";
            if (keyStoreType == null) {
                LOGGER.warn("Key store type unspecified; defaulting to '" + defaultKeyStoreType + "'");
                keyStore = KeyStore.getInstance(defaultKeyStoreType);
            } else {
                keyStore = KeyStore.getInstance(keyStoreType);
            }

            inputStream = new FileInputStream(keyStorePath);
            // A null password still loads the store but, per the KeyStore.load contract, skips the
            // integrity check.
            keyStore.load(inputStream, keyStorePass == null ? null : keyStorePass.toCharArray());

            return keyStore;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Only trustStorePath decides the branch. When it is null, trustStoreType, trustStorePass and
     * trustMgrAlg are ignored, but a configured key store is still loaded when mutualAuth is
     * "required".
     */
    public SslContext createSslContext() throws UnrecoverableKeyException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
        SslContext sslContext;
        if (this.trustStorePath != null) {
            // Set up the SSL context using the trust store
            sslContext = buildSslContextWithTrustStore();
        } else {
            // Trust store is unspecified, so ignore server certificate validation.
            sslContext = buildSslContextWithoutTrustStore();
        }

        return sslContext;
    }

    /**
     * Formats the cipher suites of an already built context for logging, one tab-indented line
     * each, without changing the context.
     */
    public static String printSupportedCipherSuites(SslContext sslContext) {
        StringBuffer builder = new StringBuffer(100);
        builder.append("\nThis client's supported ciphers (in order of preference):");
        for (String cipher : sslContext.cipherSuites()) {
            builder.append("\n\t").append(cipher);
        }

        return builder.toString();
    }
}
