/*
 * Loads a configuration naming four policies from the class path, a file and a URL, builds the
 * gateway's components, and reads them back through its PolicyManager. The test checks content by
 * format, lookup by type, the total count, and that an unindexed name is refused.
 */
package com.bbn.roger.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bbn.roger.impl.GatewayImpl;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Policies named in the configuration, from the class path, a file and a URL.
 */
public class PolicyManagerImplTest {

    private final GatewayImpl gateway = new GatewayImpl();

    @After
    public void shutdown() {
        gateway.shutdown();
    }

    @Test
    public void configuredPoliciesAreReadFromClassPathFileAndUrl() throws Exception {
        gateway.loadConfigurationFile("src/test/resources/gateway/policies.json");
        gateway.configureAndInitializeComponents();
        PolicyManager policies = gateway.getPluginContext().getPolicyManager();

        assertEquals("left", policies.getPolicyAsJsonNode("/policies/routes.json").get("route").asText());
        Map<?, ?> limits = policies.getPolicyAsYamlObject("src/test/resources/policies/limits.yaml", Map.class);
        // assertEquals compares the boxed int 4096 with the map value, so it passes only if the
        // YAML number was read as an Integer.
        assertEquals(4096, limits.get("maxMessageBytes"));
        assertEquals(Arrays.asList("radio", "satellite"), limits.get("allowedSources"));
        assertTrue(policies.containsPolicy("http://127.0.0.1/policies/federation.xml"));
        // The URL policy is indexed (containsPolicy is true) yet its content reads as null.
        assertNull(policies.getPolicyAsString("http://127.0.0.1/policies/federation.xml"));

        assertEquals("[/policies/routes.json]", policies.listPoliciesByType(PolicyType.QOS).toString());
        assertEquals("[src/test/resources/gateway/disposal-ifp.xml]",
                policies.listPoliciesByType(PolicyType.TRANSLATION).toString());
        // Four entries, matching the names checked above: routes.json, limits.yaml, federation.xml
        // and disposal-ifp.xml.
        assertEquals(4, policies.listAllPolicies().size());
        try {
            policies.getPolicyAsBytes("policies/unknown.json");
            fail("an unknown policy was read");
        } catch (FileNotFoundException expected) {
            // a name in no index
        }
    }
}
