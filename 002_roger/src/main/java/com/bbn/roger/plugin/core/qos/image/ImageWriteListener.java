/*
 * An ImageIO write listener that prints write events to standard output. Two flags set by the
 * constructor choose which events are printed; the no-argument constructor leaves both off.
 */
package com.bbn.roger.plugin.core.qos.image;

import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.event.IIOWriteWarningListener;

public class ImageWriteListener implements IIOWriteWarningListener, IIOWriteProgressListener {

	private boolean log = false;
	private boolean debug = false;

	public ImageWriteListener() {}

	public ImageWriteListener(boolean log, boolean debug){
		super();
		this.log = log; this.debug = debug;
		if (this.log) {
			System.out.println("ImageWriteListener created");
		}
	}

	@Override
	public void warningOccurred(ImageWriter source, int imageIndex, String warning) {
		// A warning prints if either flag is set, while an image start prints only with log.
		if (debug || log) { System.out.printf("WARNING from image %d: %s%n", imageIndex, warning); }
	}

	@Override
	public void imageStarted(ImageWriter source, int imageIndex) {
		if (log) { System.out.printf("Starting to write image %d: with %s %n", imageIndex,source); }
	}

	@Override
	public void imageProgress(ImageWriter source, float percentageDone) {
	}

	@Override
	public void imageComplete(ImageWriter source) {
	}

	@Override
	public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex) {
		// Unlike the other callbacks, this prints whatever the flags are.
		System.out.printf("Started Thumbnail%n");
	}

	@Override
	public void thumbnailProgress(ImageWriter source, float percentageDone) {
	}

	@Override
	public void thumbnailComplete(ImageWriter source) {
	}

	@Override
	public void writeAborted(ImageWriter source) {
		if (debug || log) { System.out.printf("Write aborted!!! Imagewriter: %s %n",source); }
	}
}
