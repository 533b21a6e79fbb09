package com.bbn.landsar.searchtheory;

import com.bbn.landsar.geospatial.BoundingBox;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.util.List;

/**
 * Stand-in for the LandSAR grid containment map (outside code that no registry serves): the
 * weights of sample points summed into the cells of a grid over a bounding box; points outside
 * the box count in no cell.
 */
public class ContainmentMappingInternalRep implements ContainmentMap {

    private final double[][] cellProbs;

    public ContainmentMappingInternalRep(BoundingBox bbox, int numLon, int numLat, List<LatLonGeo> points,
            List<Double> weights) {
        cellProbs = new double[numLat][numLon];
        double latStep = (bbox.getNorth() - bbox.getSouth()) / numLat;
        double lonStep = (bbox.getEast() - bbox.getWest()) / numLon;
        for (int i = 0; i < points.size(); i++) {
            LatLonGeo p = points.get(i);
            if (!bbox.contains(p)) {
                continue;
            }
            int row = Math.min(numLat - 1, (int) ((p.getLatDeg() - bbox.getSouth()) / latStep));
            int col = Math.min(numLon - 1, (int) ((p.getLonDeg() - bbox.getWest()) / lonStep));
            cellProbs[row][col] += weights.get(i);
        }
    }

    @Override
    public double[][] getCellProbs() {
        return cellProbs;
    }
}
