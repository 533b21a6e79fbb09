package com.metsci.osppre.api;

import com.bbn.landsar.geospatial.AreaData;
import com.bbn.landsar.geospatial.BoundingBox;
import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.api.groundMovement.MultiScenarioState;
import com.metsci.osppre.search.BasicPathSearch;
import com.metsci.osppre.search.RecommendedSearchArea;
import com.metsci.osppre.search.SearchGenerationParameters;
import com.metsci.osppre.search.SearchInfo;
import com.metsci.osppre.search.SearchInputs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the planning core's lost person instance (outside code that no registry serves):
 * one lost person's scenario (see {@link MultiScenarioState} for the plain motion used here), its
 * area data, and the searches made for them.
 * <p>
 * A search area's probability of detection follows the exponential detection law:
 * 1 - exp(-coverage), where coverage is the swept area (track length times sweep width) over the
 * area's size. A recommended search is a rectangle around the weighted centre of the samples at
 * the search time: numLegs sweep widths wide and one leg long when the number of legs is fixed
 * (a leg being the distance covered in the time on station), otherwise a square of the swept area.
 */
public class LostPersonInstance {

    private final UUID id = UUID.randomUUID();
    private final LostPersonInputs inputs;
    private final AreaData areaData;
    private final MultiScenarioState multiScenarioState;
    private final LostPersonInstanceMetadata metadata;

    public LostPersonInstance(LostPersonInputs inputs, AreaData areaData) {
        this.inputs = inputs;
        this.areaData = areaData;
        long endTime = inputs.getStartTime() + (long) (inputs.getDurationHrs() * 3.6e6);
        this.multiScenarioState = new MultiScenarioState(inputs.getLastKnownPoint(), inputs.getStartTime(), endTime,
                inputs.getSpeedKmPerHr(), inputs.getNumSamples());
        this.metadata = new LostPersonInstanceMetadata(id, inputs.getName(), inputs.getCreatorName(),
                inputs.getLastKnownPoint(), inputs.getStartTime(), endTime, areaData.getBoundingBox());
    }

    /** The box the person can reach by the end time from the last known point. */
    public static BoundingBox reachableBox(LostPersonInputs inputs) {
        double reachM = inputs.getSpeedKmPerHr() * inputs.getDurationHrs() * 1000;
        LatLonGeo lkp = inputs.getLastKnownPoint();
        return new BoundingBox(lkp.displacedBy(reachM, Math.PI / 2).getLatDeg(),
                lkp.displacedBy(reachM, 3 * Math.PI / 2).getLatDeg(),
                lkp.displacedBy(reachM, 0).getLonDeg(),
                lkp.displacedBy(reachM, Math.PI).getLonDeg());
    }

    public UUID getId() {
        return id;
    }

    public long getStartTime() {
        return inputs.getStartTime();
    }

    public long getIntervalMillisec() {
        return (long) (inputs.getIntervalHrs() * 3.6e6);
    }

    public TimeZone getTimezone() {
        return TimeZone.getTimeZone(inputs.getTimezone());
    }

    public AreaData getAreaData() {
        return areaData;
    }

    public MultiScenarioState getMultiScenarioState() {
        return multiScenarioState;
    }

    public LostPersonInstanceMetadata getMetadata() {
        return metadata;
    }

    /** One minus the weight left on the samples at the end time after all searches. */
    public double getCumulativeProbabilityOfDetection() {
        double left = 0;
        for (double w : multiScenarioState.sampleWeights(multiScenarioState.calcEndTime())) {
            left += w;
        }
        return 1 - left;
    }

    public SearchInfo recommendSearch(SearchInputs searchInputs) throws IOException {
        SearchGenerationParameters params = searchInputs.getSearchParameters();
        if (params == null || params.getTimeOnStationHrs() == null || params.getSpeedKmPerHr() == null) {
            throw new IllegalArgumentException("Search parameters need time on station and speed: " + searchInputs);
        }
        long time = searchInputs.getTime();
        List<LatLonGeo> points = multiScenarioState.samplePositions(time);
        List<Double> weights = multiScenarioState.sampleWeights(time);
        double sumW = 0, lat = 0, lon = 0;
        for (int i = 0; i < points.size(); i++) {
            sumW += weights.get(i);
            lat += weights.get(i) * points.get(i).getLatDeg();
            lon += weights.get(i) * points.get(i).getLonDeg();
        }
        if (sumW <= 0) {
            throw new IllegalArgumentException("No probability left to search for");
        }
        LatLonGeo center = LatLonGeo.fromDeg(lat / sumW, lon / sumW);
        double legM = params.getSpeedKmPerHr() * params.getTimeOnStationHrs() * 1000;
        double sweepM = params.getSweepWidthKm() * 1000;
        double widthM;
        double heightM;
        if (params.isUseFixedNumLegs() && params.getNumLegs() != null) {
            widthM = legM;
            heightM = params.getNumLegs() * sweepM;
        } else {
            widthM = Math.sqrt(legM * sweepM * (params.getNumLegs() == null ? 1 : params.getNumLegs()));
            heightM = widthM;
        }
        RecommendedSearchArea area = new RecommendedSearchArea(center, corners(center, widthM, heightM));
        double coverage = (legM * sweepM * (params.getNumLegs() == null ? 1 : params.getNumLegs())) / (widthM * heightM);
        long end = time + (long) (params.getTimeOnStationHrs() * 3.6e6);
        return add(new SearchInfo(UUID.randomUUID(), time, end, params, area, 1 - Math.exp(-coverage), false));
    }

    public SearchInfo addCompletedSearch(SearchInputs searchInputs) {
        SearchGenerationParameters params = searchInputs.getSearchParameters();
        double sweepM = params == null ? 0 : params.getSweepWidthKm() * 1000;
        long end = searchInputs.getTime();
        if (params != null && params.getTimeOnStationHrs() != null) {
            end += (long) (params.getTimeOnStationHrs() * 3.6e6);
        }
        return add(pathSearch(searchInputs.getCoordinates(), sweepM / 2, searchInputs.getTime(), end, params));
    }

    public SearchInfo addSearch(SearchInputs searchInputs, BasicPathSearch search) {
        SearchInfo info = pathSearch(search.getPath(), search.getHalfSweepWidthM(), search.getStartTime(),
                search.getEndTime(), search.getSearchGenerationParameters());
        return add(new SearchInfo(search.getSearchId(), info.getTime(), info.getEndTime(), info.getSearchParameters(),
                info.getSearchArea(), info.getPodInArea(), search.isCompleted()));
    }

    public void removeSearch(UUID searchId) {
        multiScenarioState.getSearches().removeIf(s -> s.getSearchId().equals(searchId));
    }

    private SearchInfo add(SearchInfo search) {
        List<LatLonGeo> points = multiScenarioState.samplePositions(search.getTime());
        List<Double> weights = multiScenarioState.sampleWeights(search.getTime());
        double inside = 0;
        for (int i = 0; i < points.size(); i++) {
            if (search.covers(points.get(i))) {
                inside += weights.get(i);
            }
        }
        search.setPdThisSearch(inside * search.getPodInArea());
        multiScenarioState.getSearches().add(search);
        return search;
    }

    /** The box around a path widened by half the sweep width, searched once along the path. */
    private static SearchInfo pathSearch(List<LatLonGeo> path, double halfSweepM, long start, long end,
            SearchGenerationParameters params) {
        double lengthM = 0;
        double north = -90, south = 90, east = -180, west = 180;
        for (int i = 0; i < path.size(); i++) {
            LatLonGeo p = path.get(i);
            if (i > 0) {
                lengthM += path.get(i - 1).getDistanceTo(p);
            }
            north = Math.max(north, p.displacedBy(halfSweepM, Math.PI / 2).getLatDeg());
            south = Math.min(south, p.displacedBy(halfSweepM, 3 * Math.PI / 2).getLatDeg());
            east = Math.max(east, p.displacedBy(halfSweepM, 0).getLonDeg());
            west = Math.min(west, p.displacedBy(halfSweepM, Math.PI).getLonDeg());
        }
        LatLonGeo ne = LatLonGeo.fromDeg(north, east);
        LatLonGeo sw = LatLonGeo.fromDeg(south, west);
        LatLonGeo center = LatLonGeo.fromDeg((north + south) / 2, (east + west) / 2);
        double widthM = LatLonGeo.fromDeg(center.getLatDeg(), west).getDistanceTo(LatLonGeo.fromDeg(center.getLatDeg(), east));
        double heightM = LatLonGeo.fromDeg(south, center.getLonDeg()).getDistanceTo(LatLonGeo.fromDeg(north, center.getLonDeg()));
        double areaM2 = widthM * heightM;
        double coverage = areaM2 > 0 ? 2 * halfSweepM * lengthM / areaM2 : 0;
        RecommendedSearchArea area = new RecommendedSearchArea(center,
                new ArrayList<>(Arrays.asList(ne, LatLonGeo.fromDeg(north, west), sw, LatLonGeo.fromDeg(south, east))));
        return new SearchInfo(UUID.randomUUID(), start, end, params, area, 1 - Math.exp(-coverage), true);
    }

    private static List<LatLonGeo> corners(LatLonGeo center, double widthM, double heightM) {
        double north = center.displacedBy(heightM / 2, Math.PI / 2).getLatDeg();
        double south = center.displacedBy(heightM / 2, 3 * Math.PI / 2).getLatDeg();
        double east = center.displacedBy(widthM / 2, 0).getLonDeg();
        double west = center.displacedBy(widthM / 2, Math.PI).getLonDeg();
        return new ArrayList<>(Arrays.asList(LatLonGeo.fromDeg(north, east), LatLonGeo.fromDeg(north, west),
                LatLonGeo.fromDeg(south, west), LatLonGeo.fromDeg(south, east)));
    }
}
