package com.bbn.roger.osppre.plugin.webmap;

import de.micromata.opengis.kml.v_2_2_0.Document;
import de.micromata.opengis.kml.v_2_2_0.Feature;
import de.micromata.opengis.kml.v_2_2_0.Folder;
import de.micromata.opengis.kml.v_2_2_0.GroundOverlay;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.LatLonBox;
import de.micromata.opengis.kml.v_2_2_0.TimeSpan;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KmlUtils {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(KmlUtils.class);
	public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
	
	public static void main(String[] args) throws IOException {
		parseKMZ(new File("/home/exampleuser/gitroot/RESTORE/OSPPRE/code/roger-osppre/demos/webclient/web/missionPackages/677e6d3a-4697-4e49-b5cd-b56cfeec2ba8/FINDER-KMZs-19-11-20T170908/Searches-677e6d3a-4697-4e49-b5cd-b56cfeec2ba8/Searches-677e6d3a-4697-4e49-b5cd-b56cfeec2ba8.kmz"));
	}
	
	/**
	 * Returns the overlays of every KML in the KMZ. A KML whose parsing throws is logged and adds
	 * nothing, while the other KMLs still count.
	 */
	public static List<GroundOverlayData> parseKMZ(File kmzFile) throws IOException {

		final Kml[] kmls = Kml.unmarshalFromKmz(kmzFile);

		// Collect the ground overlays from every document in the KMZ
		final List<GroundOverlayData> overlays = new ArrayList<GroundOverlayData>();
		
		//need to trim off the part of the path back towards the file system root, that preceed web in the path
		String trailingPath = kmzFile.getAbsolutePath().substring(kmzFile.getAbsolutePath().indexOf(File.separator + "web" 
													+ File.separator) + 5);
		
		//trim extension
		trailingPath = trailingPath.substring(0, trailingPath.length()-4);
		
		// trailingPath is the part after the "web" directory, minus a four-character extension.
		// For example, .../web/missionPackages/p/a.kmz gives missionPackages/p/a. The +5 assumes a
		// one-character separator. With no "web" directory, indexOf gives -1 and the cut starts at
		// index 4.
		for(Kml kml : kmls) {
			try {
				overlays.addAll(parseKML(kml, trailingPath));
			} catch (Exception e) {
				LOGGER.error("Exception while parsing KML for ground overlays (KML from KMZ at: " + kmzFile.getAbsolutePath(), e);
			}
		}
		
		return overlays;
	}
	
	/**
	 * The root feature must be a Document. Only top-level features and one level of folders are
	 * read, so a folder inside a folder reaches handleGroundOverlay as it is.
	 */
	public static List<GroundOverlayData> parseKML(final Kml kml, String basePath) {
		
		final List<GroundOverlayData> results = new ArrayList<GroundOverlayData>();
		
		//FIXME:
		//we may want to inspect that the kml.feature is an object of type Document
		Document doc = (Document)kml.getFeature();
		
		List<Feature> features = doc.getFeature();
		
		//iteates through top level elements
		for(Feature feature : features) {
			// a folder contains second level of objects, could contain even more folders though.
			if(feature instanceof Folder) {
				Folder folder = (Folder)feature;
				
				//iterate through elements inside the folder
				List<Feature> subFeatures = folder.getFeature();
				for(Feature subFeature : subFeatures) {
					handleGroundOverlay(basePath, results, subFeature);
				}
			}
			else {
				// feature we care about could be any level, doesn't have to be inside of a folder
				handleGroundOverlay(basePath, results, feature);
			}
		}
		
		return results;
	}

	/**
	 * Every feature passed here must be a GroundOverlay with a LatLonBox and an Icon. Anything
	 * else throws, and parseKMZ then drops the whole KML.
	 */
	private static void handleGroundOverlay(String basePath, final List<GroundOverlayData> results,
	 Feature subFeature) {
		//this is where the work should take place, that pertains to the content of 'application side' of the KMZ
		GroundOverlay overlay = (GroundOverlay) subFeature;
		GroundOverlayData overlayData = new GroundOverlayData();
		LatLonBox boundingBox = overlay.getLatLonBox();
		overlayData.setName(subFeature.getName());
		// The URL stays relative to the web directory, for example missionPackages/p/a/ followed
		// by the icon href.
		overlayData.setImageURL(basePath + File.separator + overlay.getIcon().getHref());
		overlayData.setNorth(boundingBox.getNorth());
		overlayData.setEast(boundingBox.getEast());
		overlayData.setSouth(boundingBox.getSouth());
		overlayData.setWest(boundingBox.getWest());
		overlayData.setFileName(basePath);
		// parsing dateTime
		
		//this should result in the time part in the kml file just not being parsed, if there
		//is no element for it in the kml file
		if (overlay.getTimePrimitive() != null) {
			// The time primitive must be a TimeSpan with both begin and end in ISO offset form.
			// The offset must be present and is then dropped, keeping the local time as written.
			overlayData.setBegin(
		DATE_TIME_FORMAT.parse(((TimeSpan) overlay.getTimePrimitive()).getBegin(), LocalDateTime::from));
		overlayData.setEnd(
		DATE_TIME_FORMAT.parse(((TimeSpan) overlay.getTimePrimitive()).getEnd(), LocalDateTime::from));
		}
		
		results.add(overlayData);
	}
}
