/*
 * Abstract base for Netty client plugins that holds TLS settings and turns them into a client
 * SslContext. configureTls copies optional settings from the configuration map into protected
 * fields and rejects an unknown mutual-auth mode. A subclass then calls one of the two build
 * methods: one checks server certificates against a loaded trust store, the other accepts any
 * server certificate. Both build methods load a client key manager for the 'required' and
 * 'optional' modes. Every key and trust store is read through loadKeyStore. Subclasses also supply
 * the protocol and per-channel connection details through four abstract methods.
 */
package com.bbn.roger.plugin.core.io.client;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.attribute.TlsConfigAttributes;

import io.netty.channel.Channel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NettyClientPlugin implements NetworkCommunicationPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger(NettyClientPlugin.class);

    /**
     * toString gives the lowercase text used in configuration, which configureTls compares against
     * and the build switches match as string literals.
     */
    public enum MutualAuthOptions {
        REQUIRED("required"),
        OPTIONAL("optional"),
        NONE("none");
        private String name;
        private MutualAuthOptions(String name) {
            this.name = name;
        }
        public String toString() {
            return name;
        }
    }

    // Default to NONE
    protected String mutualAuth = MutualAuthOptions.NONE.toString();
    /**
     * These stay null unless configureTls finds their keys; the loaders treat a null type or
     * algorithm as "use the default".
     */
    protected String keyStoreType;
    protected String keyStorePath;
    protected String keyStorePass;
    protected String keyMgrAlg;
    protected String trustStoreType;
    protected String trustStorePath;
    protected String trustStorePass;
    protected String trustMgrAlg;

    /**
     * @return the protocol this client speaks, as configured
     */
    public abstract String getProtocol();

    /**
     * @param channel a channel of this client
     * @return true if the channel is one of this client's tracked connections
     */
    public abstract boolean establishedConnectionTo(Channel channel);

    /**
     * @param channel a channel of this client
     * @return the source on whose behalf the connection was opened, where it can be told
     */
    public abstract AddressableEntity getReturnAddress(Channel channel);

    /**
     * @param channel a channel of this client
     * @return the destination the connection was opened to
     */
    public abstract URI getDestinationAddress(Channel channel);

    /**
     * Must run before either build method, which read only these fields; absent keys leave a field
     * at its current value, and a non-String value fails at the cast.
     */
    protected void configureTls(Map<String, Object> configuration) throws InsufficientConfigurationException {
        // Configure optional arguments, if they are present
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.MUTUAL_AUTH.toString())) {
            mutualAuth = (String) configuration.get(TlsConfigAttributes.OptionalArguments.MUTUAL_AUTH.toString());
        }
        // The comparison is case-sensitive, so "Required" is rejected; after this check the build
        // switches reach their default branch only if mutualAuth is changed later.
        if (!(mutualAuth.equals(MutualAuthOptions.REQUIRED.toString()) ||
                mutualAuth.equals(MutualAuthOptions.OPTIONAL.toString()) ||
                mutualAuth.equals(MutualAuthOptions.NONE.toString()))) {
            throw new InsufficientConfigurationException("Mutual auth parameter must be one of 'required', 'optional', or 'none'", new String[0]);
        }
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.KEYSTORE_TYPE.toString())) {
            keyStoreType = (String) configuration.get(TlsConfigAttributes.OptionalArguments.KEYSTORE_TYPE.toString());
        }
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.KEYSTORE_PATH.toString())) {
            keyStorePath = (String) configuration.get(TlsConfigAttributes.OptionalArguments.KEYSTORE_PATH.toString());
        }
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.KEYSTORE_PASS.toString())) {
            keyStorePass = (String) configuration.get(TlsConfigAttributes.OptionalArguments.KEYSTORE_PASS.toString());
        }
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.KEYMANAGER_ALG.toString())) {
            keyMgrAlg = (String) configuration.get(TlsConfigAttributes.OptionalArguments.KEYMANAGER_ALG.toString());
        }
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.TRUSTSTORE_TYPE.toString())) {
            trustStoreType = (String) configuration.get(TlsConfigAttributes.OptionalArguments.TRUSTSTORE_TYPE.toString());
        }
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.TRUSTSTORE_PATH.toString())) {
            trustStorePath = (String) configuration.get(TlsConfigAttributes.OptionalArguments.TRUSTSTORE_PATH.toString());
        }
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.TRUSTSTORE_PASS.toString())) {
            trustStorePass = (String) configuration.get(TlsConfigAttributes.OptionalArguments.TRUSTSTORE_PASS.toString());
        }
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.TRUSTMGR_ALG.toString())) {
            trustMgrAlg = (String) configuration.get(TlsConfigAttributes.OptionalArguments.TRUSTMGR_ALG.toString());
        }
    }

    /**
     * The key store path comes from the argument, not the keyStorePath field; the key store type,
     * password and algorithm still come from the fields.
     */
    protected SslContext buildSslContextWithTrustStore(String keyStorePath) throws KeyStoreException, 
                    IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        TrustManagerFactory trustManagerFactory = loadTrustManagerFactory(trustStoreType, trustStorePath, 
                    trustStorePass, trustMgrAlg);
        SslContextBuilder builder = SslContextBuilder.forClient();
        builder.trustManager(trustManagerFactory);
        // The 'required' and 'optional' branches do the same thing on the client side: both load
        // the key store so a certificate can be presented. Only 'none' skips the key store.
        switch (mutualAuth) {
            case "required":
                // Require client certificate
                KeyManagerFactory keyManagerFactory = loadKeyManagerFactory(keyStoreType, keyStorePath, 
                            keyStorePass, keyMgrAlg);
                builder.keyManager(keyManagerFactory);
                break;
            case "optional":
                // Send optional client certificate
                keyManagerFactory = loadKeyManagerFactory(keyStoreType, keyStorePath,
                        keyStorePass, keyMgrAlg);
                builder.keyManager(keyManagerFactory);
                break;
            case "none":
                LOGGER.warn("Mutual authentication disabled, so client will not present a certificate");
                break;
            default:
                throw new IllegalArgumentException("Unrecognized mutual authentication parameter '" + mutualAuth +
                            "'. Expected 'required', 'optional', or 'none'");
        }
        return builder.build();
    }

    /**
     * Builds the same client context as buildSslContextWithTrustStore, except that no trust store
     * is read and the mutual-auth branches differ only in trust handling.
     */
    protected SslContext buildSslContextWithoutTrustStore(String keyStorePath) throws KeyStoreException,
                IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        SslContextBuilder builder = SslContextBuilder.forClient();
        // This turns off SSL certificate verification, which should only be done for testing!!
        builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
        switch (mutualAuth) {
            case "required":
                // Require client certificate
                KeyManagerFactory keyManagerFactory = loadKeyManagerFactory(keyStoreType, keyStorePath,
                        keyStorePass, keyMgrAlg);
                builder.keyManager(keyManagerFactory);
                break;
            case "optional":
                // Send optional client certificate
                keyManagerFactory = loadKeyManagerFactory(keyStoreType, keyStorePath,
                        keyStorePass, keyMgrAlg);
                builder.keyManager(keyManagerFactory);
                break;
            case "none":
                LOGGER.warn("Mutual authentication disabled, so client will not present a certificate");
                break;
            default:
                throw new IllegalArgumentException("Unrecognized mutual authentication parameter '" + mutualAuth +
                        "'. Expected 'required', 'optional', or 'none'");
        }
        return builder.build();
    }

    /**
     * The store password also unlocks the private keys, so it cannot be null here, even though
     * loadKeyStore accepts a null password.
     */
    private KeyManagerFactory loadKeyManagerFactory(String type, String path, String pass,
                                                    String algorithm) throws KeyStoreException,
                IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        KeyStore ks = loadKeyStore(type, path, pass);
        KeyManagerFactory kmf;
        // A null algorithm falls back to the JVM's default key manager algorithm, and the chosen
        // name is logged as a warning.
        if (algorithm == null) {
            // Use default algorithm
            LOGGER.warn("Using default algorithm '" + KeyManagerFactory.getDefaultAlgorithm()
                    + "' for key manager factory");
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } else {
            kmf = KeyManagerFactory.getInstance(algorithm);
        }
        kmf.init(ks,pass.toCharArray());
        return kmf;
    }

    /**
     * Unlike the key manager, init takes only the store with no password, and falling back to the
     * default algorithm is not logged.
     */
    private TrustManagerFactory loadTrustManagerFactory(String type, String path, String pass,
                                                        String algorithm) throws KeyStoreException,
                                                        IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ts = loadKeyStore(type, path, pass);
        TrustManagerFactory tmf;
        if (algorithm == null) {
            // Use default algorithm
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } else {
            tmf = TrustManagerFactory.getInstance(algorithm);
        }
        tmf.init(ts);
        return tmf;
    }

    /**
     * Shared by both factories: it loads a store file from a file-system path, with the type
     * defaulting to JKS when unset.
     */
    private KeyStore loadKeyStore(String type, String path, String pass) throws KeyStoreException,
                IOException, NoSuchAlgorithmException, CertificateException {
        InputStream inStream = null;
        try {
            final String defaultKeyStoreType = "JKS";
            KeyStore ks;
            if (type == null) {
                LOGGER.warn("Key store type unspecified; defaulting to '" + defaultKeyStoreType + "'");
                ks = KeyStore.getInstance(defaultKeyStoreType);
            } else {
                ks = KeyStore.getInstance(type);
            }
            inStream = new FileInputStream(path);
            // A null password still loads the store, but KeyStore then skips its integrity check;
            // a null path fails in the FileInputStream constructor.
            ks.load(inStream, pass == null ? null : pass.toCharArray());
            return ks;
        } finally {
            // The stream is closed on both success and failure; it is still null if
            // KeyStore.getInstance threw before the file was opened.
            if(inStream != null) {
                inStream.close();
            }
        }
    }
}
