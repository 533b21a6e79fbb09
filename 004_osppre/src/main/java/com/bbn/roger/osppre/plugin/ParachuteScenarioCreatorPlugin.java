/*
 * Specializes the inherited core model coordinator plugin for parachute-drop scenarios. configure
 * first switches the parachute constants on and adds default land-cover and movement-model file
 * paths to the caller's options map. It then passes that same map to the superclass configure,
 * calls a parachute intel-report method, and passes false to OsppreConstants.setSARVersion.
 * initialize starts OSPPRE through the inherited configuration object, builds the inherited JSON
 * mapper and adds elevation and land-cover entries to the inherited required-area-data collection.
 */
package com.bbn.roger.osppre.plugin;

import com.bbn.landsar.motionmodel.AreaDataType;
import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.osppre.plugin.motion_model_arch.LandSARCoreModelCoordinatorPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.metsci.osppre.api.OsppreApiUtils;
import com.metsci.osppre.api.OsppreConstants;
import com.metsci.osppre.parachute.PRConstants;
import com.metsci.osppre.parachute.ParachuteDropIntelReport;

import java.util.Map;

/**
 * Plugin to create Parachute Drop scenarios.
 */
@Plugin(author = "Jordan Avery",
        description = "Plugin to create OSPPRE scenarios. Note that OSPPRE requires native libraries and access to elevation data.",
        dependencies = {"osppre-core-2.0.3.jar", "osppre-parachute-2.0.3.jar",
                "motion-model-sdk-0.0.6-SNAPSHOT.jar", "json-20210307.jar",
                "worldwind-release.jar", "glimpse-util-3.1.0.jar", "jgrapht-core-1.3.1.jar",
                "gdal-1.7.2.jar", "allAdapters-0.0.1.jar", "commons-io-2.6.jar",
                "json-20190722.jar",
                "gt-referencing-24-SNAPSHOT.jar", "gt-epsg-hsql-24-SNAPSHOT.jar",
                "gt-epsg-extension-24-SNAPSHOT.jar", "gt-geotiff-24-SNAPSHOT.jar",
                "gt-metadata-24-SNAPSHOT.jar", "gt-coverage-24-SNAPSHOT.jar",
                "gt-opengis-24-SNAPSHOT.jar", "gt-main-24-SNAPSHOT.jar",
                "jt-scale-1.1.17.jar", "imageio-ext-geocore-1.3.5.jar", "jt-algebra-1.1.17.jar",
                "jt-stats-1.1.17.jar", "jt-imagefunction-1.1.17.jar", "systems-common-2.0.1.jar",
                "jai_core-1.1.3.jar", "jt-zonal-1.1.17.jar", "jt-format-1.1.17.jar",
                "jai_imageio-1.1.jar", "istack-commons-runtime-3.0.7.jar",
                "org.eclipse.emf.ecore.xmi-2.15.0.jar", "jt-vectorbin-1.1.17.jar",
                "imageio-ext-streams-1.3.5.jar", "ejml-ddense-0.34.jar", "jt-classifier-1.1.17.jar",
                "si-units-2.0.1.jar", "jt-utils-1.6.0.jar", "org.w3.xlink-24-SNAPSHOT.jar",
                "jt-bandselect-1.1.17.jar", "jt-scale2-1.1.17.jar",
                "jt-utilities-1.1.17.jar", "jt-binarize-1.1.17.jar", "jts-core-1.17.1.jar",
                "jt-affine-1.1.17.jar", "txw2-2.4.0-b180830.0438.jar",
                "jai_codec-1.1.3.jar", "jt-buffer-1.1.17.jar", "jt-lookup-1.1.17.jar",
                "javax.inject-1.jar", "org.eclipse.emf.common-2.15.0.jar", "commons-lang3-3.8.1.jar",
                "bigint-0.7.1.jar", "jt-nullop-1.1.17.jar", "glimpse-util-3.1.0.jar", "indriya-2.0.2.jar",
                "jt-orderdither-1.1.17.jar", "jt-rlookup-1.1.17.jar", "GeographicLib-Java-1.49.jar", "jt-rescale-1.1.17.jar",
                "jgridshift-core-1.3.jar", "jt-colorconvert-1.1.17.jar", "logback-core-1.1.7.jar", "jt-zonalstats-1.6.0.jar",
                "jt-errordiffusion-1.1.17.jar", "netcdfAll-5.5.2.jar", "okhttp-4.10.0.jar", "okio-jvm-3.0.0.jar", "annotations-13.0.jar",
                "kotlin-stdlib-1.4.10.jar", "kotlin-stdlib-common-1.6.20.jar", "kotlin-stdlib-jdk8-1.5.31.jar", "kotlin-stdlib-jdk7-1.5.31.jar"})
public class ParachuteScenarioCreatorPlugin extends LandSARCoreModelCoordinatorPlugin {

    // Relative default paths. Each is used only when the options map has no entry for its key.
    public static final String defaultPRLandCoverFilename = "PR/DefaultNLCDB-PR.txt";
    public static final String defaultPRMovementModelFilename = "PR/MovementModelParameters-PR.json";
    
    @Override
    public void initialize() throws RogerInstantiationException {
        // Uses the inherited osppreConfig, mapper and requiredAreaData fields. This plugin does
        // not declare any of them.
        osppreConfig.initializeOsppre(false, true);
        mapper = OsppreApiUtils.buildObjectMapper();
        // Elevation is registered with true as the second AreaDataType argument and Landcover with
        // false.
        requiredAreaData.add(new AreaDataType("Elevation", true));
        requiredAreaData.add(new AreaDataType("Landcover", false));
    }

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
        // Defaults go in before super.configure, so the superclass receives a map that already has
        // them. The caller's map is changed in place, so it must be mutable whenever a key is
        // missing.
        addDefaultPrParams(configurationOptions);
        super.configure(configurationOptions, context);
        // called only for its side effects; the result is unused
        ParachuteDropIntelReport.getRepresentativeString();
        
        // tell the LandSAR infrastructure that it's running PR stuff
        OsppreConstants.setSARVersion(false);

    }

    private void addDefaultPrParams(Map<String, Object> configurationOptions)
            throws InsufficientConfigurationException {
        // Runs on every configure call, before the defaults are checked.
        PRConstants.initializeForPR();
        // containsKey is true even for a key mapped to null. So an options map holding
        // LANDCOVER_PARAMS -> null keeps the null and does not get the default path.
        if (!configurationOptions.containsKey(LANDCOVER_PARAMS)) {
            configurationOptions.put(LANDCOVER_PARAMS, defaultPRLandCoverFilename);
        }
        if (!configurationOptions.containsKey(MOVEMENT_MODEL_PARAMS)) {
            configurationOptions.put(MOVEMENT_MODEL_PARAMS, defaultPRMovementModelFilename);
        }
    }
}
