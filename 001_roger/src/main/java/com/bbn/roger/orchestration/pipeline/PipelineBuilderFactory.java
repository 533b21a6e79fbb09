package com.bbn.roger.orchestration.pipeline;

import com.bbn.roger.config.ROGERConfiguration;
import com.bbn.roger.orchestration.ifp.IFPException;
import com.bbn.roger.orchestration.ifp.InformationFlowPolicy;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.RequiredPluginNotFoundException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * This class is a singleton factory responsible for initializing the PipelineBuilder implementation used by the framework.
 */
public final class PipelineBuilderFactory {

    /**
     * Eagerly created; getPipelineBuilder returns null until initialize succeeds.
     */
    private static final PipelineBuilderFactory INSTANCE = new PipelineBuilderFactory();

    private PipelineBuilder builder;

    private PipelineBuilderFactory(){   }

    public static PipelineBuilderFactory getInstance() { return INSTANCE; }

    private void setPipelineBuilder(PipelineBuilder builder) { this.builder = builder; }

    public PipelineBuilder getPipelineBuilder() { return this.builder; }


    /**
     * Initializes the pipeline builder for the framework based on the what is specified in the config.
     * @param configuration the roger configuration
     * @param pluginContext the plugin context
     * @param ifp the ifp
     * @throws IOException
     * @throws RequiredPluginNotFoundException
     * @throws RogerInstantiationException
     * @throws IFPException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws URISyntaxException
     */
    public void initialize(ROGERConfiguration configuration, PluginContext pluginContext, InformationFlowPolicy ifp) throws IOException, RequiredPluginNotFoundException, RogerInstantiationException, IFPException, InstantiationException, IllegalAccessException, URISyntaxException {
        final String ifpPath = configuration.getIfpConfigurationFile();
        // The IFP is loaded from the file before the builder is made. A load failure throws and
        // leaves any earlier builder in place.
        if(ifpPath != null) {
            ifp.initFromFile(ifpPath, pluginContext);
            PipelineBuilder builder = new InfoFlowPolicyPipelineBuilder(ifp);
            // Each successful call replaces the builder handed out by getPipelineBuilder.
            setPipelineBuilder(builder);
        } else {
            throw new RogerInstantiationException("No ifp file specified in ROGER configuration");
        }
    }

}
