package com.bbn.roger.plugin.core.io.server;

import com.bbn.roger.plugin.core.io.client.NettyClientPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.attribute.TlsConfigAttributes;

import io.netty.channel.Channel;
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
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for Netty server plugins. It collects the TLS configuration options
 * (mutual authentication, key store and trust store parameters) and builds SSL contexts
 * either from a local key store or from a self-signed certificate.
 */
public abstract class NettyServerPlugin implements NetworkCommunicationPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(NettyServerPlugin.class);
    
    // Lookup of optional TLS config options and possible values
    public static enum MutualAuthOptions {
        /**
         * The string forms are what configureTls validates against and what the case labels in
         * both build methods match, so renaming one means updating the other.
         */
        REQUIRED("required"),
        OPTIONAL("optional"),
        NONE("none");
        private String name;
        MutualAuthOptions(String name)  { this.name = name; }
        public String toString()        { return this.name; }
    }
    
    // TLS configuration parameters
    protected String mutualAuth = MutualAuthOptions.NONE.toString();
    /**
     * These stay null unless configureTls finds their keys. A null type or algorithm falls back to
     * a default when a store is loaded, and a null password loads it unchecked, but a null path
     * fails there with NullPointerException.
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
     * Configures the server for TLS
     * 
     * @param configuration
     * @throws InsufficientConfigurationException 
     */
    protected void configureTls(final Map<String, Object> configuration) throws InsufficientConfigurationException {
        // Check if client authentication is required for this server
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.MUTUAL_AUTH.toString()))
            this.mutualAuth = (String) configuration.get(
                    TlsConfigAttributes.OptionalArguments.MUTUAL_AUTH.toString());
        // Any value other than the three strings is rejected, so the switch defaults below are
        // reached only if a subclass assigns mutualAuth directly. A key that is present but maps
        // to null throws NullPointerException here, and a non-String value throws
        // ClassCastException at the cast above.
        if (!this.mutualAuth.equals(NettyClientPlugin.MutualAuthOptions.REQUIRED.toString()) && 
                !this.mutualAuth.equals(NettyClientPlugin.MutualAuthOptions.OPTIONAL.toString()) && 
                !this.mutualAuth.equals(NettyClientPlugin.MutualAuthOptions.NONE.toString()))
            throw new InsufficientConfigurationException(
                    "Mutual auth parameter must be one of 'required', 'optional', or 'none'");
            
        // Collect key store parameters
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.KEYSTORE_TYPE.toString()))
            this.keyStoreType = (String) configuration.get(
                    TlsConfigAttributes.OptionalArguments.KEYSTORE_TYPE.toString());
        // Each setting is overwritten only when its key is present, so calling this again with a
        // partial map keeps the values from earlier calls.
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.KEYSTORE_PATH.toString()))
            this.keyStorePath = (String) configuration.get(
                    TlsConfigAttributes.OptionalArguments.KEYSTORE_PATH.toString());
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.KEYSTORE_PASS.toString()))
            this.keyStorePass = (String) configuration.get(
                    TlsConfigAttributes.OptionalArguments.KEYSTORE_PASS.toString());
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.KEYMANAGER_ALG.toString()))
            this.keyMgrAlg = (String) configuration.get(
                    TlsConfigAttributes.OptionalArguments.KEYMANAGER_ALG.toString());

        // Collect trust store parameters
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.TRUSTSTORE_TYPE.toString()))
            this.trustStoreType = (String) configuration.get(
                    TlsConfigAttributes.OptionalArguments.TRUSTSTORE_TYPE.toString());
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.TRUSTSTORE_PATH.toString()))
            this.trustStorePath = (String) configuration.get(
                    TlsConfigAttributes.OptionalArguments.TRUSTSTORE_PATH.toString());
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.TRUSTSTORE_PASS.toString()))
            this.trustStorePass = (String) configuration.get(
                    TlsConfigAttributes.OptionalArguments.TRUSTSTORE_PASS.toString());
        if (configuration.containsKey(TlsConfigAttributes.OptionalArguments.TRUSTMGR_ALG.toString()))
            this.trustMgrAlg = (String) configuration.get(
                    TlsConfigAttributes.OptionalArguments.TRUSTMGR_ALG.toString());
    }
    
    /**
     * Builds an SSL context using local keystore and properly configured for mutual authentication
     * 
     * @return the built SSL context
     * @throws CertificateException
     * @throws IOException 
     * @throws KeyStoreException 
     * @throws NoSuchAlgorithmException 
     * @throws UnrecoverableKeyException 
     */
    protected SslContext buildSslContextWithCredentials() throws CertificateException, 
            IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {                
        // Load key manager
        KeyManagerFactory keyManagerFactory = loadKeyManagerFactory(this.keyStoreType, this.keyStorePath, 
                this.keyStorePass, this.keyMgrAlg);
        
        // Build SSL context
        SslContextBuilder builder = SslContextBuilder.forServer(keyManagerFactory);
        
        // Determine mutual authentication requirements
        switch (this.mutualAuth) {
            // Client certificates are checked against the trust store, so all four trust store
            // settings must be usable in this case.
            case "required":
                LOGGER.info("Client authentication is required");
                builder.clientAuth(ClientAuth.REQUIRE);
                 // Load trust manager factory
                TrustManagerFactory trustManagerFactory = loadTrustManagerFactory(this.trustStoreType, 
                        this.trustStorePath, this.trustStorePass, this.trustMgrAlg);
                builder.trustManager(trustManagerFactory);
                break;
            // The trust store is loaded here as well, so it must be configured even though clients
            // may choose not to present a certificate.
            case "optional":
                LOGGER.info("Client authentication is optional");
                builder.clientAuth(ClientAuth.OPTIONAL);
                 // Load trust manager factory
                TrustManagerFactory trustManagerFactory1 = loadTrustManagerFactory(this.trustStoreType, 
                        this.trustStorePath, this.trustStorePass, this.trustMgrAlg);
                builder.trustManager(trustManagerFactory1);
                break;
            // No trust store is read in this branch, so the trust store settings may be left
            // unset.
            case "none":
                builder.clientAuth(ClientAuth.NONE);
                builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
                break;
            // A null mutualAuth throws NullPointerException at the switch itself and never reaches
            // this default.
            default:
                throw new IllegalArgumentException("Unrecognized mutual authentication parameter '" +
                        this.mutualAuth + "'. Expected 'required', 'optional', or 'none'");
        }
        
        return builder.build();
    }
    
    /**
     * Builds an SSL context using self-signed certificate and properly configured for mutual authentication
     * 
     * @return the built SSL context
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    protected SslContext buildSslContextWithoutCredentials() throws CertificateException, 
            KeyStoreException, IOException, NoSuchAlgorithmException {
        // Generate self-signed certificate
        SelfSignedCertificate cert = new SelfSignedCertificate();
        
        // Build SSL context
        SslContextBuilder builder = SslContextBuilder.forServer(cert.key(), cert.cert());
        cert.delete();

        // Determine mutual authentication requirements
        switch (this.mutualAuth) {
            case "required":
                LOGGER.info("Client authentication is required");
                builder.clientAuth(ClientAuth.REQUIRE);
                 // Load trust manager factory
                TrustManagerFactory trustManagerFactory = loadTrustManagerFactory(this.trustStoreType, 
                        this.trustStorePath, this.trustStorePass, this.trustMgrAlg);
                builder.trustManager(trustManagerFactory);
                break;
            case "optional":
                LOGGER.info("Client authentication is optional");
                builder.clientAuth(ClientAuth.OPTIONAL);
                 // Load trust manager factory
                TrustManagerFactory trustManagerFactory1 = loadTrustManagerFactory(this.trustStoreType, 
                        this.trustStorePath, this.trustStorePass, this.trustMgrAlg);
                builder.trustManager(trustManagerFactory1);
                break;
            // Unlike the credentialed variant, no trust manager is set for 'none'.
            case "none":
                LOGGER.info("No client authentication");
                break;
            default:
                throw new IllegalArgumentException("Unrecognized mutual authentication parameter '" +
                        this.mutualAuth + "'. Expected 'required', 'optional', or 'none'");
        }
        
        // A new self-signed certificate is generated on every call, so each context built here
        // presents a different server certificate.
        return builder.build();
    }
    
    
    /**
     * @return the protocol this server speaks, as configured
     */
    public abstract String getProtocol();

    /**
     * @return the configured mutual authentication option: 'required', 'optional' or 'none'
     */
    public String getMutualAuth() {
        return this.mutualAuth;
    }

    /**
     * Tests whether this server is not yet tracking the connection on the given channel.
     *
     * @param ch the channel of the connection
     * @return true if the connection is not tracked yet
     */
    public abstract boolean isNewConnection(Channel ch);

    // ============================ Helper methods ====================================
    
    private KeyManagerFactory loadKeyManagerFactory(String keyStoreType, String keyStorePath, 
            String keyStorePass, String keyMgrAlg) throws KeyStoreException, 
            IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        // Load key store
        KeyStore keyStore = loadKeyStore(keyStoreType, keyStorePath, keyStorePass);

        // Load key manager factory
        KeyManagerFactory keyManagerFactory;
        // When no algorithm is given, the platform default is used and logged as a warning.
        if (keyMgrAlg == null) {
            LOGGER.warn("Using default algorithm '" + KeyManagerFactory.getDefaultAlgorithm() +
                    "' for key manager factory");
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } else {
            keyManagerFactory = KeyManagerFactory.getInstance(keyMgrAlg);
        }
        // The store password is also used to recover the private keys, so a key protected by a
        // different password fails here with UnrecoverableKeyException.
        keyManagerFactory.init(keyStore, keyStorePass.toCharArray());
        
        return keyManagerFactory;
    }
    
    private TrustManagerFactory loadTrustManagerFactory(String trustStoreType, String trustStorePath, 
            String trustStorePass, String trustMgrAlg) throws KeyStoreException, IOException, 
            NoSuchAlgorithmException, CertificateException {
        // Load trust store
        KeyStore trustStore = loadKeyStore(trustStoreType, trustStorePath, trustStorePass);
        
        // Load trust manager factory
        TrustManagerFactory trustManagerFactory;
        if (trustMgrAlg == null) {
            trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } else {
            trustManagerFactory = TrustManagerFactory.getInstance(trustMgrAlg);
        }
        // The trust store password is used only to load the store; the trust manager factory takes
        // no password.
        trustManagerFactory.init(trustStore);
        
        return trustManagerFactory;
    }
    
    private KeyStore loadKeyStore(String keyStoreType, String keyStorePath, 
            String keyStorePass) throws KeyStoreException, IOException, 
                    NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore;
        // JKS is used only when no type is configured.
        String defaultKeyStoreType = "JKS";

        // Attempt to load the type specified
        if (keyStoreType == null) {
            LOGGER.warn("Key store type unspecified; defaulting to '" + 
                    defaultKeyStoreType + "'");
            keyStore = KeyStore.getInstance(defaultKeyStoreType);
        } else {
            keyStore = KeyStore.getInstance(keyStoreType);
        }
        // Load key material
        try (InputStream inputStream = new FileInputStream(keyStorePath)) {
            // Try-with-resources closes the file even when load throws, for example on a wrong
            // password.
            keyStore.load(inputStream, keyStorePass == null ? null : keyStorePass.toCharArray());
        }
        
        return keyStore;
    }

} // end abstract class NettyServerPlugin
