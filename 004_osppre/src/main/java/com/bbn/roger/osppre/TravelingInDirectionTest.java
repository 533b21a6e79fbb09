/*
 * Generates random paths from a fixed start point with a traveling-in-direction movement model and
 * writes KML and KMZ files for viewing them. main builds a bounding box and loads area data for it
 * through the OSPPRE configuration. It then draws NUM_PATHS paths with generatePaths and hands
 * them to saveKmls. saveKmls creates a timestamped output folder and writes into it the
 * containment-map heatmaps, the paths, their endpoints, the expected straight-line heading path
 * and the start point. The static constants fix the area, start point, heading, deviation and grid
 * size that all these steps share, and the load and save steps print an error and exit with status
 * 1 on the failures they catch.
 */
package com.bbn.roger.osppre;

import com.bbn.androidawtadapters.interfaces.Bitmap;
import com.bbn.landsar.geospatial.AbstractLandCoverData;
import com.bbn.landsar.geospatial.AreaData;
import com.bbn.landsar.geospatial.BoundingBox;
import com.bbn.landsar.motionmodel.path.Path;
import com.bbn.landsar.searchtheory.ContainmentMap;
import com.bbn.landsar.searchtheory.ContainmentMappingInternalRep;
import com.bbn.roger.osppre.core_interface.OsppreConfiguration;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.api.groundMovement.ContainmentMappingImage;
import com.metsci.osppre.api.groundMovement.movementModel.MovementModelParameters;
import com.metsci.osppre.api.groundMovement.movementModel.TravelingInDirection;
import com.metsci.osppre.api.path.PathBuilder;
import com.metsci.osppre.graphics.KMLUtilities;
import com.metsci.osppre.groundMovement.ElevationDataUnavailableException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TravelingInDirectionTest
{

    /**
     * Passed as the last constructor argument of the TravelingInDirection model in generatePaths.
     */
    private static final int MAX_DISTANCE_FOR_TEST_DISTRIBUTION = 5000;

    /**
     * The same heading drives the movement model and the straight reference path in
     * headingPath.kml, so the generated paths can be compared against it.
     */
    public static final double HEADING_RADIANS = Math.PI / 4;
    /**
     * Step between sampled distances in saveContainmentMaps; with RADIUS_KILOMETERS at 5000 it
     * yields 11 maps, at 0, 500, ..., 5000.
     */
    public static final int DISTANCE_INCREMENT = 500;

    /**
     * Seeded from the clock, so each run draws a different set of paths and runs cannot be
     * reproduced.
     */
    private static Random rnd = new Random(System.currentTimeMillis());
    private static final int NUM_PATHS = 100;
    /**
     * Grid cells per side of each containment map, so each heatmap has 50 x 50 = 2500 cells.
     */
    private static final int BOXES_PER_DIMENSION = 50;

    /**
     * Bounds of the area whose elevation and land cover are loaded; main passes them to
     * BoundingBox in north, south, east, west order.
     */
    private static double NORTH_LAT_DEG = 49;
    private static double SOUTH_LAT_DEG = 48;
    private static double WEST_LON_DEG = -118.4;
    private static double EAST_LON_DEG = -116.6;

    /**
     * Origin shared by every generated path, the reference heading path, the heatmap box center
     * and startPoint.kml.
     */
    private static LatLonGeo startPoint = new LatLonGeo(48.65, -117.6);
    /**
     * Serves three roles: the half-width of the heatmap box around startPoint, the farthest
     * distance sampled along the paths, and the length of the reference heading path.
     */
    private static final double RADIUS_KILOMETERS = 5000;

    /**
     * Passed to the movement model alongside HEADING_RADIANS; its value also appears in the output
     * folder name.
     */
    private static final double DEVIATION_RADIANS = Math.PI / 8;

    /**
     * @param args args[0] is the directory the outputs are written to
     * @throws RogerInstantiationException
     * @throws InsufficientConfigurationException 
     */
    public static void main(String[] args) throws InsufficientConfigurationException, RogerInstantiationException
    {
        BoundingBox box = new BoundingBox(NORTH_LAT_DEG,
                                          SOUTH_LAT_DEG,
                                          EAST_LON_DEG,
                                          WEST_LON_DEG);
        // Area data must exist before path generation, because both the model constructor and each
        // generatePath call take it.
        AreaData areaData = initAreaDataForTesting(box);
        // get paths

        List<PathBuilder> paths = generatePaths(areaData, NUM_PATHS);

        // args[0] is read only after area loading and path generation, so a missing argument
        // surfaces only at this point.
        saveKmls(paths, args[0], NUM_PATHS);
    }

    private static void saveKmls(List<PathBuilder> paths, String dataDirString, int numPaths)
    {
        // Create a folder to store all outputs of this test
        File parentOutputDir = new File(dataDirString,
                                        "" + numPaths + "paths_" +
                                                         RADIUS_KILOMETERS + "box_"
                                                         + DEVIATION_RADIANS + "radDeviation "
                                                         + System.currentTimeMillis());
        // For example, 100 paths give a folder named
        // "100paths_5000.0box_0.39269908169872414radDeviation " followed by the current
        // milliseconds, since the doubles print in full decimal form; the folder is created before
        // any writer opens a file in it.
        parentOutputDir.mkdirs();
        
        
        saveContainmentMaps(paths, parentOutputDir);
        // paths.kml and headingPath.kml both go through savePaths; the reference is a single
        // two-point PathBuilder from startPoint to its displacement by RADIUS_KILOMETERS along
        // HEADING_RADIANS.
        savePaths(paths, parentOutputDir, "paths.kml");
        savePathEndpoints(paths, parentOutputDir);
        // plot the straight-line path we expectd
        savePaths(Collections.singletonList(new PathBuilder(TravelingInDirectionTest.startPoint, 
                                                            TravelingInDirectionTest.startPoint
                    .displacedBy(RADIUS_KILOMETERS, HEADING_RADIANS))),
                  parentOutputDir, "headingPath.kml");
        saveStartPoint(TravelingInDirectionTest.startPoint, parentOutputDir);
        
    }

    /**
     * Generates paths from the start point with the traveling-in-direction motion model
     * 
     * @param areaData
     * @param numPaths
     * @return the generated paths
     */
    public static List<PathBuilder> generatePaths(AreaData areaData, int numPaths)
    {
        // One model instance serves all paths, and each generatePath call draws from the shared
        // rnd, so the paths differ only through the random sequence.
        TravelingInDirection tdm = 
                new TravelingInDirection(areaData, HEADING_RADIANS,
                                                                          DEVIATION_RADIANS,
                                                                          MAX_DISTANCE_FOR_TEST_DISTRIBUTION);
        List<PathBuilder> paths = new ArrayList<>();
        // A numPaths of 0 returns an empty list; every path starts at startPoint and uses the
        // default movement parameters.
        for (int i = 0; i < numPaths; i++) {
            paths.add(tdm.generatePath(rnd, 
                                       startPoint,
                                       areaData,
                                       MovementModelParameters.getDefaultInstance()));
        }
        return paths;
    }
    
    /**
     * Writes a KML of the given box, wrapped in kmlStart and kmlEnd, to fileName inside
     * parentOutputDir; an IOException ends the program with status 1.
     */
    public static void saveBoundingBox(BoundingBox box, File parentOutputDir, String fileName)
    {
        try
        {
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(parentOutputDir, fileName))));
            // save a KML with the bounding box
            writer.println(KMLUtilities.kmlStart);
            writer.println(KMLUtilities.boundingBoxToKML(box, true));

            writer.println(KMLUtilities.kmlEnd);
            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Writes startPoint.kml holding the single start point, wrapped in kmlStart and kmlEnd like
     * the other KML writers.
     */
    private static void saveStartPoint(LatLonGeo startPoint, File parentOutputDir)
    {
        try
        {
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(parentOutputDir, "startPoint.kml"))));
            // save a KML with the start point
            writer.println(KMLUtilities.kmlStart);
            KMLUtilities.pointsToKML(Collections.singletonList(startPoint), writer);

            writer.println(KMLUtilities.kmlEnd);
            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Collects the last point of each path, in list order, and writes them as points to
     * pathEndpoints.kml.
     */
    private static void savePathEndpoints(List<PathBuilder> paths, File parentOutputDir)
    {
        try
        {
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(parentOutputDir, "pathEndpoints.kml"))));
            // save a KML with all the endpoints
            writer.println(KMLUtilities.kmlStart);
            KMLUtilities.pointsToKML(
                    paths.stream().map(PathBuilder::getLastPoint).collect(Collectors.toList()),
                    writer);

            writer.println(KMLUtilities.kmlEnd);
            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Builds a Path from each PathBuilder and writes them all, together with their count, into one
     * KML file named fileName.
     */
    private static void savePaths(List<PathBuilder> pathBuilders, File parentOutputDir, String fileName)
    {
        PrintWriter writer = null;
        try
        {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(parentOutputDir, fileName))));
            writer.println(KMLUtilities.kmlStart);
            // Save a kml with all the waypoints marked
            List<Path> paths = pathBuilders.stream().map(p -> p.build()).collect(Collectors.toList());
            KMLUtilities.pathsToKML(paths, pathBuilders.size(),
                                                   writer);
            writer.println(KMLUtilities.kmlEnd);
            // The PrintWriter does not flush on println, so closing it is what pushes the buffered
            // KML, including the end tag, to the file.
            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }


    /**
     * Writes a kmz with one containment map per distance increment along the paths
     * @param paths
     * @param parentOutputDir
     */
    private static void saveContainmentMaps(List<PathBuilder> paths, File parentOutputDir)
    {
        // One box, centered on startPoint and reaching RADIUS_KILOMETERS in each direction, frames
        // every heatmap and places each image in doc.kml.
        BoundingBox radiusBoundingBox = getCenteredBoundingBox(startPoint, RADIUS_KILOMETERS);

        // LinkedHashMap keeps insertion order, so doc.kml lists the images by increasing distance.
        Map<Integer, String> distsToNames = new LinkedHashMap<>();

        ZipOutputStream zos = null;
        try
        {
            // The KMZ is a zip whose entries are the PNG images followed by doc.kml; a
            // ZipOutputStream takes one open entry at a time.
            zos = new ZipOutputStream(new FileOutputStream(new File(parentOutputDir, "heatmaps.kmz")));
        }
        catch (FileNotFoundException e2)
        {
            e2.printStackTrace();
            System.exit(1);
        }
        // The loop includes its end value, so distances 0 through 5000 in steps of 500 give 11
        // iterations.
        for (int distAlongPath = 0; distAlongPath <= RADIUS_KILOMETERS; distAlongPath += DISTANCE_INCREMENT)
        {

            List<LatLonGeo> allPathGeos = new ArrayList<>();
            for (PathBuilder p : paths)
            {
                // Takes each path's location at the same distance, giving one sample per path for
                // this snapshot.
                allPathGeos.add(p.getLocationForDistance(distAlongPath));
            }
            // every path gets the same probability
            List<Double> uniformProbs = Collections.nCopies(allPathGeos.size(),
                                                            1.0 / allPathGeos.size());
            // With 100 paths each location carries 1.0 / 100 = 0.01, so the weights sum to 1.
            ContainmentMap cm = new ContainmentMappingInternalRep(radiusBoundingBox, BOXES_PER_DIMENSION, BOXES_PER_DIMENSION, allPathGeos, uniformProbs);
            // For example, distance 500 gives the entry name
            // "500kmAlongPath_50boxesPerDimension.png", which doc.kml later refers to by that
            // name.
            String imageName = "" + distAlongPath + "kmAlongPath_" + BOXES_PER_DIMENSION + "boxesPerDimension.png";
            distsToNames.put(distAlongPath, imageName);
            try
            {

                ZipEntry zipEntry = new ZipEntry(imageName);
                zos.putNextEntry(zipEntry);
                Bitmap bitmap = new ContainmentMappingImage(cm, ContainmentMappingImage.ColorRange.REDS).getContainmentMapImage();
                // The PNG bytes go straight into the open zip entry, which closeEntry ends before
                // the next entry begins.
                bitmap.write("png", zos);
                zos.closeEntry();
            }
            catch (Exception e)
            {

                e.printStackTrace();
                System.exit(1);
            }
        }
        // Add a doc.kml with all the heatmaps starting an hour from now
        try
        {
            // doc.kml is added last, after every image entry is closed, and refers to each image
            // by the name stored in distsToNames.
            ZipEntry zipEntry = new ZipEntry("doc.kml");
            zos.putNextEntry(zipEntry);
            // getBytes uses the platform default charset.
            zos.write(KMLUtilities.kmlStart.getBytes());

            zos.write(System.lineSeparator().getBytes());
            for (Map.Entry<Integer, String> entry : distsToNames.entrySet())
            {

                // Each image is placed over radiusBoundingBox; 3600 * 1000L is one hour in
                // milliseconds, passed along with the distance and the default time zone.
                KMLUtilities.imageAtTimeToKML(entry.getValue(), 
                                              radiusBoundingBox, 
                                              entry.getKey(), 
                                              3600 * 1000L, 
                                              TimeZone.getDefault(),
                                              false, zos);
            }
            zos.write(System.lineSeparator().getBytes());
            zos.write(KMLUtilities.kmlEnd.getBytes());
            zos.closeEntry();
            // Closing the ZipOutputStream writes the zip's central directory, so the KMZ cannot be
            // read until this call completes.
            zos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }

    }

    /**
     * @param startPoint
     * @param radiusKilometers
     * @return a bounding box around startPoint extending radiusKilometers in each direction
     */
    private static BoundingBox getCenteredBoundingBox(LatLonGeo startPoint, double radiusKilometers)
    {
        // Displaces startPoint by the radius at headings π/2, 3π/2, 0 and π, then takes the
        // latitude of the first two and the longitude of the last two, in the same north, south,
        // east, west order main uses.
        return new BoundingBox(startPoint.displacedBy(radiusKilometers,
                                                      Math.PI / 2).getLatDeg(),
                               startPoint.displacedBy(radiusKilometers,
                                                      3 * Math.PI / 2).getLatDeg(),
                               startPoint.displacedBy(radiusKilometers,
                                                      0).getLonDeg(),
                               startPoint.displacedBy(radiusKilometers,
                                                      Math.PI).getLonDeg());
    }

    /**
     * @param box
     * @return
     * @throws RogerInstantiationException
     * @throws InsufficientConfigurationException 
     */
    private static AreaData initAreaDataForTesting(BoundingBox box)
            throws RogerInstantiationException,
            InsufficientConfigurationException
    {

        String geoserverURL = "http://geoserver.example:8090/geoserver/";
        String landcoverLayerName = "NLCD:nlcd_2011_landcover_2011_edition_2014_10_10";

        // The configuration comes from getInstance and is first configured from the map, then
        // initialized, before any elevation check or area data request.
        OsppreConfiguration config = OsppreConfiguration.getInstance();

        // The keys select geoserver mode and name the elevation layer, the server and the land
        // cover layer.
        Map<String, Object> testConfiguration = new HashMap<>();
        testConfiguration.put("geodata mode", "geoserver");
        testConfiguration.put("elevation layer", "DTED:us_dted");
        testConfiguration.put("geoserver url", geoserverURL);
        testConfiguration.put("landcover layer", landcoverLayerName);

        config.configure(testConfiguration, null);
        config.initializeOsppre(false, false);
        // verify that the bounding box is completely within elevation data
        if (!config.elevationDataContainsBBox(box))
        {
            // The elevation check runs before any area data is requested, so a box outside
            // coverage ends the program with status 1.
            System.out.println("part of the bounding box is outside the elevation data");
            System.exit(1);
        }

        AreaData areaData = null;
        try
        {
            // The second argument is false here, against true in the retry below, and only a
            // LandcoverException leads to that retry.
            areaData = config.getAreaData(box, false, null);
        }
        catch (AbstractLandCoverData.LandcoverException e1)
        {
            System.out.println("Could not load land cover data, using trivial land cover data");
            e1.printStackTrace();
            try
            {
                areaData = config.getAreaData(box, true, null); // retry
                                                                // with
                                                                // trivial
                                                                // landcover
            }
            catch (AbstractLandCoverData.LandcoverException e)
            {
                System.out.println("Could not load trivial land cover data!");
                e.printStackTrace();
                System.exit(1);
            }
            catch (ElevationDataUnavailableException e)
            {
                System.out.println("No available elevation data!");
                e.printStackTrace();
                System.exit(1);
            }
        }
        catch (NegativeArraySizeException | OutOfMemoryError e) // size not handled by OSPPRE
        {
            // Oversized boxes show up as NegativeArraySizeException or OutOfMemoryError and also
            // end the program.
            System.out.println(" This bounding box is too big for OSPPRE. Please use a smaller one.");
            e.printStackTrace();
            System.exit(1);
        }
        catch (ElevationDataUnavailableException e2)
        {
            System.out.println("No available elevation data!");
            e2.printStackTrace();
            System.exit(1);
        }

        // Every failing branch above exits, so reaching this line means one of the getAreaData
        // calls returned.
        return areaData;
    }

}
