/*
 * Narrows lists of motion-model paths or path builders to the ones that end inside a region of
 * interest, or whose start and end points lie close together. It also prints summary statistics of
 * path distances. Each working filter walks the input once and returns a new list with the kept
 * items in input order, leaving the input list unchanged.
 */
package com.bbn.roger.osppre;

import com.bbn.landsar.geospatial.BoundingBox;
import com.bbn.landsar.motionmodel.path.Path;
import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.api.path.PathBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SamplePathFilter {

    public static List<Path> filterPaths(List<Path> paths, long time, BoundingBox roi)
    {
        List<Path> ret = new ArrayList<>();
        for (Path path : paths)
        {
        }
        
        return ret;
    }
    
    /**
     * Keeps builders whose last point lies inside roi; earlier points are not checked.
     */
    public static List<PathBuilder> filterPathBuilders(List<PathBuilder> paths, BoundingBox roi)
    {
        List<PathBuilder> ret = new ArrayList<>();
        for (PathBuilder path : paths)
        {
            LatLonGeo pt = path.getLastPoint();
            if (roi.contains(pt))
                ret.add(path);
        }
        
        return ret;
    }
    
    /**
     * Sorts the distances and picks quartiles by truncated index. With 10 paths, 1stQ, median and
     * 3rdQ come from indices 2, 5 and 7, and max from index 9. An empty list prints a NaN mean and
     * then throws at distances.get(0).
     */
    public static void printPathAnlaysis(List<Path> paths)
    {
        int count = paths.size();
        List<Double> distances = new ArrayList<>();
        double av = 0;
        for (int i=0; i < count; i++)
        {
            PathBuilder b = new PathBuilder(paths.get(i).getPoints());
            double d = b.getDistance();
            distances.add(d);
            av += d;
        }
        
        System.out.println("Count: " + count);
        System.out.println("Mean: " + av/count);
        Collections.sort(distances);
        System.out.println("min: " + distances.get(0));
        System.out.println("1stQ: " + distances.get((int) (0.25 * count)));
        System.out.println("median: " + distances.get((int) (0.5 * count)));
        System.out.println("3rdQ: " + distances.get((int) (0.75 * count)));
        System.out.println("max: " + distances.get(count -1));
        System.out.println();        
        
    }
    
    /**
     * Uses the straight-line distance from the first point to the last, not the travelled length.
     * The comparison is strict, so a path exactly at the threshold is dropped, and a builder with
     * no points throws.
     */
    public static List<PathBuilder> filterPathsByNetDistance(List<PathBuilder> paths, double distanceThresholdM)
    {
        List<PathBuilder> ret = new ArrayList<>();
        for (PathBuilder path : paths)
        {
            double d = path.getPoints()[0].getDistanceTo(path.getLastPoint());
            
            if (d < distanceThresholdM)
                ret.add(path);
        }
        
        return ret;
    }
    
    
    /**
     * Applies the same end-point test as filterPathBuilders to each Path's end point.
     */
    public static List<Path> filterPaths(List<Path> paths, BoundingBox roi)
    {
        List<Path> ret = new ArrayList<>();
        for (Path path : paths)
        {
            LatLonGeo pt = path.getEndPoint();
            if (roi.contains(pt))
                ret.add(path);
        }
        
        return ret;
    }
}
