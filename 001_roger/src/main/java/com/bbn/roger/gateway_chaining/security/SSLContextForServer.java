/*
 * Builds the Netty server-side SslContext for this gateway from its server security settings.
 * createSslContext chooses between a key store given in configuration and a freshly generated
 * self-signed certificate, depending on whether a key store path is set. In both cases, mutualAuth
 * then decides whether clients must present a certificate, which is checked against the configured
 * trust store. The loaders read store files through loadKeyStore, which closes each stream with
 * try-with-resources. At debug level, the resulting cipher suites are logged.
 */
package com.bbn.roger.gateway_chaining.security;

import com.bbn.roger.config.GatewayChainingConfigurations;
import com.bbn.roger.config.ServerSecurityConfiguration;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.ssl.util.SelfSignedCertificate;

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
 * Sets up the SSL context used in SSL/TLS connections - server side.
 */
public class SSLContextForServer {
    private final static Logger LOGGER = LoggerFactory.getLogger(SSLContextForServer.class);

    /**
     * Matched against the strings "required" and "none"; any other value throws
     * IllegalArgumentException when the context is built, and null makes the switch throw
     * NullPointerException.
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
     * Copies settings only; store files are read later, in createSslContext.
     */
    public SSLContextForServer(GatewayChainingConfigurations gatewayChainingConfigurations) {
        ServerSecurityConfiguration securityConfiguration = gatewayChainingConfigurations.getServerSecurityConfiguration();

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
     * Key store path is set: the server presents the certificate chain and private key from that
     * store.
     */
    private SslContext buildSslContextWithCredentials() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Load the Key Manager Factory
        KeyManagerFactory keyManagerFactory = loadKeyManagerFactory(this.keyStoreType, this.keyStorePath, this.keyStorePass, this.keyMgrAlg);

        // Everything looks good; build and return the SslContext
        SslContextBuilder builder = SslContextBuilder.forServer(keyManagerFactory);

        // Configure client authentication
        switch (this.mutualAuth) {
            // Clients must send a certificate, which is validated against the configured trust
            // store, so the trust store settings must point to a readable file here.
            case "required":
                LOGGER.info("Client authentication is required");
                builder.clientAuth(ClientAuth.REQUIRE);
                // Load the Trust Factory
                TrustManagerFactory trustManagerFactory = loadTrustManagerFactory(this.trustStoreType, this.trustStorePath, this.trustStorePass, this.trustMgrAlg);
                builder.trustManager(trustManagerFactory);
                break;
            // Clients are not asked for a certificate, and the trust manager is set to Netty's
            // accept-all factory.
            case "none":
                builder.clientAuth(ClientAuth.NONE);
                builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
                break;
            default:
                throw new IllegalArgumentException("Unrecognized mutual authentication parameter '"
                                + this.mutualAuth + "'. Expected 'required', or 'none'");
        }

        return builder.build();
    }

    /**
     * No key store path: a new key pair and self-signed certificate are generated on each call, so
     * clients that validate the server chain against a trust store will not find it there.
     */
    private SslContext buildSslContextWithoutCredentials() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        // If no credentials are specified, we will use a self-signed cert
        SelfSignedCertificate cert = new SelfSignedCertificate();

        // Everything looks good; build and return the SslContext
        SslContextBuilder builder = SslContextBuilder.forServer(cert.key(), cert.cert());
        // The builder already holds the key and certificate objects, so the temporary files
        // written by SelfSignedCertificate can be removed right away.
        cert.delete();

        // Configure client authentication
        switch (this.mutualAuth) {
            // With "required", the trust store is still read from its configured path even though
            // no key store was given.
            case "required":
                LOGGER.info("Client authentication is required");
                builder.clientAuth(ClientAuth.REQUIRE);
                // Load the Trust Factory
                TrustManagerFactory trustManagerFactory = loadTrustManagerFactory(this.trustStoreType, this.trustStorePath, this.trustStorePass, this.trustMgrAlg);
                builder.trustManager(trustManagerFactory);
                break;
            // Unlike the credentials variant, no trust manager is set in this case.
            case "none":
                LOGGER.info("No client authentication");
                break;
            default:
                throw new IllegalArgumentException("Unrecognized mutual authentication parameter '"
                        + this.mutualAuth + "'. Expected 'required', or 'none'");
        }

        return builder.build();
    }

    /**
     * The store password also unlocks the private keys, so keyStorePass must be non-null here even
     * though loadKeyStore accepts null.
     */
    private KeyManagerFactory loadKeyManagerFactory(String keyStoreType, String keyStorePath,
                                                    String keyStorePass, String keyMgrAlg)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        KeyManagerFactory keyManagerFactory;
        KeyStore keyStore = loadKeyStore(keyStoreType, keyStorePath, keyStorePass);
        // Logs the default algorithm name before using it, so the fallback shows in the logs.
        if (keyMgrAlg == null) {
            // No key manager was specified, so fall back to the default
            LOGGER.warn("Using default algorithm '" + KeyManagerFactory.getDefaultAlgorithm() + "' for key manager factory");
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } else {
            keyManagerFactory = KeyManagerFactory.getInstance(keyMgrAlg);
        }
        keyManagerFactory.init(keyStore, keyStorePass.toCharArray());

        return keyManagerFactory;
    }

    /**
     * Only the store password is needed, because trust entries carry no private keys.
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
        trustManagerFactory.init(trustStore);

        return trustManagerFactory;
    }

    /**
     * Common loader for key and trust stores; a null type falls back to JKS without logging a
     * warning.
     */
    private KeyStore loadKeyStore(String keyStoreType, String keyStorePath, String keyStorePass)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore;
        String defaultKeyStoreType = "JKS";
        if (keyStoreType == null) {
            keyStore = KeyStore.getInstance(defaultKeyStoreType);
        } else {
            keyStore = KeyStore.getInstance(keyStoreType);
        }

        // try-with-resources closes the file whether load succeeds or throws; a null password
        // loads the store without the KeyStore integrity check.
        try (InputStream inputStream = new FileInputStream(keyStorePath)) {
            keyStore.load(inputStream, keyStorePass == null ? null : keyStorePass.toCharArray());
            return keyStore;
        }
    }

    /**
     * Only keyStorePath selects the branch; when it is null, keyStoreType, keyStorePass and
     * keyMgrAlg are ignored.
     */
    public SslContext createSslContext() throws UnrecoverableKeyException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
        SslContext sslContext;
        if (this.keyStorePath != null) {
            // Set up the SSL context using the user-specified private key and certificate chain
            LOGGER.info("Building SSL context with a user-specified " +
                    "private key and certificate chain");
            sslContext = buildSslContextWithCredentials();
        } else {
            // No credentials were specified, so a self-signed cert will be used
            LOGGER.warn("Using a self-signed cert");
            sslContext = buildSslContextWithoutCredentials();
        }

        // The check skips building the cipher list when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(printSupportedCipherSuites(sslContext));
        }
        return sslContext;
    }

    /**
     * Lists the cipher suites the built context enables, one tab-indented line each, in the order
     * the context reports them.
     */
    private static String printSupportedCipherSuites(SslContext sslContext) {
        StringBuilder builder = new StringBuilder(100);
        builder.append("\nThis server's supported ciphers (in order of preference):");
        for (String cipher : sslContext.cipherSuites()) {
            builder.append("\n\t").append(cipher);
        }

        return builder.toString();
    }
}
