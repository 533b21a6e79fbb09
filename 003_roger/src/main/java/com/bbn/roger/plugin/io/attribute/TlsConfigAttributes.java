/*
 * Lists the optional TLS settings a plugin may be configured with. The enum pairs each setting
 * with the key text a configuration uses, and its toString hands out that text. ATTRIBUTES then
 * builds one description per setting from that toString, so each description is keyed by exactly
 * the text a configuration carries, and every setting is typed as a String.
 */
package com.bbn.roger.plugin.io.attribute;

import com.bbn.roger.config.AttributeDescription;

/**
 * Describes the config attributes of plugins that speak TLS: whether the peer must show a
 * certificate, and the key store and trust store to use. The keys are the same as those of the
 * gateway chaining security configuration.
 */
public class TlsConfigAttributes
{

    /**
     * The configuration key differs from the constant name (KEYSTORE_PASS is read as
     * "keyStorePass"), so code that looks up a setting must use toString, not name().
     */
    public static enum OptionalArguments
    {
        /**
         * One of 'required', 'optional' or 'none'.
         */
        MUTUAL_AUTH("mutualAuth"),
        KEYSTORE_TYPE("keyStoreType"),
        KEYSTORE_PATH("keyStorePath"),
        KEYSTORE_PASS("keyStorePass"),
        KEYMANAGER_ALG("keyMgrAlg"),
        TRUSTSTORE_TYPE("trustStoreType"),
        TRUSTSTORE_PATH("trustStorePath"),
        TRUSTSTORE_PASS("trustStorePass"),
        TRUSTMGR_ALG("trustMgrAlg");

        /**
         * The configuration key; the constructor sets it once for each constant.
         */
        private String name;

        OptionalArguments(String name)
        {
            this.name = name;
        }

        /**
         * Returns the configuration key rather than the constant name; ATTRIBUTES relies on this
         * to name its entries.
         */
        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * One description for each OptionalArguments constant, in enum order. A new constant needs its
     * own entry here, or it is left out of the description. Because every name comes from
     * toString, the key in an entry can't be spelled differently from the key in the enum.
     */
    public static final AttributeDescription[] ATTRIBUTES =
    {
        new AttributeDescription(OptionalArguments.MUTUAL_AUTH.toString(),
            "Whether the peer must present a certificate: 'required', 'optional' or 'none'",
            false, String.class, false),
        new AttributeDescription(OptionalArguments.KEYSTORE_TYPE.toString(),
            "The type of the key store, such as JKS or PKCS12", false, String.class, false),
        new AttributeDescription(OptionalArguments.KEYSTORE_PATH.toString(),
            "The path of the key store holding this plugin's key and certificate", false,
            String.class, false),
        new AttributeDescription(OptionalArguments.KEYSTORE_PASS.toString(),
            "The password of the key store", false, String.class, false),
        new AttributeDescription(OptionalArguments.KEYMANAGER_ALG.toString(),
            "The key manager algorithm, such as SunX509", false, String.class, false),
        new AttributeDescription(OptionalArguments.TRUSTSTORE_TYPE.toString(),
            "The type of the trust store, such as JKS or PKCS12", false, String.class, false),
        new AttributeDescription(OptionalArguments.TRUSTSTORE_PATH.toString(),
            "The path of the trust store holding the trusted certificates", false, String.class,
            false),
        new AttributeDescription(OptionalArguments.TRUSTSTORE_PASS.toString(),
            "The password of the trust store", false, String.class, false),
        new AttributeDescription(OptionalArguments.TRUSTMGR_ALG.toString(),
            "The trust manager algorithm, such as PKIX", false, String.class, false)
    };

}
