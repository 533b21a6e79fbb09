package com.bbn.landsar.searchtheory;

import com.bbn.landsar.geospatial.BoundingBox;

/**
 * Stand-in for the LandSAR containment map (outside code that no registry serves): the
 * probability that the lost person is in each cell of a grid over a bounding box.
 */
public interface ContainmentMap {

    /** Kilometres per degree of latitude on a spherical earth of radius 6371 km. */
    double KM_PER_DEG_LAT = 6371.0 * Math.PI / 180.0;

    /**
     * @return the probabilities, [row from south][column from west]
     */
    double[][] getCellProbs();

    /**
     * Number of cells along each axis so that no cell side is shorter than minCellSideKm and the
     * grid has at most maxCells cells (both axes shrink by the same factor).
     *
     * @return {number of longitude cells, number of latitude cells}, each at least 1
     */
    static int[] determineNumLonAndNumLat(BoundingBox bbox, int maxCells, double minCellSideKm) {
        double heightKm = (bbox.getNorth() - bbox.getSouth()) * KM_PER_DEG_LAT;
        double midLatRad = Math.toRadians((bbox.getNorth() + bbox.getSouth()) / 2);
        double widthKm = (bbox.getEast() - bbox.getWest()) * KM_PER_DEG_LAT * Math.cos(midLatRad);
        double numLon = Math.max(1, Math.floor(widthKm / minCellSideKm));
        double numLat = Math.max(1, Math.floor(heightKm / minCellSideKm));
        if (numLon * numLat > maxCells) {
            double shrink = Math.sqrt(maxCells / (numLon * numLat));
            numLon = Math.max(1, Math.floor(numLon * shrink));
            numLat = Math.max(1, Math.floor(numLat * shrink));
        }
        return new int[] {(int) numLon, (int) numLat};
    }
}
