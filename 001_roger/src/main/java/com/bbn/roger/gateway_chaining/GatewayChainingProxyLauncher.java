/*
 * Starts a standalone gateway-chaining proxy. It parses the command line into CommandLineArgs,
 * loads the named configuration file through the ConfigurationManager singleton, and starts a
 * GatewayChainingManager from the gateway-chaining section. No orchestrator or serializer is set,
 * which start accepts with a warning. After a successful start, main returns while the non-daemon
 * threads it started keep the process running.
 */
package com.bbn.roger.gateway_chaining;

import com.bbn.roger.config.ConfigurationManager;
import com.bbn.roger.config.GatewayChainingConfigurations;
import com.bbn.roger.config.ROGERConfiguration;
import com.bbn.roger.launcher.CommandLineArgs;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the launcher for the gateway chaining proxy
 *
 */
public final class GatewayChainingProxyLauncher {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayChainingProxyLauncher.class);

    private GatewayChainingProxyLauncher() { } // can't be instantiated

    /**
     * Main method starts the gateway chaining proxy
     * this main function is for gateway chaining-proxy
     * @param args command line arguments
     */
    public static void main(String[] args) {
        LOGGER.info("Starting ROGER gateway chaining via command line");

        final CommandLineArgs parsedArgs = new CommandLineArgs();
        final JCommander jCommander = new JCommander(parsedArgs);
        jCommander.setProgramName("GatewayChainingProxyLauncher");

        try {
            jCommander.parse(args);
        } catch (final ParameterException pe) {
            LOGGER.error("Unrecognized syntax: " + pe.getMessage());
            // Bad arguments print the usage text and end main before any configuration is read.
            jCommander.usage();
            return;
        }

        try {
            // The configuration must be loaded here before getConfiguration is read below; an
            // unreadable file ends main.
            ConfigurationManager.getInstance().load(parsedArgs.getConfigFile());
        } catch (IOException e1) {
            LOGGER.error("Error",e1);
            return;
        }

        ROGERConfiguration rogerConfiguration = ConfigurationManager.getInstance().getConfiguration();
        GatewayChainingConfigurations gatewayChainingConfigurations = rogerConfiguration.getGatewayChainingConfigurations();

        GatewayChainingManager gatewayChainingManager = new GatewayChainingManager(gatewayChainingConfigurations);
        try {
            gatewayChainingManager.start();
        } catch (Exception e) {
            LOGGER.error("An error occurred when starting the ROGER gateway chaining. ROGER is terminating.", e);
            // stop closes whatever start managed to create. Exiting with status 1 then ends the
            // process even if started threads remain.
            gatewayChainingManager.stop();
            System.exit(1);
        }
    }
}
