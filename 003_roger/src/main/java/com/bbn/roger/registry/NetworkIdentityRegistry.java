/*
 * Keeps a concurrent map from network identities to plugin names and turns every URI key into a
 * NetworkIdentity, via NetworkIdentityBuilderImpl, before reading or writing that map. register
 * and unregister read the plugin's name from the inherited pluginMap and publish a RegistryEvent
 * through the inherited eventManager when an entry is added or removed. Lookups (getPluginName,
 * contains) convert keys the same way, so a URI and its built identity find the same entry.
 * replaceWildcardPortWithSpecificPort scans the registered keys for one that matches a URI once
 * its port range is widened.
 */
package com.bbn.roger.registry;

import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.event.RegistryEvent;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This registry acts as a concurrent map of {@link NetworkIdentity} keys
 * to the names of {@link NetworkCommunicationPlugin}s.
 *
 */
public class NetworkIdentityRegistry extends NetworkPluginRegistry {

    /**
     * ConcurrentSkipListMap orders and finds keys by compareTo, so keys must be mutually
     * comparable and a key equal under compareTo counts as present. It also rejects null values,
     * so a plugin missing from pluginMap (null name) makes putIfAbsent throw NullPointerException.
     */
    private final Map<Object, String> registrationMap = new ConcurrentSkipListMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkIdentityRegistry.class);

    /**
     * Filled once in the constructor and only reported by getSupportedTypes and toString; the key
     * checks below test instanceof directly rather than consulting this set.
     */
    private final Set<Class> supportedTypes = new HashSet<>();

    public NetworkIdentityRegistry(Map<NetworkCommunicationPlugin, String> pluginMap, EventManager eventManager) {
        super(NetworkIdentity.class, pluginMap, eventManager);

        this.supportedTypes.add(URI.class);
        this.supportedTypes.add(NetworkIdentity.class);
        this.supportedTypes.add(Ipv4NetworkIdentity.class);
        this.supportedTypes.add(HostnameNetworkIdentity.class);
        this.supportedTypes.add(HostnameNetworkIdentityURL.class);
    }

    /**
     * Registers the given plugin under this key
     *
     * @param plugin         The {@link NetworkCommunicationPlugin} that is
     *                       registering
     * @param originalKey    The key that the plugin will be registered under.
     *                       Either a URI or a NetworkIdentity
     * @return true if the plugin was registered
     */
    @Override
    public boolean register(final NetworkCommunicationPlugin plugin, final Object originalKey) {
        AddressableEntity<?> originalAE;
        final NetworkIdentity newKey;

        // A URI is normalized to a NetworkIdentity so that a URI and an identity given for the
        // same endpoint share one map entry; if the builder throws, registration fails with no
        // event published.
        if (originalKey instanceof URI) {
            URI originalURI = ((URI) originalKey);
            originalAE = new AddressableEntity<>(originalURI);
            try {
                NetworkIdentityBuilder nIdBuilder = new NetworkIdentityBuilderImpl();
                newKey = nIdBuilder
                        .readAttributesFromURI(originalURI)
                        .getResult();
            } catch (RogerInstantiationException e) {
                LOGGER.error("Caught instantiation exception", e);
                return false;
            }

        } else if (originalKey instanceof NetworkIdentity) {
            originalAE = new AddressableEntity<>((NetworkIdentity) originalKey);
            newKey = (NetworkIdentity)originalKey;
        } else {
            LOGGER.error("Key of type '" + originalKey.getClass().getName() +
                    "' is not a URI or NetworkIdentity");
            return false;
        }
        // The builder can yield null, and in that case this throws NullPointerException rather
        // than returning false.
        Objects.requireNonNull(newKey, "Unable to assign a value to registry key");

        String name = pluginMap.get(plugin);

        // putIfAbsent is atomic, so when two plugins race for the same key only one wins and the
        // other receives the winner's name. A plugin that registers the same key twice also gets
        // false the second time.
        String existing = registrationMap.putIfAbsent(newKey, name);
        if (existing != null) {
            LOGGER.error("Plugin with name = '" + name +
                    "' is trying to register for key = '" + newKey.toString() +
                    "'. Another plugin, '" + existing +
                    "', is already registered for this key.");
            return false;
        }
        LOGGER.debug("Registered plugin {} for key {}", name, newKey);

        // The event carries both the key as given and the normalized identity; true marks an
        // addition.
        eventManager.publishEvent(new RegistryEvent(name, originalAE, new AddressableEntity<>(newKey), this.getClass(), true),
                EventName.REGISTRY_ENTRY_ADDED.getEventKey());
        return true;
    }

    @Override
    public boolean unregister(NetworkCommunicationPlugin plugin, Object originalKey) {
        AddressableEntity<?> originalAE;
        final NetworkIdentity newKey;

        if (originalKey instanceof URI) {
            URI originalURI = ((URI) originalKey);
            originalAE = new AddressableEntity<>(originalURI);
            try {
                NetworkIdentityBuilder nIdBuilder = new NetworkIdentityBuilderImpl();
                newKey = nIdBuilder
                        .readAttributesFromURI(originalURI)
                        .getResult();
            } catch (RogerInstantiationException e) {
                LOGGER.error("Caught instantiation exception", e);
                return false;
            }

        } else if (originalKey instanceof NetworkIdentity) {
            originalAE = new AddressableEntity<>((NetworkIdentity) originalKey);
            newKey = (NetworkIdentity)originalKey;
        } else {
            LOGGER.error("Key of type '{}' is not a URI or NetworkIdentity", originalKey.getClass().getName());
            return false;
        }
        Objects.requireNonNull(newKey, "Unable to assign a value to registry key");

        // Removal needs the key to be present and the stored name to equal this plugin's name from
        // pluginMap, so a plugin cannot remove another plugin's entry. The else-if order below
        // decides the error logged: a missing key is reported before an unknown plugin.
        if (registrationMap.containsKey(newKey) && pluginMap.containsKey(plugin)
                && registrationMap.get(newKey).equals(pluginMap.get(plugin))) {
            LOGGER.debug("UNREGISTERING PLUGIN: {} for key {}", plugin.getClass().getName(), newKey.toString());
            registrationMap.remove(newKey);

            // The same event type as in register, with false marking a removal.
            eventManager.publishEvent(new RegistryEvent(pluginMap.get(plugin), originalAE, new AddressableEntity<>(newKey), this.getClass(), false),
                    EventName.REGISTRY_ENTRY_REMOVED.getEventKey());
            return true;
        } else if (!registrationMap.containsKey(newKey)) {
            LOGGER.error("Unable to unregister plugin '{}' (class = {}) for key '{}': Registration map does not contain this key",
                    plugin.getName(), plugin.getClass().getName(),
                    newKey.toString());
            return false;
        } else if (!pluginMap.containsKey(plugin)) {
            LOGGER.error("Unable to unregister plugin '{}' (class = {}) for key '{}': Plugin does not exist",
                    plugin.getName(), plugin.getClass().getName(),
                    newKey.toString());
            return false;
        } else {
            LOGGER.error("Unable to unregister plugin '{}' (class = {}) for key '{}': Plugin is trying to unregister a key it didn't register for",
                    plugin.getName(), plugin.getClass().getName(),
                    newKey.toString());
            return false;
        }
    }

    /**
     * Every failure path returns null: a builder exception, a null identity, no entry, or an
     * unsupported key type. Unlike register, a null identity is logged here rather than thrown. A
     * null key reaches the final branch and throws NullPointerException from getClass.
     */
    @Override
    public String getPluginName(Object originalKey) {
        String pluginName = null;

        if (originalKey instanceof URI) {
            URI uriKey = (URI) originalKey;
            NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();

            try {
                builder.readAttributesFromURI(uriKey);
                NetworkIdentity nId = builder.getResult();

                if (nId == null) {
                    LOGGER.error("Unable to build network identity from URI: {}", originalKey);
                    return null;
                }

                pluginName = registrationMap.get(nId);
                if (pluginName == null) {
                    LOGGER.warn("No plugin registered for key {}. Registered plugins: {}", nId, registrationMap);
                }
            } catch (RogerInstantiationException e) {
                LOGGER.error("Caught exception {}", e);
                pluginName = null;
            }

        } else if (originalKey instanceof NetworkIdentity) {
            pluginName = registrationMap.get(originalKey);
            if (pluginName == null) {
                LOGGER.warn("No plugin registered for key {}. Registered plugins: {}", originalKey, registrationMap);
            }
        } else {
            LOGGER.error("Key of type '{}' is not a URI or NetworkIdentity", originalKey.getClass().getName());
        }
        return pluginName;
    }

    /**
     * Replaces zero-port URIs with the correct port from the registry.
     *
     * @param uriKey a URI whose port is the wildcard port
     * @return the URI of the first matching registry entry, or null if none
     * matches
     */
    public URI replaceWildcardPortWithSpecificPort(URI uriKey) {
        // The URI is read first and the port range is then widened to 0–65535. The probe therefore
        // differs from the URI's own identity only in its port range, and a match depends entirely
        // on compareTo returning 0.
        try {
            NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
            builder.readAttributesFromURI(uriKey);
            builder.setPortRange(0, 65535);
            NetworkIdentity nId = builder.getResult();

            // The skip list iterates keys in ascending order, so the first match found is the
            // smallest matching key.
            Iterator<Object> it = registrationMap.keySet().iterator();
            NetworkIdentity destToChange = null;
            while (it.hasNext()) {
                // This cast holds because register only ever stores NetworkIdentity keys.
                NetworkIdentity key = (NetworkIdentity) it.next();
                if (nId.compareTo(key) == 0) {
                    LOGGER.debug("URI containing wildcard port '0' matched registry entry: {}", key);
                    destToChange = key;
                    break;
                }

                LOGGER.debug("URI {} -> identity {} did not match {}", uriKey, nId, key);
            }

            if (destToChange == null) {
                LOGGER.error("URI containing wildcard port '0' did not match ANY entry in the registry. URI: " + uriKey.toString());
                return null;
            }

            return new URI(destToChange.getProtocol() + "://" + destToChange.getHost() + ":" + destToChange.getPort());

        } catch (RogerInstantiationException | URISyntaxException e) {
            LOGGER.error("Unable to replace wildcard port with specific port", e);
            return null;
        }
    }


    @Override
    public boolean contains(Object key) {
        // Unlike register, unregister and getPluginName, which log and return false or null, an
        // unsupported type here throws RuntimeException. A null key also enters this branch and
        // fails with NullPointerException from getClass.
        if (!(key instanceof URI) && !(key instanceof NetworkIdentity)) {
            throw new RuntimeException("Expected a URI or NetworkIdentity, but runtime class was '" + key.getClass().getName() + "'");
        } else if (key instanceof URI) {
            LOGGER.debug("Searching the registration map for this URI...");
            URI uriKey = (URI) key;
            NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
            boolean result = false;
            try {
                builder.readAttributesFromURI(uriKey);
                // A builder that returns null is passed to containsKey, which throws
                // NullPointerException for a null key on ConcurrentSkipListMap.
                result = registrationMap.containsKey(builder.getResult());
            } catch (RogerInstantiationException e) {
                LOGGER.error("Caught exception {}", e);
                result = false;
            }
            return result;
        } else {
            LOGGER.debug("Searching the registration map for this NetworkIdentity");
            final NetworkIdentity networkIdentity = (NetworkIdentity) key;
            return this.registrationMap.containsKey(networkIdentity);
        }
    }

    /**
     * Same behaviour as contains, including its exceptions.
     */
    @Deprecated
    public boolean containsKey(Object key) {
        return this.contains(key);
    }

    @Override
    public String toString() {
        // Keys are listed in the map's ascending order, and supported types in the unspecified
        // order of the HashSet.
        StringBuilder result = new StringBuilder(50);
        result.append("Keys registered: ");
        for (Object key : registrationMap.keySet()) {
            result.append('\n').append(key.toString());
        }

        result.append("\nSupported types:");
        for (Class supportedType : this.supportedTypes) {
            result.append("\n\t").append(supportedType.getName());
        }

        return result.toString();
    }

    @Override
    public int size() {
        // This counts registered keys, not plugins; a plugin holding several keys is counted once
        // per key.
        return this.registrationMap.size();
    }

    @Override
    public Set<Class> getSupportedTypes() {
        // Returns the field itself, so changes made by a caller also show in toString.
        return this.supportedTypes;
    }
}
