package com.metsci.osppre.graphics;

import com.bbn.landsar.geospatial.BoundingBox;
import com.bbn.landsar.motionmodel.path.Path;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the planning core's KML helpers (outside code that no registry serves): KML 2.2
 * text for boxes, points, paths and timed image overlays.
 */
public class KMLUtilities {

    public static final String kmlStart = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>";
    public static final String kmlEnd = "</Document>\n</kml>";

    /** ISO 8601 time with the zone's offset, e.g. 2024-05-01T13:00:00+02:00. */
    public static String formTimeString(long time, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        format.setTimeZone(timeZone);
        return format.format(new Date(time));
    }

    public static String boundingBoxToKML(BoundingBox box, boolean outlineOnly) {
        String ring = coordinates(box.getWest(), box.getSouth()) + " " + coordinates(box.getEast(), box.getSouth()) + " "
                + coordinates(box.getEast(), box.getNorth()) + " " + coordinates(box.getWest(), box.getNorth()) + " "
                + coordinates(box.getWest(), box.getSouth());
        return "<Placemark><name>Bounding box</name><Style><PolyStyle><fill>" + (outlineOnly ? 0 : 1)
                + "</fill></PolyStyle></Style><Polygon><outerBoundaryIs><LinearRing><coordinates>" + ring
                + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>";
    }

    public static void pointsToKML(List<LatLonGeo> points, PrintWriter writer) {
        for (LatLonGeo p : points) {
            writer.println(pointToKML(p));
        }
    }

    public static String pointToKML(LatLonGeo p) {
        return "<Placemark><Point><coordinates>" + coordinates(p.getLonDeg(), p.getLatDeg())
                + "</coordinates></Point></Placemark>";
    }

    /** Writes the first numPaths paths as line strings. */
    public static void pathsToKML(List<Path> paths, int numPaths, PrintWriter writer) {
        for (int i = 0; i < Math.min(numPaths, paths.size()); i++) {
            StringBuilder line = new StringBuilder();
            for (LatLonGeo p : paths.get(i).getPoints()) {
                line.append(coordinates(p.getLonDeg(), p.getLatDeg())).append(' ');
            }
            writer.println("<Placemark><name>Path " + i + "</name><LineString><coordinates>" + line.toString().trim()
                    + "</coordinates></LineString></Placemark>");
        }
    }

    /**
     * Writes a ground overlay of the image over the box, shown from step * stepMillis for
     * stepMillis.
     */
    public static void imageAtTimeToKML(String imageName, BoundingBox box, Integer step, long stepMillis,
            TimeZone timeZone, boolean visible, OutputStream out) throws IOException {
        long begin = step * stepMillis;
        String kml = "<GroundOverlay><name>" + imageName + "</name><visibility>" + (visible ? 1 : 0) + "</visibility>"
                + "<TimeSpan><begin>" + formTimeString(begin, timeZone) + "</begin><end>"
                + formTimeString(begin + stepMillis, timeZone) + "</end></TimeSpan>"
                + "<Icon><href>" + imageName + "</href></Icon>"
                + "<LatLonBox><north>" + box.getNorth() + "</north><south>" + box.getSouth() + "</south><east>"
                + box.getEast() + "</east><west>" + box.getWest() + "</west></LatLonBox></GroundOverlay>\n";
        out.write(kml.getBytes(StandardCharsets.UTF_8));
    }

    private static String coordinates(double lon, double lat) {
        return lon + "," + lat;
    }
}
