/*
 * Re-encodes the images held in a message's transaction metadata as JPEG at a configured quality,
 * and replaces the message payload only when the result compresses at least as well as the
 * original. configure sets the quality and the always-compress flag; initialize then builds the
 * JPEG write parameters from that quality, so configure must run first. isApplicableTo checks that
 * the theoretical sizes and the initial compression ratio exist with the expected types.
 * transformToFile sums the theoretical sizes, writes every image through one ImageIO JPEG writer
 * into memory, and compares the new ratio against the initial one. If the new output is kept, it
 * also updates the MIME type, payloadSize and file name, and can save a copy to disk. estimate
 * predicts a fixed 25% size reduction.
 */
package com.bbn.roger.plugin.core.qos.image;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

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

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 
 * Compresses Images using JPEG format according to image quality configuration. May be used to end of a transaction that began with ImageClassifierPlugin.
 * 
 * Configuration:
 * [0] jpegCompress (float) : JPEG Compression image quality, must be a number in [0.0, 1.0]. 0.0 is most compression, 1.0 is no compression. Default is 0.5 
 * [1] always compress (boolean) : try to compress even if plugin estimates it will not save space
 * 
 * Metadata Attributes that this plugin may read or alter:
 * 	[IN/OUT][0] "payloadSize" : Size of file before and after compression. 
 * 	[IN] IMAGE_COMPRESSION_VAL_ATTR_NAME : Compression ratio of initial message
 * 
 */
@Plugin(author = "Jordan Smith", description = "Compresses Images using JPEG format according to image quality configuration."
                                             + " May be used to end of a transaction that began with ImageClassifierPlugin."
                                             + " Configuration: "
                                             + "jpegCompress (float) JPEG Compression image quality, must be a number in [0.0, 1.0]. 0.0 is most compression, 1.0 is no compression. Default is 0.5.",
        dependencies={"com.springsource.javax.media.jai.codec-1.1.3.jar", "com.springsource.javax.media.jai.core-1.1.3.jar"})
public class ImageJpegCompressorPlugin extends ImagePlugin
{
	
    // Static and shared by every instance; the getters return these sets directly. Nothing in this
    // class adds to the output set.
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<AttributeDescription>();

    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<AttributeDescription>();

    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<AttributeDescription>();
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageJpegCompressorPlugin.class);

    public static final float default_image_quality = 0.5f;

	// Read only by initialize, so changing it after initialize has no effect on compressParams.
	private float imageQuality;
    
    // Null until initialize runs. handleMessage passes it to every writer.write call.
    private JPEGImageWriteParam compressParams;
    
    // When true, the ratio check is skipped and the JPEG output always replaces the payload.
    private boolean alwaysCompress = false;

    public static final String ALWAYS_COMPRESS = "always compress";

    static
    {
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(ALWAYS_COMPRESS,
                "try to compress even if plugin estimates it will not save space",
                false, Boolean.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription("jpegCompress", "JPEG Compression image quality, must be a number in [0.0, 1.0]."
                + " 0.0 is most" + "compression, 1.0 is no compression. Default is 0.5.", false, float.class, false));
        RUNTIME_INPUT_ATTRIBUTES.add(new AttributeDescription("imageType",
                "Input image type, from: " + Arrays.toString(SupportedImageType.values()), true, SupportedImageType.class, false));
    }

    /**
     * Sets initial configuration values
     * @param configurationOptions - the configuration parameters for this instance
     * of the plugin.
     * @throws InsufficientConfigurationException if there is a problem with the
     * configuration parameters that would prevent the proper configuration of
     * this plugin.
     */
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException
    {
        if (configurationOptions == null)
        {
            throw new InsufficientConfigurationException("Map<String, Object> configurationOptions is null.");
        }

        if (configurationOptions.containsKey(ALWAYS_COMPRESS))
        {
            // Expects a Boolean object; the value is cast directly and not parsed.
            alwaysCompress = (Boolean) configurationOptions.get(ALWAYS_COMPRESS);
        }

        if (configurationOptions.containsKey("jpegCompress"))
        {
            try
            {
                // Going through toString accepts Float, Double or String values alike. For
                // example, "0.8" gives 0.8f, and 1.5 is rejected below.
                float factor = Float.parseFloat(configurationOptions.get("jpegCompress").toString());
                if (factor <= 1.0f)
                {
                    imageQuality = factor;
                }
                else
                {
                    throw new InsufficientConfigurationException("jpegCompress value must be a number in [0.0, 1.0].");
                }
            }
            catch (NullPointerException e)
            {
                throw new InsufficientConfigurationException("jpegCompress was null. Value must be a number in [0.0, 1.0].");
            }
            catch (NumberFormatException e)
            {
                throw new InsufficientConfigurationException("jpegCompress was not a number. Value must be a number in [0.0, 1.0].");
            }
        }
        else
        {//use default values
            // Without a jpegCompress key the quality resets to 0.5 on every configure call.
            imageQuality = default_image_quality;
        }        
    }
    
    @Override
    public void initialize() throws RogerInstantiationException
    {      
        super.initialize();
        try
        {
            // MODE_EXPLICIT must be set before setCompressionQuality, which otherwise throws
            // IllegalStateException. A quality outside [0.0, 1.0] makes the library throw
            // IllegalArgumentException, and that is rethrown as RogerInstantiationException.
            compressParams = new JPEGImageWriteParam(null);
            compressParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
            compressParams.setCompressionQuality(this.imageQuality);
        }
        catch (Exception e)
        {
            throw new RogerInstantiationException(e.getMessage());
        }
        
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes()
    {
        return CONFIGURATION_ATTRIBUTES;
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes()
    {
        return RUNTIME_INPUT_ATTRIBUTES;
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes()
    {
        return RUNTIME_OUTPUT_ATTRIBUTES;
    }

    @Override
    public boolean isApplicableTo(Message message)
    {
        Map<String, Object> imageMetadata = message.getTransactionMetadata();

        int[] uncompressedSize;
        float compressionRatio; 

        // applicable only when the parser has stored sizes and a compression ratio of the right types
        try
        {
            // A missing entry is null: casting null to int[] succeeds, but unboxing null to float
            // throws NullPointerException. A missing compression ratio therefore returns false
            // here.
            uncompressedSize = (int[]) imageMetadata.get(IMAGE_THEORETICAL_SIZES_ATTR_NAME);
            compressionRatio = (float) message.getMetadata(ImageConstants.IMAGE_COMPRESSION_VAL_ATTR_NAME.toString());
        }
        catch (ClassCastException | NullPointerException e)
        {
            return false;
        }

        return true;
    }

    @Override
    public void handleMessage(Message msg) throws TransformFailedException
    {
    	// A null file name means the result only replaces the payload and nothing is written to
    	// disk.
    	transformToFile(msg, null);
    }
    
    public void transformToFile(Message message, String fileName) throws TransformFailedException
    {
        Map<String, Object> imageMetadata = message.getTransactionMetadata();

        RenderedImage[] inputImages;
        int[] uncompressedSizes;
        float initialRatio;
        
        int uncompressedSizeTotal;
        
        try
        {
            inputImages = (RenderedImage[]) imageMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME);
            uncompressedSizes = (int[]) imageMetadata.get(IMAGE_THEORETICAL_SIZES_ATTR_NAME);
            initialRatio = (float) message.getMetadata(ImageConstants.IMAGE_COMPRESSION_VAL_ATTR_NAME.toString());
            
            uncompressedSizeTotal = 0;
        }
        catch (ClassCastException | NullPointerException e)
        {
            throw new TransformFailedException("Parser not run?", e);
        }
        // The total uncompressed size is the sum over all images; for example, {10000, 20000}
        // gives 30000. It is the numerator of the final ratio.
        for (int i = 0; i < uncompressedSizes.length; i++)
        {
            uncompressedSizeTotal += uncompressedSizes[i];
        }

        SupportedImageType outputType = SupportedImageType.jpeg;
        
        try
        {
            ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();

            // Writes into an in-memory buffer, so the output size can be measured before the
            // payload is changed.
            ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputByteStream);
            ImageWriter writer = null;
            try
            {

            Iterator<ImageWriter> imageWriters;
            // Writers are looked up by the output type's string form, and the first writer found
            // is used.
            imageWriters = ImageIO.getImageWritersByFormatName(outputType.toString());
            if (imageWriters.hasNext())
            {
            	
                writer = imageWriters.next();
                writer.setOutput(imageOutputStream);
            }
            else
            {
                throw new TransformFailedException("No JPEG Imagewriter found", null);
            }

            //write each image to output
            for (int imageIndex = 0; imageIndex < inputImages.length; imageIndex++)
            {
                RenderedImage inputImage = inputImages[imageIndex];
                // Each image must be a BufferedImage for these casts to succeed. Images of type
                // TYPE_4BYTE_ABGR or TYPE_BYTE_INDEXED are first converted to three-channel form,
                // because JPEG cannot store them as they are.
                if (((BufferedImage) inputImage).getType() == BufferedImage.TYPE_4BYTE_ABGR
                        || ((BufferedImage) inputImage).getType() == BufferedImage.TYPE_BYTE_INDEXED)
                { //JPEG requires this.
                    inputImage = convert4ABGR_to_3BGR((BufferedImage) inputImage);
                }
                writer.write(null, new IIOImage(inputImage, null, null), compressParams);
            }
            // Flushing pushes the buffered bytes into outputByteStream before toByteArray reads
            // it.
            imageOutputStream.flush();
            }
            finally
            {
                // The finally block releases the writer and closes the stream whether or not a
                // write failed.
                if (writer != null)
                {
                    writer.dispose();
                }
                if (imageOutputStream != null)
                {
                    imageOutputStream.close();
                }
            }
            
            byte[] outputPayload = outputByteStream.toByteArray();
            
            int actualSizePostTransform = outputPayload.length;//estimate how much savings gained from compression
            // For example, a 30000-byte theoretical total encoded into 6000 bytes gives a ratio of
            // 5.0.
            float finalRatio = uncompressedSizeTotal / (float) actualSizePostTransform;
            LOGGER.info("After JPEG Compression, Compression Ratio is {}.\n\tmessage size is {} bytes\n\tExpected size {} bytes", finalRatio, actualSizePostTransform, uncompressedSizeTotal);
            // The payload is kept unchanged unless always-compress is set or the new ratio is at
            // least the initial one. For example, with an initial ratio of 4.0, the 5.0 above
            // replaces the payload, while a ratio of 3.0 would not.
            if (!alwaysCompress && !(finalRatio >= initialRatio))
            {
            	LOGGER.debug("After JPEG Compression, image size would be bigger, so not compressing");
            }
            else
            {
            	message.getPayload().setBytes(outputPayload);
            	// MIME type, payloadSize and file name are updated only on this branch, so they
            	// stay consistent with whichever bytes end up in the payload.
            	message.setMetadataValue(ImageConstants.MIME_TYPE_ATTR_NAME.toString(), "image/" + outputType.toString());
                message.setMetadataValue("payloadSize", actualSizePostTransform);
                if (message.containsMetadata("fileName"))
                {
                    // The extension is derived from the JPEG type's MIME string through the
                    // inherited metadataUtils helper.
                    message.setMetadataValue("fileName", metadataUtils.changeFileExtension((String)message.getMetadata("fileName"), SupportedImageType.jpeg.getMIMETypeAsString()));
                }
                
                
                
                // writes file to given file name
                if(fileName != null)
                {
                	// The new payload bytes are decoded back into an image and then re-encoded
                	// with ImageIO.write to the given path. A null decode result means ImageIO
                	// could not read the bytes.
                	RenderedImage readImage = ImageIO.read(new ByteArrayInputStream(message.getPayload().getBytes()));
                    if (readImage != null)
                    {
                        File outputfile = new File(fileName);
                        ImageIO.write(readImage, outputType.toString(), outputfile);
                    } 
                    else
                    {
                        throw new TransformFailedException("Can't write " + outputType.toString() + " to file.", null);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // IOExceptions from encoding, reading back or writing the file all become
            // TransformFailedException.
            throw new TransformFailedException("IOException in ImageJpegCompressor Plugin.", e);
        }
    }

    @Override
    public Map<String, Object> estimate(Map<String, Object> metadata) throws MalformedMetadataException
    {
        HashMap<String, Object> metadata_est = new HashMap<String, Object>(metadata);

        int fileSize=0;

        try
        {
            // Unboxes an Integer; a missing or non-Integer payloadSize is reported as malformed
            // metadata.
            fileSize = (int) metadata.get("payloadSize");
        }
        catch (ClassCastException | NullPointerException e)
        {
            throw new MalformedMetadataException(null, e, new String[] { "payloadSize" });
        }

        /*
         * Estimate the compressed size as three quarters of the input size.
         */
        int fileSize_est = (int) (0.75 * fileSize);
        // Only payloadSize changes in the copy. For example, 10000 becomes (int)(0.75 * 10000) =
        // 7500.
        metadata_est.put("payloadSize", fileSize_est);

        return metadata_est;
    }
    
    // ByteArrayPayload is the only payload type listed, and it maps to itself; the transform
    // writes its result with setBytes.
    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap()
    {
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
        
        map.put(ByteArrayPayload.class, ByteArrayPayload.class);
        
        return map;
    }

}
