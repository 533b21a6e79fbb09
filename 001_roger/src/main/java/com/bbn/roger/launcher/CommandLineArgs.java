package com.bbn.roger.launcher;

import com.beust.jcommander.Parameter;

/**
 * Command line arguments of the gateway launchers, filled in by JCommander.
 */
public class CommandLineArgs {

    @Parameter(names = {"-c", "--config"}, required = true,
            description = "Path to the JSON configuration file of the gateway")
    private String configFile;

    public CommandLineArgs() {
    }

    /**
     * @return The path of the configuration file given on the command line
     */
    public String getConfigFile() {
        return configFile;
    }
}
