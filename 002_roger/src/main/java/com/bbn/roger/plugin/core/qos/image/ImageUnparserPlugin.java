/*
 * Turns the decoded images left in the transaction metadata by an earlier parsing step back into
 * encoded bytes and makes them the message payload. handleMessage delegates to unparseToFile,
 * which reads the image array, the type, the per-image metadata and the stream metadata. It then
 * tries each ImageIO writer registered for that type until one finishes without an IOException. If
 * none does, it falls back to the JAI codec encoders in encode. The byte count is stored as
 * payloadSize, and an optional file copy is made by decoding the new payload again.
 */
package com.bbn.roger.plugin.core.qos.image;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;
import com.sun.media.jai.codec.BMPEncodeParam;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "Alex Sample", description = "Puts images back to bytes, used at the end of a transaction that began with ImageClassifierPlugin.", dependencies = {
        "com.springsource.javax.media.jai.codec-1.1.3.jar",
        "com.springsource.javax.media.jai.core-1.1.3.jar" })
public class ImageUnparserPlugin extends ImagePlugin {
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ImageUnparserPlugin.class);

	// The configuration and required-input sets stay empty; only the generated set gets an entry,
	// the payloadSize annotation that unparseToFile sets.
	private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<AttributeDescription>();
	private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<AttributeDescription>();
	private static final Set<AttributeDescription> ANNOTATION_ATTRIBUTES = new HashSet<AttributeDescription>();
	static {
		ANNOTATION_ATTRIBUTES.add(new AttributeDescription("payloadSize", "Value is an int that is literally the length of the payload byte array. ",
				   true, null, false));
	}

	@Override
	public void configure(Map<String, Object> configurationOptions, PluginContext context)
			throws InsufficientConfigurationException {
		// don't require the configuration, nothing to do.
	}

	@Override
	public void initialize() throws RogerInstantiationException {
		// Registers ImageIO service providers found on the class path, so writers from the JAI
		// jars can be found by getImageWritersByFormatName later.
		ImageIO.scanForPlugins();
		// Tells JAI not to use native mediaLib acceleration, keeping its codecs on the pure Java
		// path.
		System.setProperty("com.sun.media.jai.disableMediaLib", "true");
	}

	@Override
	public void handleMessage(final Message msg) throws TransformFailedException {
		unparseToFile(msg, null);
	}

	public void unparseToFile(Message message, String fileName) throws TransformFailedException {
		// fileName, if not null, also receives the image as a file
		Map<String, Object> transactionMetadata = message.getTransactionMetadata();
		RenderedImage[] inputImages;
		SupportedImageType imageType;

		IIOMetadata[] imageMetadata;
		IIOMetadata streamMetadata;

		// retrieve
		try {
			// All four entries must be present and of the cast types, and imageMetadata needs at
			// least as many entries as inputImages, since both are indexed by the same i.
			inputImages = (RenderedImage[]) transactionMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME);
			imageType = findSupportedImageType(new MimeType((String)transactionMetadata.get(IMAGE_SupportedImageType_ATTR_NAME)));

			imageMetadata = (IIOMetadata[]) transactionMetadata.get(IMAGE_IMAGE_METADATA_ATTR_NAME);
			streamMetadata = (IIOMetadata) transactionMetadata.get(IMAGE_STREAM_METADATA_ATTR_NAME);
		}
		catch (ClassCastException | NullPointerException | MimeTypeParseException e) {
			throw new TransformFailedException("Parser not run?", e);
		}

		try {
			ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
			ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputByteStream);
			ImageWriter writer = null;

			// Writers are looked up by the constant's name, such as png, not by its MIME string.
			Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByFormatName(imageType.toString());
			boolean wroteImage = false;
			while (imageWriters.hasNext() && !wroteImage) {
				writer = imageWriters.next();
				try {
					// Set before the attempt so that finishing without an IOException ends the
					// loop; the IOException catch sets it back to false.
					wroteImage = true;  //believe ImageIO won't throw an Exception that would interrupt looping thru writers

					writer.setOutput(imageOutputStream);
					// One image is written with its own metadata and no stream metadata; two or
					// more go through a write sequence opened with the stream metadata, pairing
					// image i with imageMetadata[i]. An empty array takes the sequence branch and
					// makes no writeToSequence call.
					if (inputImages.length == 1) { // single image
						RenderedImage renderedImage = inputImages[0];
						IIOImage image = new IIOImage(renderedImage, null, imageMetadata[0]);
						writer.write(null, image, null);
					}
					else {
						writer.prepareWriteSequence(streamMetadata);
						for (int i = 0 ; i < inputImages.length; i++) {
							RenderedImage renderedImage = inputImages[i];
							IIOImage image = new IIOImage(renderedImage, null, imageMetadata[i]);
							writer.writeToSequence(image, null);
						}
						writer.endWriteSequence();
					}
					// Flushing and closing push the written bytes into outputByteStream, which can
					// still be read after this stream is closed.
					imageOutputStream.flush();
					imageOutputStream.close();

					writer.dispose();
				}
				catch (IOException e) {
					// try the next image writer
					LOGGER.debug("writer {} had IOException {}", writer, e);
					wroteImage = false;
					// start the next writer on an empty buffer
					imageOutputStream.close();
					outputByteStream.reset();
					imageOutputStream = ImageIO.createImageOutputStream(outputByteStream);
				}
				catch (RuntimeException e) {
					// Unchecked exceptions are not retried with another writer: the stream is
					// closed and the exception leaves unparseToFile.
					imageOutputStream.close();
					throw e;
				}

			}
			if (!wroteImage) { //ImageIO failed to find any capable ImageWriters for this image
				// This also runs when no writer is registered for the type, because the loop body
				// never executes; the unused stream is closed and the buffer cleared before the
				// JAI encoders write into it.
				imageOutputStream.close();
				outputByteStream.reset();
				// try standard JAI write image
				encode(inputImages, imageType, outputByteStream);
			}

			byte[] outputPayload = outputByteStream.toByteArray();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Image size: {}", outputPayload.length);
			}
			// The value is the final encoded length, such as 20480 for a 20 KB result, and is the
			// attribute announced by getGeneratedMessageAttributes.
			message.setMetadataValue("payloadSize", outputPayload.length);
			message.getPayload().setBytes(outputPayload);
		}
		catch (IOException e) {
			throw new TransformFailedException("", e);
		}

		try {
			// The file copy decodes the new payload and re-encodes it with ImageIO under the
			// type's name, so it holds only the first image the reader returns. Failures here are
			// only logged, and the payload already set is kept.
			if (fileName != null) {

				RenderedImage fileRI = ImageIO.read(new ByteArrayInputStream(message.getPayload().getBytes()));
				assert (fileRI != null);
				if (fileRI == null) {
					throw new IOException("No reader could decode the payload for " + fileName);
				}
				File outputfile = new File(fileName);
				ImageIO.write(fileRI, imageType.toString(), outputfile);
			}
		}
		catch (IOException e) {
			LOGGER.error(e.getLocalizedMessage());
		}
	}

	// Builds a JAI encoder with default parameters for jpeg, tiff, png or bmp, then encodes every
	// image in order into the one stream. Any other type, such as gif or wbmp, throws IOException.
	// The png parameters come from the first image, so png needs at least one.
	protected static void encode(RenderedImage[] inputImages, SupportedImageType type, OutputStream resultStream) throws IOException {
		ImageEncoder enc;
		switch (type) {  // jpeg, tiff, png or bmp
		case jpeg: {
			ImageEncodeParam param = new JPEGEncodeParam();
			enc = ImageCodec.createImageEncoder(
					SupportedImageType.jpeg.toString(), //fully specify to make sure not encoding to jpg
					resultStream,
					param);
			break;
		}
		case tiff: {
			ImageEncodeParam param = new TIFFEncodeParam();
			enc = ImageCodec.createImageEncoder(
					SupportedImageType.tiff.toString(),
					resultStream,
					param);
			break;
		}
		case png: {
			ImageEncodeParam param = PNGEncodeParam.getDefaultEncodeParam(inputImages[0]);
			enc = ImageCodec.createImageEncoder(
					SupportedImageType.png.toString(),
					resultStream,
					param);
			break;
		}
		case bmp: {
			ImageEncodeParam param = new BMPEncodeParam();
			enc = ImageCodec.createImageEncoder(
					SupportedImageType.bmp.toString(),
					resultStream,
					param);
			break;
		}
		default:
			LOGGER.warn("Image type: {} not currently able to be encoded", type);
			throw new IOException(type.toString() + " not currently able to be encoded");
		}
		for (int i = 0 ; i < inputImages.length; i++) {
			RenderedImage image = inputImages[i];
			enc.encode(image);
		}
	}

	@Override
	public boolean isApplicableTo(Message message) {
		return true; // only need the metadata written by ImageClassifierPlugin
	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return CONFIGURATION_ATTRIBUTES;
	}

	@Override
	public Set<AttributeDescription> getRequiredMessageAttributes() {
		return RUNTIME_INPUT_ATTRIBUTES;
	}

	@Override
	public Set<AttributeDescription> getGeneratedMessageAttributes() {
		return ANNOTATION_ATTRIBUTES;
	}

	@Override
	public PluginGoal[] getGoals() {
		return new PluginGoal[] { PluginGoal.TRANSFORM_DATA_TYPE }; // image MIME type changes (to encoded "image/{Supported type.string()}")
	}

	// Returns the very map it receives, unchanged, not a copy.
	@Override
	public Map<String, Object> estimate(Map<String, Object> metaData) throws MalformedMetadataException {
		//unparser is at the end of the transaction, no resource usage added to metadata
		return metaData;
	}

}
