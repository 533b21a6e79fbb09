/*
 * Names the configuration keys used by client I/O plugins and describes them to the configuration
 * system. Each enum constant stores its key string and returns it from toString. ATTRIBUTES builds
 * one AttributeDescription per key from those strings, so renaming a key in an enum also renames
 * it in its description. The protocol key has its own RequiredArguments enum, and every other key
 * is in OptionalArguments.
 */
package com.bbn.roger.plugin.io.attribute;

import com.bbn.roger.config.AttributeDescription;

/**
 * Provides basic client config attributes that are common to many (most) I/O
 * client plugins.
 *
 */
public class BasicClientConfigAttributes
{

    public static enum RequiredArguments
    {
        PROTOCOL_ATTR("protocol");

        private String name;

        RequiredArguments(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            // Returns the lowercase key, for example "protocol", whereas name() would return
            // "PROTOCOL_ATTR". Config lookups must therefore use toString and not name().
            return name;
        }
    }

    public static enum OptionalArguments
    {
        REMOTE_CIDR_SIGNATURE_ATTR("cidr"),
        REMOTE_IP_ADDRESS_ATTR("ip_address"),
        REMOTE_NETWORK_MASK_ATTR("network_mask"),
        REMOTE_PORT_ATTR("port"),
        REMOTE_MIN_PORT_ATTR("min_port"),
        REMOTE_MAX_PORT_ATTR("max_port"),
        CONNECTION_MODE_ATTR("connection_mode"),
        STANDALONE_MODE_ATTR("standalone_mode"),
        /**
         * Whether host names in destination URIs are resolved to IPv4 addresses.
         */
        RESOLVE_HOSTNAME_ATTR("resolve_hostname");

        private String name;

        /**
         * Each constant's key is the string given in its declaration above, for example "min_port"
         * for REMOTE_MIN_PORT_ATTR.
         */
        OptionalArguments(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * The port, min_port and max_port entries are typed Integer and standalone_mode is typed
     * Boolean. All other entries are typed String, so values for those three port keys are
     * described as numbers and standalone_mode as a flag.
     */
    public static final AttributeDescription[] ATTRIBUTES =
    {
        new AttributeDescription(RequiredArguments.PROTOCOL_ATTR.toString(),
            "The protocol that this plugin supports", false, String.class,
            false),
        new AttributeDescription(OptionalArguments.REMOTE_CIDR_SIGNATURE_ATTR.toString(),
            "A subnet with which this plugin can communicate", false, String.class, false),
            new AttributeDescription(OptionalArguments.REMOTE_IP_ADDRESS_ATTR.toString(),
            "An ip address with which this plugin can communicate", false, String.class, false),
            new AttributeDescription(OptionalArguments.REMOTE_NETWORK_MASK_ATTR.toString(),
            "The network mask to use", false, String.class, false),
        new AttributeDescription(OptionalArguments.REMOTE_PORT_ATTR.toString(),
            "The port number to which this plugin can send", false, Integer.class, false),
        new AttributeDescription(OptionalArguments.REMOTE_MIN_PORT_ATTR.toString(),
            "The lowest port number to which this plugin can send", false, Integer.class,
            false),
        new AttributeDescription(OptionalArguments.REMOTE_MAX_PORT_ATTR.toString(),
            "The highest port number to which this plugin can send", false, Integer.class,
            false),
        new AttributeDescription(OptionalArguments.STANDALONE_MODE_ATTR.toString(),
            "Operate as an independent plugin (not inside a "
            + "ROGER gateway)", false, Boolean.class, false),
        new AttributeDescription(OptionalArguments.CONNECTION_MODE_ATTR.toString(),
            "The connection strategy to use. Select from 'connection_per_source', "
            + "'connection_per_destination', and 'connection_per_message. The default is "
            + "'connection_per_source'", false, String.class, false)
    };

}
