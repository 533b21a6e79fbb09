package com.bbn.roger.osppre.related;

import gov.nasa.worldwind.cache.BasicDataFileStore;
import gov.nasa.worldwind.event.BulkRetrievalEvent;
import gov.nasa.worldwind.event.BulkRetrievalListener;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.globes.Earth;
import gov.nasa.worldwind.retrieve.BulkRetrievable;
import gov.nasa.worldwind.retrieve.Progress;
import gov.nasa.worldwind.terrain.BasicElevationModelBulkDownloader;
import gov.nasa.worldwind.terrain.CompoundElevationModel;
import gov.nasa.worldwind.terrain.WMSBasicElevationModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bulk-downloads elevation tiles for the bounding box into a file store at dirpath, splitting the
 * box into sectors that download in parallel.
 */
public class BatchElevationDownloader {
	//map bounds
	static double minLatitude = 24.0;
	static double maxLatitude = 50.0;
	static double minLongitude = -125.0;
	static double maxLongitude = -66.0;
	
	//step in .5 degree increments for each sector
	public static final double delta = .5;
	
	//destination
	static String dirpath = "E:\\WWelevationData\\bilformat\\";
	
	/**
	 * SimpleDateFormat keeps internal state, so each method formats with it from one reporting
	 * thread only.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
	
	
	///create a base elevation model without launching a whole
	//world wind app, so that can get optimal resolutions
	public static WMSBasicElevationModel getModelFromGlobe() {
		
		// Both casts assume the default Earth elevation model is compound and its first member is
		// a WMS model. Otherwise a ClassCastException is thrown.
		Earth globe = new Earth();
		CompoundElevationModel globeElevation = (CompoundElevationModel) globe.getElevationModel();
		
		//the first elevation model of the globe's compound model
		return (WMSBasicElevationModel) globeElevation.getElevationModels().get(0);
	}
	
	//single listener shared by all downloaders, lazily created
	private static BulkRetrievalListener listener;
	static BulkRetrievalListener getBulkRetrievalListener() {
		if(listener == null) {
			listener = new BulkRetrievalListener() {
	
				@Override
				public void eventOccurred(BulkRetrievalEvent event) {
					//notable event types
					// FILE_RETRIEVAL_SUCCEEDED, RETRIEVAL_FAILED, RETRIEVAL_SUCCEEDED or event.RETRIEVAL_PROGRESS
					if(BulkRetrievalEvent.RETRIEVAL_SUCCEEDED.equals(event.getEventType())) {
						int count = completedCount.incrementAndGet();
						if(count % 10000 == 0) {
							System.out.println("successful downloads: " + count);
						}
					}
					else {
						// Every event type other than RETRIEVAL_SUCCEEDED, progress events
						// included, lands here and counts as a failure.
						int count = failedCount.incrementAndGet();
						
						//get the source of the event so its name can be reported
						BulkRetrievable source = event.getSource();
						
						System.out.println("failed download: " + count 
								+ " Filestore location: " + event.getItem() 
								+ " " + source.getName());
					}
				}
				
			};
		}
		
		return listener;
		
	}
	
	/**
	 * These counters are updated from download threads through the listener, so they are atomic.
	 * They stay at zero when downloaders get a null listener.
	 */
	public static AtomicInteger failedCount = new AtomicInteger(0);
	public static AtomicInteger completedCount = new AtomicInteger(0);
	public static void main(String[] args) throws InterruptedException {
		
		//timed reporting progress method, see below
		
		downloadWithManyThreads_withProgress();
	}
	
	public static int totalFutures = 0;
	public static AtomicInteger completedFutures = new AtomicInteger(0);
	public static void downloadWithManyThreads_withFutures() throws InterruptedException {
		//create target directory;
		File path = new File(dirpath);
		// mkdir creates only the last directory, so its parent must already exist. An existing
		// directory is left as is.
		path.mkdir();
		
		//create a base elevation model from Earth's stuff
		WMSBasicElevationModel elevationModel = getModelFromGlobe();
		
		//this could use having a user provided # of threads
		List<Future<?>> futures = new ArrayList<Future<?>>();
		BasicDataFileStore fileStore = new BasicDataFileStore(path);
		ScheduledExecutorService exec = Executors.newScheduledThreadPool(20);
		ScheduledExecutorService reportingExec = Executors.newScheduledThreadPool(1);
		
		//iterate over lat and long to create bulk downloaders, but don't actually create a base elevation model to retrieve
		//from the server but use the one already in Earth()
		for(double sectorLatMin = minLatitude; sectorLatMin < maxLatitude; sectorLatMin += delta) {
			// 0.5 is exact in binary, so the bounds step without drift. 52 latitude rows (24 to
			// 50) times 118 longitude columns (-125 to -66) make 6136 sectors, the last ending
			// exactly at 50 and -66.
			double sectorLatMax = sectorLatMin + delta;
			for(double sectorLonMin = minLongitude; sectorLonMin < maxLongitude; sectorLonMin += delta) {
				double sectorLonMax = sectorLonMin + delta;
				Sector sector = Sector.fromDegrees(sectorLatMin, sectorLatMax, sectorLonMin, sectorLonMax);
				
				//instead of using the BasicElevationModel to provide best resolution, just use the same one
				//that wraps the bilin format layer
				double resolution = elevationModel.getBestResolution(sector);
				BasicElevationModelBulkDownloader downloader = new BasicElevationModelBulkDownloader(elevationModel, sector, 
						resolution, fileStore, getBulkRetrievalListener());
				downloader.setName("Downloader " + sector.toString());
				futures.add(exec.submit(downloader));
			}
		}
		
		// This is fixed before reporting starts, so the percentage divisor never changes.
		totalFutures = futures.size();
		
		// The first report comes after one minute, then one every hour.
		reportingExec.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				StringBuilder report = new StringBuilder();
				report.append("Runnables Report ").append(dateFormat.format(new Date(System.currentTimeMillis()))).append(": ");
				
				long timeA = System.currentTimeMillis();
				
				List<Future<?>> doneFutures = new ArrayList<Future<?>>();
				for(Future<?> future : futures) {
					if(future.isDone()) {
						doneFutures.add(future);
					}
				}
				
				// Done futures move from the list into completedFutures, so each is counted once
				// across reports. After submission ends, only this reporting thread touches the
				// list.
				int complete = completedFutures.addAndGet(doneFutures.size());
				futures.removeAll(doneFutures);
				// 100.0 forces floating-point division. For example, 3068 of 6136 prints 50.0.
				report.append(100.0 * complete / totalFutures).append("% : ");
				report.append(complete).append('/').append(totalFutures);
				System.out.println(report.toString());
			}
		}, 1, 60, TimeUnit.MINUTES);
		
		//wait for the downloads, bounded so this doesn't block indefinitely
		exec.shutdown();
		exec.awaitTermination(5, TimeUnit.DAYS);
		reportingExec.shutdownNow();
	}
	
	
	public static void downloadWithManyThreads_withProgress() throws InterruptedException {
		//create target directory;
		File path = new File(dirpath);
		path.mkdir();
		
		//create a base elevation model from Earth's stuff
		WMSBasicElevationModel elevationModel = getModelFromGlobe();
		
		//this could use having a user provided # of threads
		List<BasicElevationModelBulkDownloader> downloaders = new ArrayList<BasicElevationModelBulkDownloader>();
		BasicDataFileStore fileStore = new BasicDataFileStore(path);
		ScheduledExecutorService exec = Executors.newScheduledThreadPool(20);
		ScheduledExecutorService reportingExec = Executors.newScheduledThreadPool(1);
		
		//iterate over lat and long to create bulk downloaders, but don't actually create a base elevation model to retrieve
		//from the server but use the one already in Earth()
		for(double sectorLatMin = minLatitude; sectorLatMin < maxLatitude; sectorLatMin += delta) {
			double sectorLatMax = sectorLatMin + delta;
			for(double sectorLonMin = minLongitude; sectorLonMin < maxLongitude; sectorLonMin += delta) {
				double sectorLonMax = sectorLonMin + delta;
				Sector sector = Sector.fromDegrees(sectorLatMin, sectorLatMax, sectorLonMin, sectorLonMax);
				
				//instead of using the BasicElevationModel to provide best resolution, just use the same one
				//that wraps the bilin format layer
				double resolution = elevationModel.getBestResolution(sector);
				// With a null listener, progress comes only from polling getProgress, and
				// failedCount and completedCount stay at zero.
				BasicElevationModelBulkDownloader downloader = new BasicElevationModelBulkDownloader(elevationModel, sector, 
						resolution, fileStore, null);
				downloaders.add(downloader);
				exec.submit(downloader);
			}
		}
		
		reportingExec.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				StringBuilder report = new StringBuilder();
				report.append("Progress Report ").append(dateFormat.format(new Date(System.currentTimeMillis()))).append(": ");
				
				long totalSize = 0;
				long currentSize = 0;
				for(BasicElevationModelBulkDownloader downloader : downloaders) {
					Progress progress = downloader.getProgress();
					
					totalSize += progress.getTotalSize();
					currentSize += progress.getCurrentSize();
				}
				// While totalSize is still 0, this prints NaN or Infinity.
				report.append(100.0 * currentSize / totalSize).append("% : ");
				report.append(currentSize).append('/').append(totalSize);
				System.out.println(report.toString());
			}
		}, 1, 60, TimeUnit.MINUTES);
		
		//wait for the downloads, bounded so this doesn't block indefinitely
		exec.shutdown();
		exec.awaitTermination(2, TimeUnit.DAYS);
		reportingExec.shutdownNow();
	}
	
	
	public static void monitorableDownload() throws InterruptedException {
		//create target directory;
		File path = new File(dirpath);
		path.mkdir();
		//create a base elevation model from Earth's stuff
		WMSBasicElevationModel elevationModel = getModelFromGlobe();
		
		BasicDataFileStore fileStore = new BasicDataFileStore(path);
		
		// This pool runs the four downloaders; the reporting task runs on its own pool.
		ScheduledExecutorService exec = Executors.newScheduledThreadPool(11);
		ScheduledExecutorService reportingExec = Executors.newScheduledThreadPool(1);
		List<BasicElevationModelBulkDownloader> downloaders = new ArrayList<BasicElevationModelBulkDownloader>();
		
		//how much parallelism to have
		int numthreads = 4;
		// split is 2, so the box becomes a 2x2 grid. deltaLat is 13 and deltaLon is 29.5, giving
		// latitudes 24–37 and 37–50 by longitudes -125 to -95.5 and -95.5 to -66.
		int split = numthreads / 2;
		double deltaLat = (maxLatitude - minLatitude) / split;
		double deltaLon = (maxLongitude - minLongitude) / split;
		
		for(double sectorLatMin = minLatitude; sectorLatMin < maxLatitude; sectorLatMin += deltaLat) {
			double sectorLatMax = sectorLatMin + deltaLat;
			for(double sectorLonMin = minLongitude; sectorLonMin < maxLongitude; sectorLonMin += deltaLon) {
				double sectorLonMax = sectorLonMin + deltaLon;
				Sector sector = Sector.fromDegrees(sectorLatMin, sectorLatMax, sectorLonMin, sectorLonMax);
				
				//instead of using the BasicElevationModel to provide best resolution, just use the same one
				//that wraps the bilin format layer
				double resolution = elevationModel.getBestResolution(sector);
				BasicElevationModelBulkDownloader downloader = new BasicElevationModelBulkDownloader(elevationModel, sector, 
						resolution, fileStore, getBulkRetrievalListener());
				downloader.setName("Downloader " + sector.toString());
				downloaders.add(downloader);
				exec.submit(downloader);
			}
		}
		
		final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
		
		//the first time argument is the initial delay before the first report
		reportingExec.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				StringBuilder report = new StringBuilder();
				report.append("Report ").append(dateFormat.format(new Date(System.currentTimeMillis()))).append(':');
				long timeA = System.currentTimeMillis();
				for(BasicElevationModelBulkDownloader downloader : downloaders) {
					report.append("\n\t" + downloader.getName());
					Progress progress = downloader.getProgress();
					long currentSize = progress.getCurrentSize();
					long totalSize = progress.getTotalSize();
					report.append("\n\t\tCount: ").append(progress.getCurrentCount()).append('/').append(progress.getTotalCount())
							.append(" Size: ").append(currentSize).append('/').append(totalSize)
							.append("\n\t\t").append(100.0 * currentSize / totalSize).append("% by size");
				}
				report.append('\n');
				
				System.out.println(report.toString());
			}
		}, 1, 30, TimeUnit.MINUTES);
		
		//wait for the downloads, bounded so this doesn't block indefinitely
		exec.shutdown();
		exec.awaitTermination(1, TimeUnit.DAYS);
		reportingExec.shutdownNow();
	}
	
}
