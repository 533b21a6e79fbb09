/*
 * configInit loads a gateway configuration into a Validation, and validatePipeline throws a
 * MultiException listing the problems it finds. Three configurations are checked: a valid
 * pipeline, where only warnings are allowed and the logger must be visited; one with no message
 * source, whose last problem must be an InsufficientConfigurationException with one suggestion per
 * problem; and one with a loop between nodes, which must be reported.
 */
package com.bbn.roger.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bbn.roger.plugin.ValidWarning;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MultiException;

import org.junit.After;
import org.junit.Test;

/**
 * Checking an IFP before it runs.
 */
public class ValidationTest {

    @After
    public void shutdown() {
        // configInit builds its own gateway; a fresh one clears what it left in the shared state
        new GatewayImpl().shutdown();
    }

    @Test
    public void ifpFromIngressThroughLoggerToSendIsValid() throws Exception {
        Validation validation = new Validation();
        validation.configInit("src/test/resources/gateway/launcher.json");
        try {
            // A MultiException is accepted here only if every entry in it is a ValidWarning,
            // because warnings do not make the pipeline invalid.
            validation.validatePipeline();
        } catch (MultiException e) {
            for (Throwable t : e.getList()) {
                assertTrue("not only warnings: " + e.getList(), t instanceof ValidWarning);
            }
        }
        // Visited plugins are recorded as strings starting with the plugin name and ": ", so this
        // shows that validation walked through the logger.
        assertTrue(validation.getVisitedPlugins().toString(),
                validation.getVisitedPlugins().stream().anyMatch(p -> p.startsWith("logger: ")));
    }

    @Test
    public void gatewayWithoutAnyMessageSourceFailsValidation() throws Exception {
        Validation validation = new Validation();
        validation.configInit("src/test/resources/gateway/disposal.json");
        try {
            validation.validatePipeline();
            fail("a gateway where no plugin makes messages passed validation");
        } catch (MultiException e) {
            // The missing-source error is expected as the last entry, after any other problems
            // found earlier in the walk.
            Throwable last = e.getList().get(e.getList().size() - 1);
            assertTrue(e.getList().toString(), last instanceof InsufficientConfigurationException);
            assertTrue(last.getMessage(), last.getMessage().contains("No plugins generate payloads. No network communication service. Have programmatic input plugins: []"));
            // Validation keeps one suggestion for each problem it reports, so the two counts must
            // match.
            assertEquals(e.getList().size(), validation.getSuggestions().size());
        }
    }

    @Test
    public void loopBetweenNodesAfterTheStartIsReported() throws Exception {
        Validation validation = new Validation();
        validation.configInit("src/test/resources/gateway/cycle.json");
        try {
            validation.validatePipeline();
            fail("the loop b -> c -> b was not reported");
        } catch (MultiException e) {
            // The loop message may be one entry among several, so any entry whose text starts with
            // it is accepted.
            assertTrue(e.getList().toString(), e.getList().stream()
                    .anyMatch(t -> t.getMessage().startsWith("Loop detected in IFP")));
        }
    }
}
