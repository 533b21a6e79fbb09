/*
 * Names and describes the configuration keys for server plugins. The Attribute enum holds the
 * current key strings, and the deprecated RequiredArguments and OptionalArguments enums repeat
 * four of them. A static block fills a map from each Attribute to its AttributeDescription, then
 * copies the map's values into the deprecated ATTRIBUTES array. As a result, getAttribute,
 * getAllAttributes and ATTRIBUTES all hand out the same description objects.
 */
package com.bbn.roger.plugin.io.attribute;

import com.bbn.roger.config.AttributeDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Config attributes that are common to many (most) server plugins.
 *
 */
public class BasicServerConfigAttributes
{

    /**
     * SERVER_IP_ADDRESS_ATTR, SERVER_PORT_ATTR, and PROTOCOL_ATTR are not
     * optional for functioning plugins, but they are optional <b>config</b>
     * arguments. They are required in the metadata for many endpoints, etc.
     */
    @Deprecated
    public static enum RequiredArguments
    {
        SERVER_IP_ADDRESS_ATTR("server_ip_address"),
        SERVER_PORT_ATTR("server_port"),
        PROTOCOL_ATTR("protocol");

        private String name;

        RequiredArguments(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    @Deprecated
    public static enum OptionalArguments
    {
        STANDALONE_MODE_ATTR("standalone_mode");

        private String name;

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
     * SERVER_IP_ADDRESS_ATTR, SERVER_PORT_ATTR, and PROTOCOL_ATTR are not
     * optional for functioning plugins, but they are optional <b>config</b>
     * arguments. They are required in the metadata for many endpoints, etc.
     */
    public static enum Attribute
    {
        SERVER_IP_ADDRESS_ATTR("server_ip_address"),
        SERVER_PORT_ATTR("server_port"),
        PROTOCOL_ATTR("protocol"),
        STANDALONE_MODE_ATTR("standalone_mode"),
        /**
         * Present only in Attribute; neither deprecated enum has a constant with this key.
         */
        REGISTRY_KEY_TYPE_ATTR("registry_key_type");

        private String name;

        Attribute(String name)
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
     * This is a HashMap, so the order of ATTRIBUTES and of getAllAttributes follows hash order,
     * not enum or insertion order.
     */
    private static final Map<Attribute, AttributeDescription> ATTRIBUTES_MAP =
        new HashMap<>();

    @Deprecated
    public static AttributeDescription[] ATTRIBUTES;

    static
    {
        // Of the five entries, only server_ip_address and server_port pass true as the third
        // argument.
        ATTRIBUTES_MAP.put(Attribute.PROTOCOL_ATTR, new AttributeDescription(Attribute.PROTOCOL_ATTR.toString(),
            "The protocol this server will serve. Some server plugins can serve multiple protocols "
            + "(eg. TCP, TLS).", false, String.class, false));
        ATTRIBUTES_MAP.put(Attribute.SERVER_IP_ADDRESS_ATTR, new AttributeDescription(Attribute.SERVER_IP_ADDRESS_ATTR.toString(),
            "The server's IP address.", true, String.class, false));
        ATTRIBUTES_MAP.put(Attribute.SERVER_PORT_ATTR, new AttributeDescription(Attribute.SERVER_PORT_ATTR.toString(),
            "The port number at which the server will accept new connections.", true,
            Integer.class, false));
        ATTRIBUTES_MAP.put(Attribute.STANDALONE_MODE_ATTR, new AttributeDescription(Attribute.STANDALONE_MODE_ATTR.toString(),
            "If set to true, this server plugin will operate as an independent plugin "
            + "(not inside a ROGER gateway)", false, Boolean.class, false));
        ATTRIBUTES_MAP.put(Attribute.REGISTRY_KEY_TYPE_ATTR, new AttributeDescription(Attribute.REGISTRY_KEY_TYPE_ATTR.toString(),
            "The type of registry key that this plugin will produce. Default is URI/Ipv5NetworkIdentity", false, String.class, false));
        List<AttributeDescription> attrsList = new ArrayList<>();
        // Copying through a list turns the map's values view into an array, in the map's iteration
        // order.
        ATTRIBUTES_MAP.values().forEach((attr) ->
        {
            attrsList.add(attr);
        });
        ATTRIBUTES = attrsList.toArray(new AttributeDescription[attrsList.size()]);
    }

    public static AttributeDescription getAttribute(Attribute attribute)
    {
        // Each of the five Attribute constants has an entry, so null comes back only for a null
        // argument.
        return ATTRIBUTES_MAP.get(attribute);
    }

    public static Collection<AttributeDescription> getAllAttributes()
    {
        // Returns the map's values view itself rather than a copy.
        return ATTRIBUTES_MAP.values();
    }

}
