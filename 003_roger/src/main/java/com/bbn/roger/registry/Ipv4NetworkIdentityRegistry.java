/*
 * Maps network identities to the names of the communication plugins that handle them, so that each
 * identity belongs to at most one plugin. Keys arrive as a URI or an Ipv4NetworkIdentity; a URI is
 * turned into an identity by NetworkIdentityBuilderImpl from its scheme, host and port. The
 * identity is then the key of a ConcurrentSkipListMap, which finds keys by compareTo and not by
 * equals. Registering and unregistering publish a RegistryEvent through the inherited
 * eventManager. Lookups by URI treat port 0 as matching any registered port.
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

public class Ipv4NetworkIdentityRegistry extends NetworkPluginRegistry {

    /**
     * Identity to plugin name. With no comparator, the skip list map orders keys by their
     * compareTo. Ipv4NetworkIdentity.compareTo returns 0 when protocol and subnet match and the
     * port ranges overlap, so such identities count as the same key here.
     */
    private final Map<Object,String> registrationMap;
    private static final Logger LOGGER = LoggerFactory.getLogger(Ipv4NetworkIdentityRegistry.class);
    /**
     * Holds URI.class only; getSupportedTypes and toString report it.
     */
    private final Set<Class> supportedTypes = new HashSet<>();

    public Ipv4NetworkIdentityRegistry(Map<NetworkCommunicationPlugin, String> pluginMap, EventManager eventManager) {

	   // pluginMap, plugin to name, and eventManager are kept by the superclass and used by the
	   // methods below.
	   super(Ipv4NetworkIdentity.class, pluginMap, eventManager);

       registrationMap = new ConcurrentSkipListMap<>();
       supportedTypes.add(URI.class);
    }

    /**
     * Returns false for a key type other than URI or Ipv4NetworkIdentity, for a URI the builder
     * rejects, and when this identity, or one that overlaps it, is already registered to any
     * plugin.
     */
    @Override
    public boolean register(NetworkCommunicationPlugin plugin, Object originalKey) {
        NetworkIdentity newKey;
        AddressableEntity<?> originalAE;
        if (originalKey instanceof URI) {
            URI originalURI = (URI)originalKey;
            originalAE = new AddressableEntity<>(originalURI);
            try {
                newKey = new NetworkIdentityBuilderImpl().setProtocol(originalURI.getScheme())
                        .setIpAddr(originalURI.getHost())
                        .setPort(originalURI.getPort())
                        .getResult();
            }
            catch (RogerInstantiationException e) {
                LOGGER.error("Caught instantiation exception", e);
                return false;
            }
        }
        else if (originalKey instanceof  Ipv4NetworkIdentity) {
            originalAE = new AddressableEntity<>((Ipv4NetworkIdentity)originalKey);
            newKey = (Ipv4NetworkIdentity)originalKey;
        }
        else {
            LOGGER.error("Key of type '" + originalKey.getClass().getName() + "' is not a URI or Ipv4NetworkIdentity");
            return false;
        }

        Objects.requireNonNull(newKey, "Unable to assign a value to registry key");
        // The plugin must be a key of pluginMap. A null name would make putIfAbsent throw
        // NullPointerException, since the skip list map accepts no null values.
        String name = pluginMap.get(plugin);

        //If the registration map already contains this key, we can not register the plugin to handle it!
        String existing = registrationMap.putIfAbsent(newKey, name);
        // putIfAbsent checks and inserts as one step and returns the name already held. Two
        // plugins racing for the same identity therefore cannot both succeed.
        if ( existing != null )  {
            LOGGER.error("Plugin with name = '" + name
                    + "' is trying to register for key = '" + newKey.toString()
                    + "'. Another plugin, '" + existing
                    + "', is already registered for this key.");
            return false;
        }
        else {
            LOGGER.debug("Registered plugin {} for key {}", name, newKey);
            // The event carries both the key as given, URI or identity, and the identity actually
            // stored. The true flag marks an addition.
            eventManager.publishEvent(new RegistryEvent(name, originalAE, new AddressableEntity<>(newKey), getClass(), true ),
                    EventName.REGISTRY_ENTRY_ADDED.getEventKey());
            return true;
        }

    }

    /**
     * Succeeds only when the identity is registered under the same name that pluginMap gives this
     * plugin. Key conversion is the same as in register.
     */
    @Override
    public boolean unregister(NetworkCommunicationPlugin plugin, Object originalKey) {

        NetworkIdentity newKey;
        AddressableEntity<?> originalAE;
        if (originalKey instanceof URI) {
            URI originalURI = (URI)originalKey;
            originalAE = new AddressableEntity<>(originalURI);
            try {
                newKey = new NetworkIdentityBuilderImpl().setProtocol(originalURI.getScheme())
                                                         .setIpAddr(originalURI.getHost())
                                                         .setPort(originalURI.getPort())
                                                         .getResult();
            }
            catch (RogerInstantiationException e) {
                LOGGER.error("Caught instantiation exception", e);
                return false;
            }
        }
        else if (originalKey instanceof Ipv4NetworkIdentity) {
            originalAE = new AddressableEntity<>((Ipv4NetworkIdentity)originalKey);
            newKey = (Ipv4NetworkIdentity)originalKey;
        }
        else {
            LOGGER.error("Key of type '{}' is not a URI or Ipv4NetworkIdentity", originalKey.getClass().getName());
            return false;
        }

        Objects.requireNonNull(newKey, "Unable to assign a value to registry key");
        // get uses compareTo, so a stored identity whose port range overlaps newKey is the one
        // compared and removed.
        if(registrationMap.containsKey(newKey) && pluginMap.containsKey(plugin) &&
                registrationMap.get(newKey).equals(pluginMap.get(plugin))) {
            LOGGER.debug("UNREGISTERING PLUGIN: {} for key {}", plugin.getClass().getName(), newKey.toString());
            registrationMap.remove(newKey);
            eventManager.publishEvent(new RegistryEvent(pluginMap.get(plugin), originalAE, new AddressableEntity<>(newKey),
                            getClass(), false ), EventName.REGISTRY_ENTRY_REMOVED.getEventKey());
            return true;
        } else {
            // Failure reasons are checked in this order: the key is absent, the plugin is unknown,
            // or the key belongs to another plugin's name.
            if (! registrationMap.containsKey(newKey)) {
                LOGGER.error("Unable to unregister plugin '{}' (class = {}) for key '{}': Registration map does not contain this key",
                        plugin.getName(), plugin.getClass().getName(), newKey.toString());
                return false;
            } else if ( ! pluginMap.containsKey(plugin)) {
                LOGGER.error("Unable to unregister plugin '{}' (class = {}) for key '{}': Plugin does not exist",
                        plugin.getName(), plugin.getClass().getName(), newKey.toString());
                return false;
            } else {
                LOGGER.error("Unable to unregister plugin '{}' (class = {}) for key '{}': Plugin is trying to unregister a key it didn't register for",
                        plugin.getName(), plugin.getClass().getName(), newKey.toString());
                return false;
            }
        }
    }

    /**
     * Returns null when the key is not a URI, when the builder fails, or when no registered
     * identity matches.
     */
    @Override
    public String getPluginName(Object originalKey) {

        String pluginName = null;
        if (originalKey instanceof URI) {
            URI uriKey = (URI)originalKey;

            NetworkIdentityBuilder identityBuilder = new NetworkIdentityBuilderImpl();
            identityBuilder.setProtocol(uriKey.getScheme());

            identityBuilder.setIpAddr(uriKey.getHost());

            // Port 0 is a wildcard matching any registered port
            if(uriKey.getPort() == 0)
            {
                identityBuilder.setPortRange(0, 65535);
            }
            else {
                identityBuilder.setPort(uriKey.getPort());
            }
            try {
                pluginName = registrationMap.get(identityBuilder.getResult());
            }
            catch(RogerInstantiationException e) {
                LOGGER.error("Caught exception {}", e);
                pluginName = null;
            }
        }
        else {
            LOGGER.error("Expected a URI, but runtime class was '" + originalKey.getClass().getName()+"'");
        }

        return pluginName;
    }

    /**
     * Returns a copy of the URI with the port of the first registered identity that has the same
     * protocol and host. It returns null when nothing matches or when building fails.
     */
    public URI replaceWildcardPortWithSpecificPort(URI uriKey)
    {
        try {
            NetworkIdentityBuilder identityBuilder = new NetworkIdentityBuilderImpl();
            identityBuilder.setProtocol(uriKey.getScheme());

            identityBuilder.setIpAddr(uriKey.getHost());

            // The URI's own port is ignored. The range 0 to 65535 overlaps every registered port,
            // so only protocol and subnet decide the match.
            identityBuilder.setPortRange(0, 65535);
            NetworkIdentity intermediateIdentity = identityBuilder.getResult();

            //Search through the registration map until we find an entry that
            //matches everything but port 0, and if we find one, replace port 0 with that entry's port

            NetworkIdentity destToChange = null;

            // The scan goes through keys in compareTo order and stops at the first key that
            // compares as 0.
            Iterator<Object> mapKeySetIterator = registrationMap.keySet().iterator();

            while(mapKeySetIterator.hasNext())
            {
                NetworkIdentity currentKey = (NetworkIdentity)mapKeySetIterator.next();
                if(((Ipv4NetworkIdentity)intermediateIdentity).compareTo((Ipv4NetworkIdentity)currentKey) == 0) {
                    //We have a match!
                    LOGGER.debug("URI containing wildcard port '0' matched registry entry: {}", currentKey);
                    destToChange = currentKey;
                    break;
                }
               else {
                    LOGGER.debug("URI {} -> identity {} did not match {}",
                                 new Object[]{uriKey, intermediateIdentity, currentKey});
                }
            }
            if(destToChange == null) { //No entry in the registry came close enough.
                LOGGER.error("URI containing wildcard port '0' did not match ANY entry in the registry. URI: "+uriKey.toString());
                return null;
            }
            else {
                return new URI(destToChange.getProtocol()+"://"+destToChange.getHost()+":"+destToChange.getPort());
            }
        }
        catch(RogerInstantiationException | URISyntaxException e) {

            LOGGER.error("Unable to replace wildcard port with specific port", e);
            return null;
        }
    }

    @Override
    public boolean contains(Object key) {

        // Any other key type throws instead of returning false.
        if (! ( key instanceof URI || key instanceof Ipv4NetworkIdentity)) {
            throw new RuntimeException("Expected a URI or Ipv4NetworkIdentity, but runtime class was '"
                    + key.getClass().getName()+"'");
        }

        if(key instanceof URI) {

            LOGGER.debug("Searching the registration map for this URI...");
            URI uriKey = (URI)key;

            NetworkIdentityBuilder identityBuilder = new NetworkIdentityBuilderImpl();
            identityBuilder.setProtocol(uriKey.getScheme());
            identityBuilder.setIpAddr(uriKey.getHost());
            // Unlike getPluginName, the URI's port is passed as a single port, with no wildcard
            // expansion for port 0.
            identityBuilder.setPort(uriKey.getPort());

            boolean result = false;

            try {
                result = registrationMap.containsKey(identityBuilder.getResult());
            }
            catch(RogerInstantiationException e) {
                LOGGER.error("Caught exception {}", e);
                result = false;
            }

            return result;
        }
        else {
            LOGGER.debug("Searching the registration map for this Ipv4NetworkIdentity");
            Ipv4NetworkIdentity ipv4Key = (Ipv4NetworkIdentity)key;
            // Lookup is by compareTo, so an identity that only overlaps a registered port range is
            // also reported as present.
            return registrationMap.containsKey(ipv4Key);
        }
    }

    @Deprecated
    public boolean containsKey(Object key){
        // Same result as contains, including the exception for unsupported key types.
        return this.contains(key);
    }

    /**
     * Returns a list of the registered network identities and the supported
     * key types, separated by newlines.
     */
    @Override
    public String toString() {

        // Output is "Keys registered: ", each key's toString on its own line in map order, then
        // "Supported types:" with each class name on a tab-indented line.
        StringBuilder result = new StringBuilder(50);
        result.append("Keys registered: ");
        Iterator<Object> iter = registrationMap.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            result.append('\n').append(key.toString());
        }
        result.append("\nSupported types:");
        Iterator<Class> typeIter = supportedTypes.iterator();
        while(typeIter.hasNext()){
            Class type = typeIter.next();
            result. append("\n\t").append(type.getName());
        }
        return result.toString();
    }

    @Override
    public int size() {

        // Number of registered identities.
        return registrationMap.size();
    }

    @Override
    public Set<Class> getSupportedTypes() {

        // The live set itself is returned, so a caller that changes it also changes what toString
        // reports.
        return supportedTypes;
    }

}
