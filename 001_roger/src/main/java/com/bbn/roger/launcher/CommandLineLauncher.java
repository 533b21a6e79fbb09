package com.bbn.roger.launcher;

import com.bbn.roger.Gateway;
import com.bbn.roger.impl.GatewayImpl;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instantiates and runs gateway.
 *
 */
public final class CommandLineLauncher {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandLineLauncher.class);

    private CommandLineLauncher() {
    }

    /**
     * The main launcher method, launches and starts the gateway.
     *
     * @param args command line args used to launch gateway
     */
    public static void main(String[] args) {
        LOGGER.info("Starting ROGER gateway via command line");

        // Configure which arguments this class accepts
        final CommandLineArgs parsedArgs = new CommandLineArgs();
        final JCommander jCommander = new JCommander(parsedArgs);
        jCommander.setProgramName("CommandLineLauncher");

        try {
            // load the arguments from the command line using the parsing specifications above
            jCommander.parse(args);
        } catch (final ParameterException pe) {
            LOGGER.error("Unrecognized syntax: " + pe.getMessage());
            jCommander.usage();
            // On a parse failure the method returns before any gateway is created, so there is
            // nothing to shut down.
            return;
        }

        final Gateway gateway = new GatewayImpl();
        try {
            // Load the configuration from the file
            gateway.loadConfigurationFile(parsedArgs.getConfigFile());
            gateway.configureAndInitializeComponents();
            // The shutdown hook is registered only after start() succeeds. If loading, configuring
            // or starting throws, the catch block shuts the gateway down itself.
            gateway.start();
            // Add a shutdown hook
            Runtime.getRuntime().addShutdownHook(new Thread("Gateway Shutdown thread") {
                @Override
                public void run() {
                    LOGGER.info("Shutting down gateway...");
                    gateway.shutdown();
                }
            });
            LOGGER.info("Gateway started.");
        } catch (final Exception e) {
            LOGGER.error("An error occurred when starting the gateway. ROGER is terminating.", e);
            gateway.shutdown();
            // Exit status 1 marks a failed start. After a successful start, main simply returns.
            System.exit(1);
        }
    }
}
