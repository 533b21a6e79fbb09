package com.bbn.roger.osppre.plugin.webmap;

import java.time.LocalDateTime;

/**
 * One ground overlay of a KMZ, as the web map shows it: its name, image URL (relative to the web
 * directory), the KMZ it came from, its bounds in degrees and, where the KML gives one, the time
 * span it is shown for.
 */
public class GroundOverlayData {

    private String name;
    private String imageURL;
    private String fileName;
    private double north;
    private double south;
    private double east;
    private double west;
    private LocalDateTime begin;
    private LocalDateTime end;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public double getNorth() {
        return north;
    }

    public void setNorth(double north) {
        this.north = north;
    }

    public double getSouth() {
        return south;
    }

    public void setSouth(double south) {
        this.south = south;
    }

    public double getEast() {
        return east;
    }

    public void setEast(double east) {
        this.east = east;
    }

    public double getWest() {
        return west;
    }

    public void setWest(double west) {
        this.west = west;
    }

    public LocalDateTime getBegin() {
        return begin;
    }

    public void setBegin(LocalDateTime begin) {
        this.begin = begin;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    public void setEnd(LocalDateTime end) {
        this.end = end;
    }
}
