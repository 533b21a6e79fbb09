/*
 * Builds NetworkIdentityRegistry and Ipv4NetworkIdentityRegistry instances over a map from plugin
 * proxies to plugin names and an EventManager proxy that records published events, registers the
 * plugins under URIs or under identities built from settings, then checks which name getPluginName
 * returns for destination URIs. The tests cover subnet and port-range matching, overlapping
 * registrations, which plugin may unregister a key, the wildcard port 0, hostname identities
 * against resolved addresses, and a zero-prefix subnet.
 */
package com.bbn.roger.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.event.EventManager;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The network-plugin registries: which plugin name a destination address maps to.
 */
public class NetworkIdentityRegistryTest {

    /**
     * Every registry in these tests gets this map, and getPluginName answers with the value stored
     * for the registered plugin, so the expected results are "clientA" and "clientB".
     */
    private final Map<NetworkCommunicationPlugin, String> pluginMap = new HashMap<>();
    /**
     * Filled by the EventManager proxy; the first test expects exactly one event after one
     * successful register.
     */
    private final List<Object> publishedEvents = new ArrayList<>();
    private EventManager eventManager;
    private NetworkCommunicationPlugin clientA;
    private NetworkCommunicationPlugin clientB;

    @Before
    public void setUp() {
        // Only publishEvent is recorded; any other call on the manager does nothing and returns
        // null.
        eventManager = (EventManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EventManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("publishEvent")) {
                        publishedEvents.add(args[0]);
                    }
                    return null;
                });
        // Two separate proxies, so the two map entries stay distinct keys.
        clientA = plugin();
        clientB = plugin();
        pluginMap.put(clientA, "clientA");
        pluginMap.put(clientB, "clientB");
    }

    /**
     * hashCode and equals go by proxy identity, which lets each proxy be its own HashMap key;
     * returning null for hashCode would fail when the int result is unboxed. Every proxy answers
     * getName with the same text, so only pluginMap tells them apart.
     */
    private static NetworkCommunicationPlugin plugin() {
        return (NetworkCommunicationPlugin) Proxy.newProxyInstance(NetworkIdentityRegistryTest.class.getClassLoader(),
                new Class<?>[] {NetworkCommunicationPlugin.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "getName": return "proxy";
                        default: return null;
                    }
                });
    }

    /** A client configured the way a network plugin's settings are written. */
    private static NetworkIdentity identityFromConfig(String cidr, int minPort, int maxPort) throws Exception {
        // Keys written as a network plugin's settings; readAttributesFromConfig also gets the set
        // of allowed protocols, here only "tcp".
        Map<String, Object> config = new HashMap<>();
        config.put("protocol", "tcp");
        config.put("cidr", cidr);
        config.put("min_port", minPort);
        config.put("max_port", maxPort);
        return new NetworkIdentityBuilderImpl().readAttributesFromConfig(config, Collections.singleton("tcp")).getResult();
    }

    @Test
    public void findsThePluginRegisteredForASubnetAndPortRange() throws Exception {
        NetworkIdentityRegistry registry = new NetworkIdentityRegistry(pluginMap, eventManager);
        // register answers true when the identity was not yet taken.
        assertTrue(registry.register(clientA, identityFromConfig("10.1.0.0/16", 9000, 9010)));
        assertEquals(1, publishedEvents.size());

        assertEquals("clientA", registry.getPluginName(new URI("tcp://10.1.2.3:9005")));
        // Port 9010 matches, so the maximum port is inclusive.
        assertTrue(registry.contains(new URI("tcp://10.1.200.7:9010")));
        assertNull(registry.getPluginName(new URI("tcp://10.2.0.1:9005")));
        assertNull(registry.getPluginName(new URI("tcp://10.1.2.3:9011")));
        assertNull(registry.getPluginName(new URI("udp://10.1.2.3:9005")));

        // An overlapping key is taken: the first registration wins.
        assertFalse(registry.register(clientB, new URI("tcp://10.1.9.9:9001")));
        // Only the plugin that registered a key may remove it.
        assertFalse(registry.unregister(clientB, new URI("tcp://10.1.2.3:9005")));
        // Removing by any address inside the registered range drops the whole registration, so the
        // next lookup is null.
        assertTrue(registry.unregister(clientA, new URI("tcp://10.1.2.3:9005")));
        assertNull(registry.getPluginName(new URI("tcp://10.1.2.3:9005")));
    }

    @Test
    public void ipv4RegistryMatchesHostsAndTheWildcardPort() throws Exception {
        Ipv4NetworkIdentityRegistry registry = new Ipv4NetworkIdentityRegistry(pluginMap, eventManager);
        assertTrue(registry.register(clientA, new URI("tcp://127.0.0.1:9000")));
        assertTrue(registry.register(clientB, new URI("tcp://127.0.0.2:9000")));

        assertEquals("clientA", registry.getPluginName(new URI("tcp://127.0.0.1:9000")));
        assertEquals("clientB", registry.getPluginName(new URI("tcp://127.0.0.2:9000")));
        assertNull(registry.getPluginName(new URI("tcp://127.0.0.1:9001")));
        // Port 0 matches any registered port of that protocol and host.
        assertEquals("clientA", registry.getPluginName(new URI("tcp://127.0.0.1:0")));
        // The answer is the registered URI with its real port; the request's path does not carry
        // over.
        assertEquals(new URI("tcp://127.0.0.1:9000"),
                registry.replaceWildcardPortWithSpecificPort(new URI("tcp://127.0.0.1:0/path")));
        assertNull(registry.replaceWildcardPortWithSpecificPort(new URI("tcp://127.0.0.3:0")));
    }

    @Test
    public void hostnameIdentityMatchesItsHostnameOnly() throws Exception {
        NetworkIdentityRegistry registry = new NetworkIdentityRegistry(pluginMap, eventManager);
        assertTrue(registry.register(clientA, new URI("tcp://localhost:9000")));

        // Without hostname resolution a URI with a host name yields a HostnameNetworkIdentity that
        // keeps the name as written.
        NetworkIdentity registered = new NetworkIdentityBuilderImpl()
                .readAttributesFromURI(new URI("tcp://localhost:9000")).getResult();
        assertTrue(registered instanceof HostnameNetworkIdentity);
        assertEquals("localhost", registered.getHost());

        assertEquals("clientA", registry.getPluginName(new URI("tcp://localhost:9000")));
        assertNull(registry.getPluginName(new URI("tcp://localhost:9001")));
        // A hostname identity is compared by its name, not by the address it resolves to.
        assertNull(registry.getPluginName(new URI("tcp://127.0.0.1:9000")));
    }

    @Test
    public void resolvedHostnameMatchesASubnetRegistration() throws Exception {
        NetworkIdentityRegistry registry = new NetworkIdentityRegistry(pluginMap, eventManager);
        assertTrue(registry.register(clientA, identityFromConfig("127.0.0.0/8", 9000, 9010)));

        NetworkIdentity resolved = new NetworkIdentityBuilderImpl().setResolveHostnames(true)
                .readAttributesFromURI(new URI("tcp://localhost:9005")).getResult();
        assertTrue(resolved instanceof Ipv4NetworkIdentity);
        assertEquals("127.0.0.1", resolved.getHost());
        assertEquals("clientA", registry.getPluginName(resolved));

        NetworkIdentity unresolved = new NetworkIdentityBuilderImpl()
                .readAttributesFromURI(new URI("tcp://localhost:9005")).getResult();
        // The same URI left unresolved is a hostname identity, which the subnet registration does
        // not match.
        assertNull(registry.getPluginName(unresolved));
    }

    @Test
    public void hostnameAndSubnetRegistrationsAreBothFound() throws Exception {
        // The registry's map is a skip list with random levels, so several are filled the same way.
        for (int i = 0; i < 10; i++) {
            NetworkIdentityRegistry registry = new NetworkIdentityRegistry(pluginMap, eventManager);
            assertTrue(registry.register(clientA, identityFromConfig("10.1.0.0/16", 9000, 9010)));
            assertTrue(registry.register(clientB, new URI("tcp://localhost:9000")));

            // Both kinds of registration must be found in the same registry, whatever shape the
            // skip list took.
            assertEquals("clientA", registry.getPluginName(new URI("tcp://10.1.2.3:9005")));
            assertEquals("clientB", registry.getPluginName(new URI("tcp://localhost:9000")));
        }
    }

    @Test
    public void aZeroPrefixSubnetMatchesAnyHost() throws Exception {
        NetworkIdentityRegistry registry = new NetworkIdentityRegistry(pluginMap, eventManager);
        // A /0 prefix fixes no bits of the address, so any host on a port in 9000..9010 matches.
        assertTrue(registry.register(clientA, identityFromConfig("0.0.0.0/0", 9000, 9010)));

        assertEquals("clientA", registry.getPluginName(new URI("tcp://10.1.2.3:9005")));
        assertEquals("clientA", registry.getPluginName(new URI("tcp://192.168.1.7:9000")));
    }
}
