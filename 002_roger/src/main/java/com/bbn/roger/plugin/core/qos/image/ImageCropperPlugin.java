/*
 * Crops every image that an earlier parsing step left in the transaction metadata, using one of
 * three modes: a fraction of the image around a focus point, the bounding box of a point list, or
 * a given rectangle. configure picks the mode and keep fraction and records which message
 * attribute the mode reads, so it must run before the other methods. isApplicableTo checks that
 * the parsed images and the crop input exist. handleMessage then computes a crop rectangle for
 * each image and writes back the cropped images, cleared per-image metadata, and scaled size and
 * dimension values taken from the first image. estimate predicts the same size values from
 * metadata alone, without touching pixels.
 */
package com.bbn.roger.plugin.core.qos.image;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.avro.message.Point;
import com.bbn.roger.avro.message.Rect;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.metadata.IIOMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image plugin that crops each parsed image to a region chosen by the configured crop mode. It
 * changes image content but not the payload class.
 */
@Plugin(
		author = "Jane Doe",
		description = "Crops images (content loss). Must " +
				"run in a transaction after ImageClassifierPlugin.",
		dependencies = {"com.springsource.javax.media.jai.codec-1.1.3.jar",
				"com.springsource.javax.media.jai.core-1.1.3.jar"}
)
public class ImageCropperPlugin extends ImagePlugin{

    private static final Logger logger = LoggerFactory.getLogger(ImageCropperPlugin.class);
    public static final String IMAGE_CROP_TYPE_ATTR_NAME = "imageCropType";
    public static final String CROP_TYPE_OPTIONS = "Image Crop Options\n" +
            "1 (Default): Crop to a single focus point optionally given with image.\n" +
            "2: Crop to a rectangle containing a list of points given with image.\n" +
            "3: Crop to a rectangle given with image.";
    public static final int CROP_TYPE_SINGLE_POINT = 1;
    public static final int CROP_TYPE_MULTI_POINT = 2;
    public static final int CROP_TYPE_GIVEN_RECT = 3;
    public static final String IMAGE_CROP_KEEP_PERCENT_ATTR_NAME = "imageCropKeepPercent";
    // Fraction kept along each axis, so the kept area is its square: at 0.75 a 1000x800 image
    // becomes 750x600, which is 56.25% of the pixels.
    public static final double default_keep_percent = 0.75;
    public static final String IMAGE_CROP_RECT_ATTR_NAME = "imageCropRect";
    public static final String IMAGE_CROP_POINT_ATTR_NAME = "imageCropFocusPoint";
    public static final String IMAGE_CROP_POINT_LIST_ATTR_NAME = "imageCropPointList";

    // Single-point mode until configure sets it. configure also resets it to this value when the
    // option is absent.
    private int cropType = CROP_TYPE_SINGLE_POINT;
    private double cropKeepPercent = default_keep_percent;

    // Static, so all instances share the same two configuration descriptions built in the static
    // block.
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<AttributeDescription>();
    // Nothing is ever added, so getGeneratedMessageAttributes always returns an empty set.
    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<AttributeDescription>();
    // Per instance and filled only by configure, which adds the one attribute its mode reads.
    // Nothing is removed, so calling configure again with another mode keeps the earlier entry.
    private Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES =  new HashSet<AttributeDescription>();

    static{
    	// The crop mode option, whose help text lists the three accepted integers.
    	CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
    			ImageCropperPlugin.IMAGE_CROP_TYPE_ATTR_NAME,
    			CROP_TYPE_OPTIONS,
    			false,
    			null,
    			false));

    	// The keep-fraction option, which only single-point mode reads.
    	CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
    			ImageCropperPlugin.IMAGE_CROP_KEEP_PERCENT_ATTR_NAME,
    			"Double representing the percent of an image's pixels to keep in each direction. "
    					+"Applicable to Single Point Crop and Default Center Crop. "
    					+ "Must be >0, <1. Default: " +String.valueOf(default_keep_percent),
    			false,
    			null,
    			false));

    }

    // Validates the crop mode first, because the branch below chooses both the required runtime
    // attribute and whether the keep fraction is read. A bad value throws and leaves the earlier
    // mode unchanged.
    public void configure(Map<String, Object> configurationOptions, PluginContext pluginContext) throws InsufficientConfigurationException {
        if(configurationOptions == null)
            throw new InsufficientConfigurationException("Map<String, Object> configurationOptions is null.");

        //This must be configured first
        if(configurationOptions.containsKey(ImageCropperPlugin.IMAGE_CROP_TYPE_ATTR_NAME)){
            int type;

            try {
                // The value must be stored as an Integer; a Long or a String fails the cast and is
                // reported as a configuration error.
                type = (Integer)configurationOptions.get(ImageCropperPlugin.IMAGE_CROP_TYPE_ATTR_NAME);
            }
            catch(ClassCastException e){
            	throw new InsufficientConfigurationException("Value must be integer",
            			e,
            			ImageCropperPlugin.IMAGE_CROP_TYPE_ATTR_NAME);
            }

            // Only 1, 2 and 3 are accepted; any other integer throws and cropType keeps its
            // previous value.
            if(type == CROP_TYPE_SINGLE_POINT || type == CROP_TYPE_MULTI_POINT || type == CROP_TYPE_GIVEN_RECT){
            	cropType = type;
            }

            else
            	throw new InsufficientConfigurationException("Value out of range[1, 2, 3]",
            			ImageCropperPlugin.IMAGE_CROP_TYPE_ATTR_NAME);

        }

        else{
        	//use the default
        	cropType = CROP_TYPE_SINGLE_POINT;
        }


        // Single-point mode registers the optional focus point and is the only mode that reads a
        // keep fraction.
        if(cropType == CROP_TYPE_SINGLE_POINT){
        	RUNTIME_INPUT_ATTRIBUTES.add(new AttributeDescription(ImageCropperPlugin.IMAGE_CROP_POINT_ATTR_NAME,
        			"Point 2D Object representing focus point of image",
        			false,
        			null,
        			false));

        	// When the option is absent, the default fraction is restored, so a reconfigure never
        	// keeps an old fraction.
        	if(configurationOptions.containsKey(ImageCropperPlugin.IMAGE_CROP_KEEP_PERCENT_ATTR_NAME)){
        		double keepPercent;
        		try{
        			keepPercent = (Double)configurationOptions.get(ImageCropperPlugin.IMAGE_CROP_KEEP_PERCENT_ATTR_NAME);
        		}

        		catch(ClassCastException e){
        			throw new InsufficientConfigurationException("Value must be a double.",
        					e,
        					ImageCropperPlugin.IMAGE_CROP_KEEP_PERCENT_ATTR_NAME);
        		}

        		// Both ends are excluded: 1.0 would make the crop a no-op and 0 would make an
        		// empty image. The fraction is reset to the default before throwing.
        		if(keepPercent <= 0 || keepPercent >= 1.0){
        			cropKeepPercent = default_keep_percent;
        			throw new InsufficientConfigurationException(" value must be > 0, <1. Was "+String.valueOf(keepPercent),
        					ImageCropperPlugin.IMAGE_CROP_KEEP_PERCENT_ATTR_NAME);
        		}

        		else
        			cropKeepPercent = keepPercent;
        	}

        	else{
        		cropKeepPercent = default_keep_percent;
        	}
        }

        else if(cropType == ImageCropperPlugin.CROP_TYPE_MULTI_POINT){
        	//indicate want a list of points
        	RUNTIME_INPUT_ATTRIBUTES.add(
        			new AttributeDescription(
        					ImageCropperPlugin.IMAGE_CROP_POINT_LIST_ATTR_NAME,
        					"Array of Point 2D Objects representing points to keep in cropped image",
        					true,
        					null,
        					false));
        }

        else if (cropType == ImageCropperPlugin.CROP_TYPE_GIVEN_RECT){
        	// The rectangle is marked as required here, while the single focus point above is not.
        	RUNTIME_INPUT_ATTRIBUTES.add(
        			new AttributeDescription(
        					ImageCropperPlugin.IMAGE_CROP_RECT_ATTR_NAME,
        					"Rectangle (pixels) to crop to.",
        					true,
        					null,
        					false));

        }


    }

    // Answers false when parser output is missing or a rectangle mode yields no rectangle. It
    // throws MalformedMetadataException when the crop input is present but unusable.
    @SuppressWarnings("AutoUnboxing")
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {

    	Map<String, Object> imageMetadata = message.getTransactionMetadata();

    	RenderedImage[] inputImages;
    	int fileSize;

    	try{
    		//must have file information
    		inputImages = (RenderedImage[])imageMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME);
    		// Missing payloadSize unboxes null and throws NullPointerException, which the catch
    		// below turns into false, just like missing images.
    		fileSize = (Integer)message.getMetadata("payloadSize");
    	}

    	catch(ClassCastException | NullPointerException e){
    		// Missing or mistyped parser output means the message cannot be cropped yet, so this
    		// is not treated as an error.
    		return false;
    	}


    	try{

    		// Single-point mode always applies: without a focus point, handleMessage crops around
    		// the image centre.
    		if(cropType == CROP_TYPE_SINGLE_POINT){
    			//optionally given a point to crop about.
				if(message.containsMetadata(
						ImageCropperPlugin.IMAGE_CROP_POINT_ATTR_NAME)){

            		// A key that is present but mapped to null is treated as malformed, not as
            		// absent.
            		Point  focusPoint =
            				(Point)message.getMetadata(ImageCropperPlugin.IMAGE_CROP_POINT_ATTR_NAME);
            		if(focusPoint != null){
	            		return true;
            		}
            		else{
            			throw new MalformedMetadataException("Expected a Point2D. Got: "
                                + message.getMetadata(ImageCropperPlugin.IMAGE_CROP_POINT_ATTR_NAME),
            					null,
            					ImageCropperPlugin.IMAGE_CROP_POINT_ATTR_NAME);
            		}
    			}
				else
					return true;//default is given

    		}
    		else if(getDesiredRectangle(message.getMetadataReadOnly()) == null ){
    			//rect needs to exist
    			return false;
    		}

			return true;

    	}

    	catch(NullPointerException|NumberFormatException e){

    		// In multi-point mode, a null or missing point list makes Array.getLength throw
    		// NullPointerException, which lands here and is reported against the point-list
    		// attribute.
    		if(cropType == CROP_TYPE_MULTI_POINT)
    			throw new MalformedMetadataException("invalid point list", e, ImageCropperPlugin.IMAGE_CROP_POINT_LIST_ATTR_NAME);
    		else if (cropType == CROP_TYPE_GIVEN_RECT)
    			throw new MalformedMetadataException("invalid point list", e, ImageCropperPlugin.IMAGE_CROP_RECT_ATTR_NAME);
    		else
        		//should never happen
        		logger.error("This should not happen. Possibly configure() was not called?");
			// Only reached in single-point mode, where getDesiredRectangle is never called, so the
			// code treats this as an unexpected state.
			return false;


    	}

    }

    // Crops each image in turn and replaces the image array and the per-image metadata array in
    // the transaction metadata. The size, height and width values come only from image 0.
    public void handleMessage(Message message) throws AbstractPluginException {

    	Map<String, Object> transactionMetadata = message.getTransactionMetadata();

    	RenderedImage[] inputImages;
    	int fileSize;
    	int numImages;
    	IIOMetadata[] allImagesMetadata;

    	try{
    		// The image array, payloadSize and the per-image metadata array must all come from the
    		// parser. If any of them is missing or has the wrong type, the whole transform fails
    		// before any image changes.
    		inputImages = (RenderedImage[])transactionMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME);
    		numImages = inputImages.length;
    		fileSize = (Integer)message.getMetadata("payloadSize");
    		allImagesMetadata = (IIOMetadata[])transactionMetadata.get(IMAGE_IMAGE_METADATA_ATTR_NAME);
    	}

    	catch(ClassCastException|NullPointerException e){
    		throw new TransformFailedException("Parser not run?", e);
    	}

        // A new array, so the input array is never overwritten with cropped images.
        RenderedImage[] outputImages = new RenderedImage[numImages];

    	for(int i = 0; i < numImages; i++){
	    	RenderedImage inputImage = inputImages[i];
	        int oldWidth = inputImage.getWidth();
	        int oldHeight = inputImage.getHeight();

	        //~~~For JPEG these are now inaccurate~~~
	        allImagesMetadata[i] = null;

	        int newWidth;
	        int newHeight;
	        int x;
	        int y;

	        //where our cropped image starts
	        if(cropType == CROP_TYPE_SINGLE_POINT){

		        // The message's focus point is used for every image, or each image's own centre
		        // when there is none.
		        Point keepPoint = getFocusPoint(message, oldWidth, oldHeight);

		        // Truncation example: 1000x800 at 0.75 gives 750x600.
		        newWidth  =  (int)(oldWidth*cropKeepPercent);
		        newHeight =  (int)(oldHeight*cropKeepPercent);

		        //center the crop on the focus point, clamped inside the image
		        x = (int)Math.max(0, Math.min(oldWidth - newWidth, (keepPoint.getX() - (newWidth/2))));
		        // Clamping keeps the window inside the image. For a 750x600 window at focus
		        // (900,100) on 1000x800: x = max(0, min(250, 900-375)) = 250 and y = max(0,
		        // min(200, 100-300)) = 0.
		        y = (int)Math.max(0, Math.min(oldHeight - newHeight, (keepPoint.getY() - (newHeight/2))));

	        }

	        else{
	        	Rect keepRect;

	        	keepRect = getDesiredRectangle(message.getMetadataReadOnly());

	        	// A rectangle larger than the image on either axis is capped at the image size.
	        	// The crop starts at the rectangle's own left and top, shifted back inside the image
	        	// where needed.
	        	newWidth =  (int)Math.min(oldWidth, (keepRect.getRight() - keepRect.getLeft()));
	        	// The size is taken from right minus left and bottom minus top, capped at the
	        	// image size on each axis.
	        	newHeight = (int)Math.min(oldHeight, (keepRect.getBottom() - keepRect.getTop()));

	        	// The crop is skipped only when both capped sides equal the image; then the input
	        	// image passes through unchanged and the size metadata is not updated for it.
	        	if(newWidth == oldWidth && newHeight == oldHeight){
	        		logger.warn("given cropping parameters not smaller than image");
	        		//no crop, continue
	        		//image ouput array is set to input value
	        		outputImages[i] = inputImage;
	        		continue;
	        	}

	        	// Example: rect left 50, top 20, right 1200, bottom 300 on 1000x800 gives width
	        	// min(1000,1150)=1000 and height 280. Then x = max(0, min(0,50)) = 0 and y =
	        	// max(0, min(520,20)) = 20.
	        	x =  (int)Math.max(0, Math.min(oldWidth - newWidth, (keepRect.getLeft())));
	        	y =  (int)Math.max(0, Math.min(oldHeight - newHeight, (keepRect.getTop())));

	        	logger.debug("X start: {}, Y start: {}", x, y);
	        	logger.debug("oldWidth: {}, oldHeight: {}, newWidth: {}, newHeight: {}", oldWidth, oldHeight, newWidth, newHeight);


	        }
	        RenderedImage outImage;

	        try{
	        	// A BufferedImage uses the getSubimage overload. Any other RenderedImage fails the
	        	// cast and goes to the raster-copy overload.
	        	BufferedImage castedInputImage = (BufferedImage)inputImage;

	        	outImage = performCrop(castedInputImage, x, y, newWidth, newHeight);
	    	}

	    	catch(ClassCastException e){
	    		outImage = performCrop(inputImage, x, y, newWidth, newHeight);
	    	}

	        // Size estimate example: 1000x800 cropped to 750x600 with payloadSize 200000 gives
	        // 0.75*0.75*200000 = 112500.
	        if(i==0){
	        	//the first image sets the size metadata
            	int filesize_est = (int)((1.0f*newWidth/oldWidth * newHeight/oldHeight)* (fileSize));

		        message.setMetadataValue("payloadSize", filesize_est);//update

		        message.setMetadataValue(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(), newHeight);

		        message.setMetadataValue(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString(), newWidth);

	        }

	        outputImages[i] = outImage;
    	}

        // Writes back the metadata array whose entries were cleared in the loop, alongside the
        // cropped images.
        transactionMetadata.put(IMAGE_IMAGE_METADATA_ATTR_NAME, allImagesMetadata);
    	transactionMetadata.put(IMAGE_ALL_IMAGES_ATTR_NAME, outputImages);

    	// Stores the modified map back on the message.
    	message.setTransactionMetadata(transactionMetadata);

    }

    // Copies the region's pixels into a new BufferedImage whose pixel origin is 0,0, using the
    // source's color model.
    private RenderedImage performCrop(RenderedImage inputImage, int x, int y, int newWidth, int newHeight) {

        //we'll make our own image instead of using
        //the built in crop

    	Rectangle cropR = new Rectangle(x,
                                        y,
                                        (newWidth),
                                        (newHeight));

        // getData returns a copy whose coordinates still begin at (x, y), not at zero.
        Raster raster = inputImage.getData(cropR);

        //copy the cropped pixels into a raster starting at 0,0
        WritableRaster outRaster = raster.createCompatibleWritableRaster();
        // The negative offsets shift the copy so that pixel (x, y) lands at (0, 0) in the new
        // raster.
        outRaster.setRect(-raster.getMinX(), -raster.getMinY(), raster);

        // Reusing the source color model and its premultiplied flag keeps the pixel layout
        // readable. No properties are attached.
        return new BufferedImage(inputImage.getColorModel(),
                                       outRaster,
                                       inputImage.getColorModel().isAlphaPremultiplied(),
                                       null);
    }

    //faster version, no copying
    private BufferedImage performCrop(BufferedImage inputImage, int startX, int startY, int newWidth, int newHeight) {
    	// getSubimage shares its data buffer with the input, so later pixel writes to either image
    	// show in both. It throws RasterFormatException if the region falls outside the image.
    	return inputImage.getSubimage(startX, startY, newWidth, newHeight);
    }

    // Returns the shared static set itself, not a copy.
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    public Set<AttributeDescription> getRequiredMessageAttributes() {
        // Returns the live instance set built by configure.
        return RUNTIME_INPUT_ATTRIBUTES;
    }

    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return RUNTIME_OUTPUT_ATTRIBUTES;
    }

    // Multi-point mode returns the bounding box of the points, given-rect mode returns the stored
    // Rect as is, and single-point mode returns null.
    private Rect getDesiredRectangle(Map<String, Object> metadata) throws NullPointerException, NumberFormatException{

    	if(cropType == ImageCropperPlugin.CROP_TYPE_MULTI_POINT){

        	Object pointsObject = metadata.get(ImageCropperPlugin.IMAGE_CROP_POINT_LIST_ATTR_NAME);

        	Polygon polygon = new Polygon();
    		// Array.getLength throws NullPointerException for a missing list and
    		// IllegalArgumentException for a non-array value. Coordinates are truncated to int.
    		for (int i = 0; i < Array.getLength(pointsObject); i++){
    			Point point = (Point)Array.get(pointsObject, i);
    			polygon.addPoint((int)point.getX(), (int)point.getY());
    		}

    		// The arguments go in the order minY, minX, maxY, maxX. Points (10,40), (100,20) and
    		// (60,90) give 20, 10, 90, 100, and an empty list gives all zeros.
    		return new Rect(polygon.getBounds().getMinY(),
        		polygon.getBounds().getMinX(),
        		polygon.getBounds().getMaxY(),
        		polygon.getBounds().getMaxX());

    	}
    	//this could be null
    	else if (cropType == ImageCropperPlugin.CROP_TYPE_GIVEN_RECT){
    		// Null when the key is absent; a value that is not a Rect throws ClassCastException
    		// here.
    		return (Rect)metadata.get(ImageCropperPlugin.IMAGE_CROP_RECT_ATTR_NAME);
    	}

		return null;

    }

    // Returns the message's focus point if the key is present, otherwise the image centre, for
    // example (500.0, 400.0) for 1000x800.
    private Point getFocusPoint(Message message, int inputWidth, int inputHeight){

    	//where to center our cropped image
        if(message.containsMetadata(ImageCropperPlugin.IMAGE_CROP_POINT_ATTR_NAME) ){

    		return  (Point)message.getMetadata(ImageCropperPlugin.IMAGE_CROP_POINT_ATTR_NAME);
		}

        //if we don't know, keep the center
		else{
			return new Point(inputWidth/2.0, inputHeight/2.0);
		}
    }



	@SuppressWarnings("AutoUnboxing")
	@Override
	public Map<String, Object> estimate(Map<String, Object> metadata)
			throws MalformedMetadataException {

		// Works on a copy, so the caller's map is left unchanged.
		HashMap<String, Object> metadata_est = new HashMap<String, Object>(metadata);

		int fileSize;
		int height;
		int width;

		int width_est;
		int height_est;


		try{
			// A missing or mistyped payloadSize is also reported under the height and width
			// attribute names.
			fileSize = (Integer)metadata.get("payloadSize");
			height = (Integer)metadata.get(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString());
			width = (Integer)metadata.get(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString());
		}

		catch(ClassCastException | NullPointerException e){
			throw new MalformedMetadataException(
					null,
					e,
					ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(),
					ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString());
		}

		// Uses the same truncation as handleMessage, so the estimate matches the single-point crop
		// size.
		if(cropType == CROP_TYPE_SINGLE_POINT){


        	width_est  =  (int)(width * cropKeepPercent);
        	height_est =  (int)(height * cropKeepPercent);

		}

		else{
			Rect keepRect;

        	keepRect = getDesiredRectangle(metadata);

        	// Uses the same cap as handleMessage but no start-point clamp, because only the size
        	// is estimated.
        	width_est =  (int)Math.min(width, (keepRect.getRight() - keepRect.getLeft()));
        	height_est = (int)Math.min(height, (keepRect.getBottom() - keepRect.getTop()));

		}

    	// Uses the same float formula as handleMessage, so a rectangle covering the whole image
    	// gives a ratio of 1 and leaves payloadSize as it was.
    	int filesize_est = (int)((1.0f*width_est/width * height_est/height)* (fileSize));

    	metadata_est.put("payloadSize", filesize_est);//update

        metadata_est.put(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(), height_est);

        metadata_est.put(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString(), width_est);


		return metadata_est;
	}



	@Override
	public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
		// Byte-array payloads come out as byte-array payloads, since only the image objects in
		// metadata change.
		Map<Class<? extends Payload>, Class<? extends Payload>> map =
			new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
	    //ImageCropperPlugin is an identity image plugin
		map.put(ByteArrayPayload.class, ByteArrayPayload.class);
		return map;
	}







}
