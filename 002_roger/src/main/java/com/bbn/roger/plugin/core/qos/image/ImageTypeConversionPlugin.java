package com.bbn.roger.plugin.core.qos.image;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.TransformFailedException;
import com.sun.media.jai.codecimpl.TIFFImage;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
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

/**
 * Re-encodes the images that the classifier left in the transaction metadata into the configured
 * output format. It then replaces the payload bytes and updates the MIME type and any file name to
 * match.
 */
@Plugin(author = "Alex Sample", description = "Converts images from one type to another. Must run in a transaction after ImageClassifierPlugin. "
        + "May be used to end a transaction that began with ImageClassifierPlugin.", dependencies = {
        "com.springsource.javax.media.jai.codec-1.1.3.jar",
        "com.springsource.javax.media.jai.core-1.1.3.jar" })
public class ImageTypeConversionPlugin extends ImagePlugin {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ImageTypeConversionPlugin.class);

	private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<AttributeDescription>();
	static {
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription("imageOutputOption", "Format image should be converted to, one of: "
				+ Arrays.toString(SupportedImageOutputOption.values()) + ", default=jpeg", false, String.class, false));
	}
	private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<AttributeDescription>();
	static {
		RUNTIME_INPUT_ATTRIBUTES.add(new AttributeDescription("imageType", "Input image type, from: "
				+ Arrays.toString(SupportedImageOutputOption.values()), true, null, false));
	}
	private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<AttributeDescription>();

	// Set only by configure. While it is null, transformTypeToFile falls through to keeping the
	// input type, the same as no_change.
	private SupportedImageOutputOption outputOption;

	/**
	 * Sets the output option of the plugin from the configuration, defaulting to jpeg
	 *
	 * @param configurationOptions
	 *            this may contain the output option under the imageOutputOption key
	 * @param context
	 *            the PluginContext that contains this Plugin
	 * @throws InsufficientConfigurationException
	 *             if the output option is not recognized
	 */
	@Override
	public void configure(Map<String, Object> configurationOptions, PluginContext context)
			throws InsufficientConfigurationException {
		// don't require the configuration
		if (configurationOptions.containsKey("imageOutputOption")) {
			// Any object is accepted through toString, so a null value under this key throws
			// NullPointerException here.
			String outputOptionString = configurationOptions.get("imageOutputOption").toString();
			// The match ignores case, so "JPG" or "Jfif" also select jpeg.
			if (outputOptionString.equalsIgnoreCase("jpg") || outputOptionString.equalsIgnoreCase("jpeg") || outputOptionString.equalsIgnoreCase("jpe")
					|| outputOptionString.equalsIgnoreCase("jpg") || outputOptionString.equalsIgnoreCase("jif") || outputOptionString.equalsIgnoreCase("jfif")) {
				this.outputOption = SupportedImageOutputOption.jpeg;
			}
			else if (outputOptionString.equalsIgnoreCase(SupportedImageOutputOption.wbmp.toString())) {
				this.outputOption = SupportedImageOutputOption.wbmp;
			}
			else if (outputOptionString.equalsIgnoreCase(SupportedImageOutputOption.no_change.toString())) {
				this.outputOption = SupportedImageOutputOption.no_change;
			}
			else {
				// Any other value fails configuration instead of falling back to a default.
				throw new InsufficientConfigurationException("Unrecognized Image Output Option",  new String[]{"imageOutputOption"}); // maybe set to no_change?
			}
		}
		else {
			this.outputOption = SupportedImageOutputOption.jpeg; // default to jpeg
		}
	}

	/**
	 * Creates images in the desired color format
	 *
	 * @param outputType
	 *            the SupportedImageType to convert the input images to
	 * @param inputImages
	 *            the BufferedImages or TIFFImages to convert to \p outputType
	 * @return the converted images
	 * @throws TransformFailedException
	 *             if the output type is wbmp, which is not supported.
	 */
	private RenderedImage[] changeColorFormat(SupportedImageType outputType, RenderedImage... inputImages)
			throws TransformFailedException {
		// Produces one output per input, in the same order. Inputs that are not BufferedImage go
		// to the TIFFImage branch. Any other type fails that second cast, and the
		// ClassCastException leaves this method.
		RenderedImage[] outputImages = new BufferedImage[inputImages.length];
		for (int i = 0; i < inputImages.length; i++) {
			RenderedImage inputImage = inputImages[i];
			try {
				BufferedImage inputBufferedImage = (BufferedImage)inputImage;
				// This is checked per image, so an empty input array returns an empty array even
				// for wbmp.
				if (outputType == SupportedImageType.wbmp) {
					LOGGER.debug("Wbmp conversion support removed for this version.");
					throw new TransformFailedException("Wbmp conversion support removed for this version.", null);
				}

				// Alpha images are flattened only when the target is jpeg. Indexed images go
				// through the same conversion for every target.
				if (outputType == SupportedImageType.jpeg && inputBufferedImage.getType() == BufferedImage.TYPE_4BYTE_ABGR)  {
					outputImages[i] = convert4ABGR_to_3BGR(inputBufferedImage);
				}
				else if (inputBufferedImage.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
					outputImages[i] = convert4ABGR_to_3BGR(inputBufferedImage);
				}
				else {
					outputImages[i] = inputBufferedImage;
				}

			}
			catch (ClassCastException e) {
				// try to cast to a TIFFImage
				TIFFImage tiffImage = (TIFFImage)inputImage;
				// attempt to change color format
				outputImages[i] = getBufferedTiffImageChangeColorFormat(tiffImage, null);
			}
		}
		return outputImages;
	}

	@Override
	public void handleMessage(final Message msg) throws TransformFailedException {
		transformTypeToFile(msg, null);
	}

	// Same as handleMessage, but when outfileName is not null it also writes the result to that
	// file.
	public void transformTypeToFile(Message message, String outfileName) throws TransformFailedException {
		// outfileName, if not null, also receives the converted image as a file
		Map<String, Object> imageMetadata = message.getTransactionMetadata();
		RenderedImage[] inputImages;
		SupportedImageType inputType;
		SupportedImageType outputType;

		try {
			// Missing or mistyped metadata shows up as a cast, null or parse exception. All three
			// are reported as the parser not having run.
			inputImages = (RenderedImage[]) imageMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME);
			inputType = findSupportedImageType(new MimeType((String)imageMetadata.get(IMAGE_SupportedImageType_ATTR_NAME)));
		}
		catch (ClassCastException | NullPointerException | MimeTypeParseException e) {
			throw new TransformFailedException("Parser not run?", e);
		}
		// With no_change, or with no configure call, the output keeps the input type.
		if (SupportedImageOutputOption.jpeg.equals(outputOption)) {
			outputType = SupportedImageType.jpeg;
		}
		else if (SupportedImageOutputOption.wbmp.equals(outputOption)) {
			outputType = SupportedImageType.wbmp;
		}
		else {
			outputType = inputType;
		}
		// check to see if the function got passed what we could get with the parser
		if (inputType == null || outputType == null) {
			throw new TransformFailedException("This instance of ImageTypeConversionPlugin is"
					+ "not applicable to the given message",null);
		}

		//change color format if necessary
		RenderedImage[] outImages = changeColorFormat(outputType, inputImages);

		// write out image
		try {
			ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
			ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputByteStream);
			ImageWriter writer = null;
			// Writers are tried in registry order. If none is registered for the format, the
			// transform fails.
			Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByFormatName(outputType.toString()); // image writers tried in order
			//must loop in case of broken imagewriter plugin
			boolean success = true;
			try {
			if (!imageWriters.hasNext()) {
				throw new TransformFailedException("No image writer for " + outputType.toString(), null);
			}
			do {
				if (!success) {
					// each further writer starts on an empty stream
					imageOutputStream.close();
					outputByteStream.reset();
					imageOutputStream = ImageIO.createImageOutputStream(outputByteStream);
				}

				writer = imageWriters.next();
				LOGGER.debug("Found imageWriter:{}",writer);
				writer.setOutput(imageOutputStream);

					// One writer handles every image. Several images go into one write sequence
					// when the writer can write one (GIF, TIFF). The first IOException abandons
					// this writer and moves to the next, if there is one.
					boolean sequence = outImages.length > 1 && writer.canWriteSequence();
					for (int i = 0; i < outImages.length ; i++) {
						RenderedImage outImage = outImages[i];
						try {
							if (sequence) {
								if (i == 0) {
									writer.prepareWriteSequence(null);
								}
								writer.writeToSequence(new IIOImage(outImage, null, null), null);
								if (i == outImages.length - 1) {
									writer.endWriteSequence();
								}
							} else {
								writer.write(null, new IIOImage(outImage, null, null), null);
							}
							success = true;
						}
						catch (IOException e) {
							// handle image writer that is failing to write for everything
							LOGGER.warn("Image writer {} failed to write. IOException: {} \nStacktrace:\n{}", new Object[] {
									writer, e, e.getStackTrace() });
							success = false;
							break;
						}
					}
					imageOutputStream.flush();
					writer.dispose();

			}
			while (!success && imageWriters.hasNext());
			}
			finally {
				// The stream of the last writer attempt is closed after the retry loop.
				imageOutputStream.close();
			}
			if (!success) {
				// couldn't find any image writer capable of writing these images
				throw new TransformFailedException("all image writers had IO Exceptions",null);
			}
			else {
				// The payload is replaced only when some writer wrote every image.
				byte[] outputPayload = outputByteStream.toByteArray();

				message.getPayload().setBytes(outputPayload);
				// update mime type
				String newMimeType = "image/" + outputType.toString();
				// The new MIME type is "image/" plus the type name, for example "image/jpeg".
				message.setMetadataValue(ImageConstants.MIME_TYPE_ATTR_NAME.toString(), newMimeType);

				// Keeps the file extension consistent with the new MIME type.
				if (message.containsMetadata("fileName")) {  // fileName key
					String fileName = (String)message.getMetadata("fileName");
					fileName =  metadataUtils.changeFileExtension(fileName, newMimeType);
					message.setMetadataValue("fileName", fileName);
				}

				if (outfileName != null) {
					// The file copy is decoded from the new payload, so it matches what the
					// message carries. If no reader can decode it, this throws, even though the
					// message was already updated.
					RenderedImage ri = ImageIO.read(new ByteArrayInputStream(message.getPayload().getBytes()));
					if (ri != null) {
						File outputfile = new File(outfileName);
						ImageIO.write(ri, outputType.toString(), outputfile);
					}
					else {
						throw new TransformFailedException("Can't write " + outputType.toString() + " to file.",null);
					}

				}


			}

		} // end try
		catch (IOException e) {
			throw new TransformFailedException("IO Exception in ImageTypeConversionPlugin", e);
		}

	}

	@Override
	public boolean isApplicableTo(Message message) {
		Map<String, Object> imageMetadata = message.getTransactionMetadata();
		try {
			// Applicability only means these three entries can be fetched and cast. The values are
			// unused, and a null array passes the cast.
			RenderedImage[] inputImages = (RenderedImage[]) imageMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME);
			SupportedImageType inputType = findSupportedImageType(new MimeType((String)imageMetadata.get(IMAGE_SupportedImageType_ATTR_NAME)));
			IIOMetadata[] metadatas = (IIOMetadata[]) imageMetadata.get(IMAGE_IMAGE_METADATA_ATTR_NAME);
		}
		catch (ClassCastException | NullPointerException | MimeTypeParseException e) {
			return false;
		}
		return true;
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
		return RUNTIME_OUTPUT_ATTRIBUTES;
	}

	// Returns a new map, so changes by the caller do not touch the original.
	@Override
	public Map<String, Object> estimate(Map<String, Object> metadata) {
		// returns a copy of the metadata, no estimates are added
		return new HashMap<String,Object>(metadata);
	}

}
