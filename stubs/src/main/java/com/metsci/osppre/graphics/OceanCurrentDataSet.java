package com.metsci.osppre.graphics;

import com.bbn.landsar.geospatial.AbstractTimeBasedVectorData;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Stand-in for the planning core's ocean current data (outside code that no registry serves):
 * current vectors (east and north speed, m/s) at points, per time (ms). Each time becomes one KML
 * document whose placemarks use an arrow icon for the vector's direction, one of eight.
 */
public class OceanCurrentDataSet extends AbstractTimeBasedVectorData {

    private static final String[] DIRECTIONS = {"E", "NE", "N", "NW", "W", "SW", "S", "SE"};

    /** A current vector at a point. */
    public static class CurrentVector {
        final LatLonGeo point;
        final double eastMps;
        final double northMps;

        public CurrentVector(LatLonGeo point, double eastMps, double northMps) {
            this.point = point;
            this.eastMps = eastMps;
            this.northMps = northMps;
        }
    }

    private final Map<Long, List<CurrentVector>> vectorsByTime;

    public OceanCurrentDataSet(Map<Long, List<CurrentVector>> vectorsByTime) {
        this.vectorsByTime = new TreeMap<>(vectorsByTime);
    }

    public Map<Long, String> getKML(TimeZone timeZone) {
        Map<Long, String> kmls = new LinkedHashMap<>();
        for (Map.Entry<Long, List<CurrentVector>> entry : vectorsByTime.entrySet()) {
            StringBuilder kml = new StringBuilder(KMLUtilities.kmlStart).append('\n');
            kml.append("<name>Currents ").append(KMLUtilities.formTimeString(entry.getKey(), timeZone)).append("</name>\n");
            for (CurrentVector v : entry.getValue()) {
                double speed = Math.hypot(v.eastMps, v.northMps);
                kml.append("<Placemark><name>").append(String.format("%.2f m/s", speed)).append("</name>")
                        .append("<Style><IconStyle><Icon><href>").append(iconName(v)).append("</href></Icon></IconStyle></Style>")
                        .append("<Point><coordinates>").append(v.point.getLonDeg()).append(',').append(v.point.getLatDeg())
                        .append("</coordinates></Point></Placemark>\n");
            }
            kmls.put(entry.getKey(), kml.append(KMLUtilities.kmlEnd).toString());
        }
        return kmls;
    }

    /** One 32 x 32 arrow per direction, keyed by the file name the KML refers to. */
    public Map<String, BufferedImage> getDirectionalIcons() {
        Map<String, BufferedImage> icons = new LinkedHashMap<>();
        for (int i = 0; i < DIRECTIONS.length; i++) {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.CYAN);
            g.setStroke(new BasicStroke(3));
            double angle = i * Math.PI / 4;
            int x = 16 + (int) Math.round(14 * Math.cos(angle));
            int y = 16 - (int) Math.round(14 * Math.sin(angle));
            g.drawLine(16, 16, x, y);
            g.fillOval(x - 3, y - 3, 6, 6);
            g.dispose();
            icons.put("arrow_" + DIRECTIONS[i] + ".png", image);
        }
        return icons;
    }

    private static String iconName(CurrentVector v) {
        double angle = Math.atan2(v.northMps, v.eastMps);
        int index = (int) Math.round(angle / (Math.PI / 4));
        return "arrow_" + DIRECTIONS[(index % 8 + 8) % 8] + ".png";
    }
}
