package com.metsci.osppre.graphics;

import com.bbn.landsar.geospatial.AreaData;
import com.bbn.landsar.geospatial.BoundingBox;
import com.bbn.landsar.motionmodel.DistOrMap;
import com.bbn.landsar.searchtheory.ContainmentMap;
import com.bbn.landsar.searchtheory.ContainmentMappingInternalRep;
import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.api.LostPersonInstance;
import com.metsci.osppre.api.groundMovement.ContainmentMappingImage;
import com.metsci.osppre.search.SearchInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Stand-in for the planning core's scenario KML drawer (outside code that no registry serves):
 * KMZ files (a zip of doc.kml and its PNG images) showing a lost person instance: the probability
 * distribution over its bounding box at given times with up to numPaths sample positions, the
 * last known point ("IntelReports"), the searches (one KML each) and the elevation grid.
 */
public class ScenarioKMLDrawer {

    public static final String[] PER_SCENARIO_KMZ_ITEMS = {"IntelReports", "Searches", "Currents", "Elevation", "Landcover"};

    /** At most this many grid cells per distribution image. */
    private static final int MAX_CELLS = 10000;
    private static final double MIN_CELL_SIDE_KM = 0.03;

    private final LostPersonInstance lpi;
    private final int numPaths;
    private final boolean labelSamples;

    public ScenarioKMLDrawer(LostPersonInstance lpi, int numPaths, boolean labelSamples) {
        this.lpi = lpi;
        this.numPaths = numPaths;
        this.labelSamples = labelSamples;
    }

    public AreaData getAreaData() {
        return lpi.getAreaData();
    }

    /** One KMZ with a distribution overlay per interval from the start time over the duration. */
    public void writeKMLFile(String dirName, ByteArrayOutputStream out, long duration, long interval) {
        List<Long> times = new ArrayList<>();
        for (long t = lpi.getStartTime(); t <= lpi.getStartTime() + duration; t += interval) {
            times.add(t);
        }
        writeDistributions(dirName, out, times, interval);
    }

    /** One KMZ with the distribution overlay shown from the time for one interval. */
    public void writeKMLFileForTime(String dirName, ByteArrayOutputStream out, long time, long interval) {
        List<Long> times = new ArrayList<>();
        times.add(time);
        writeDistributions(dirName, out, times, interval);
    }

    /**
     * @return null when the item was written into out as one KMZ (nothing is written when there is
     *         no data for it), or the item's separate KML documents
     */
    public List<String> writeKMLorKMZFile(String kmzItem, ByteArrayOutputStream out) throws IOException {
        switch (kmzItem) {
            case "IntelReports": {
                String kml = KMLUtilities.kmlStart + "\n<name>Last known point</name>\n"
                        + KMLUtilities.pointToKML(lpi.getMetadata().getLastKnownPoint()) + "\n" + KMLUtilities.kmlEnd;
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    zip.putNextEntry(new ZipEntry("doc.kml"));
                    zip.write(kml.getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                return null;
            }
            case "Searches": {
                List<String> kmls = new ArrayList<>();
                for (SearchInfo search : lpi.getMultiScenarioState().getSearches()) {
                    BoundingBox box = search.getSearchArea().calcBoundingBox();
                    kmls.add(KMLUtilities.kmlStart + "\n<name>Search " + search.getSearchId() + "</name>\n"
                            + KMLUtilities.boundingBoxToKML(box, true) + "\n" + KMLUtilities.kmlEnd);
                }
                return kmls;
            }
            case "Elevation": {
                float[][] grid = lpi.getAreaData().getElevationData().getElevationData();
                if (grid.length > 0 && grid[0].length > 0) {
                    writeElevation(grid, out);
                }
                return null;
            }
            default:
                // no land cover or other data in this area data
                return null;
        }
    }

    private void writeDistributions(String dirName, ByteArrayOutputStream out, List<Long> times, long interval) {
        BoundingBox box = lpi.getMetadata().getBoundingBox();
        int[] numLonNumLat = ContainmentMap.determineNumLonAndNumLat(box, MAX_CELLS, MIN_CELL_SIDE_KM);
        StringBuilder kml = new StringBuilder(KMLUtilities.kmlStart).append('\n');
        kml.append("<name>").append(lpi.getMetadata().getName()).append("</name>\n");
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < times.size(); i++) {
                long time = times.get(i);
                DistOrMap dist = lpi.getMultiScenarioState().genDistributionAtTimeWithSearches(time);
                ContainmentMap map = new ContainmentMappingInternalRep(box, numLonNumLat[0], numLonNumLat[1],
                        dist.distribution.getPoints(), dist.distribution.getWeights());
                String image = dirName + "/distribution" + i + ".png";
                zip.putNextEntry(new ZipEntry(image));
                new ContainmentMappingImage(map, ContainmentMappingImage.ColorRange.REDS).getContainmentMapImage().write("png", zip);
                zip.closeEntry();
                String begin = KMLUtilities.formTimeString(time, lpi.getTimezone());
                String end = KMLUtilities.formTimeString(time + interval, lpi.getTimezone());
                kml.append("<Folder><name>").append(begin).append("</name><TimeSpan><begin>").append(begin)
                        .append("</begin><end>").append(end).append("</end></TimeSpan>\n");
                kml.append("<GroundOverlay><name>Probability</name><Icon><href>").append(image).append("</href></Icon>")
                        .append("<LatLonBox><north>").append(box.getNorth()).append("</north><south>").append(box.getSouth())
                        .append("</south><east>").append(box.getEast()).append("</east><west>").append(box.getWest())
                        .append("</west></LatLonBox></GroundOverlay>\n");
                List<LatLonGeo> samples = dist.distribution.getPoints();
                for (int s = 0; s < Math.min(numPaths, samples.size()); s++) {
                    LatLonGeo p = samples.get(s);
                    kml.append("<Placemark>").append(labelSamples ? "<name>" + s + "</name>" : "")
                            .append("<Point><coordinates>").append(p.getLonDeg()).append(',').append(p.getLatDeg())
                            .append("</coordinates></Point></Placemark>\n");
                }
                kml.append("</Folder>\n");
            }
            kml.append(KMLUtilities.kmlEnd);
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException("Writing to memory failed", e);
        }
    }

    private void writeElevation(float[][] grid, ByteArrayOutputStream out) throws IOException {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float[] row : grid) {
            for (float v : row) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        BufferedImage image = new BufferedImage(grid[0].length, grid.length, BufferedImage.TYPE_BYTE_GRAY);
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                int gray = max > min ? (int) (255 * (grid[r][c] - min) / (max - min)) : 0;
                image.getRaster().setSample(c, grid.length - 1 - r, 0, gray);
            }
        }
        BoundingBox box = lpi.getAreaData().getBoundingBox();
        String kml = KMLUtilities.kmlStart + "\n<GroundOverlay><name>Elevation</name><Icon><href>elevation.png</href></Icon>"
                + "<LatLonBox><north>" + box.getNorth() + "</north><south>" + box.getSouth() + "</south><east>"
                + box.getEast() + "</east><west>" + box.getWest() + "</west></LatLonBox></GroundOverlay>\n" + KMLUtilities.kmlEnd;
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("elevation.png"));
            ImageIO.write(image, "png", zip);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
