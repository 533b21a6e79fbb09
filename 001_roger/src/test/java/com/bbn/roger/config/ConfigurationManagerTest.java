/*
 * Drives GatewayImpl over a fixture that fills every configuration section and reads the result
 * back through ConfigurationManager. One test checks values from each section and then saves and
 * reloads the configuration, requiring the JSON tree to come back unchanged. The other starts the
 * gateway and its plug-in loaders and checks how the disruption-tolerance section is turned into
 * per-network settings.
 */
package com.bbn.roger.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.disruption_tolerance.DisruptionToleranceConfig;
import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.plugin.InProcessJavaPluginLoader;
import com.bbn.roger.plugin.disruption_tolerance.MessageSelectionCriteria;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading, holding and saving a configuration that has every section.
 */
public class ConfigurationManagerTest {

    private static final String FULL_CONFIG = "src/test/resources/gateway/full-config.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final GatewayImpl gateway = new GatewayImpl();
    /**
     * Obtained through a static accessor, so it can carry state between tests; each test loads
     * FULL_CONFIG first and does not depend on what a previous test left.
     */
    private final ConfigurationManager configMgr = ConfigurationManager.getInstance();

    @After
    public void shutdown() {
        // JUnit makes a new instance, and so a new gateway, for each test; shutting it down here
        // releases whatever that test started.
        gateway.shutdown();
    }

    @Test
    public void configurationLoadsAndSavesWithEverySection() throws Exception {
        gateway.loadConfigurationFile(FULL_CONFIG);
        ROGERConfiguration config = configMgr.getConfiguration();

        assertEquals(Integer.valueOf(30), config.getMetricsConfiguration().getReportingInterval());
        assertEquals("keys/server.jks", config.getGatewayChainingConfigurations()
                .getServerSecurityConfiguration().getKeyStorePath());
        RemoteGateway peer = config.getGatewayChainingConfigurations().getRemoteGateways().get(0);
        assertEquals(Integer.valueOf(7002), peer.getPort());
        assertEquals("keys/client.jks", peer.getClientSecurityConfiguration().getKeyStorePath());
        Network radio = config.getDisruptionToleranceConfiguration().getNetworks().get(0);
        // The expected int is boxed to Integer, so this passes only if Jackson read the JSON
        // number as an Integer rather than a Long.
        assertEquals(1000, radio.getCleanConnectionParameters().getAdditionalProperties().get("idleMillis"));
        assertEquals(3, configMgr.getConfigurationForPlugin("logger").getAdditionalProperties().get("verbosity"));
        assertEquals("disposal", configMgr.getConfigurationAsJSON("defaultMessageDisposal").asText());

        // Snapshot taken before saving; JsonNode equality compares the whole tree, so any key the
        // save drops or changes fails the final assertion.
        JsonNode loaded = configMgr.getConfigurationAsJSON();
        File saved = folder.newFile("saved.json");
        gateway.saveCurrentConfiguration(saved);
        configMgr.load(saved.getPath());
        assertEquals(loaded, configMgr.getConfigurationAsJSON());
    }

    @Test
    public void disruptionToleranceSectionBecomesOneConfigPerNetwork() throws Exception {
        gateway.loadConfigurationFile(FULL_CONFIG);
        // The loader is fetched after instantiate, and built-in and test plug-ins are loaded
        // before parsing, because the parse is handed this loader.
        gateway.instantiate();
        InProcessJavaPluginLoader loader = gateway.getInProcessJavaPluginLoader();
        loader.loadBuiltInPlugins();
        loader.loadTestPlugins();

        Set<DisruptionToleranceConfig> configs = configMgr.parseDisruptionToleranceConfiguration(loader);

        // The fixture defines a single network, named "radio", so exactly one config is expected.
        assertEquals(1, configs.size());
        DisruptionToleranceConfig radio = configs.iterator().next();
        assertEquals("radio", radio.getName());
        assertTrue(radio.getNetworkPluginNames().contains("egress"));
        assertEquals(MessageSelectionCriteria.MOST_IMPORTANT, radio.getDisruptionAction());
        assertEquals(MessageSelectionCriteria.NONE, radio.getNormalAction());
        assertEquals(500, radio.getDisruptionSchedulerParameters().get("period"));
        assertTrue(radio.getHandleNormalDisconnections());
    }
}
