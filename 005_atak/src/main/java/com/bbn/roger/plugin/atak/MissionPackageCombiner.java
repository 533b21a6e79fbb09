/*
 * Zips the payloads of several messages into one ATAK mission package and returns it as a single
 * message prepared as a POST upload to TAK Server. initialize must run before combine, since
 * combine relies on the MetadataUtils instance and zip MIME type it loads. combine merges all
 * input metadata, writes each payload as a zip entry, then builds an XML manifest through
 * createManifest from the entry paths and the package id, name, LPI name, call sign and request id
 * gathered from the messages. callSign and requestId are instance fields shared between combine
 * and createManifest and reset at the start of every combine call. The result carries a SHA-256
 * hash of the zip and the package name in its request URI.
 */
package com.bbn.roger.plugin.atak;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.atak.manifest.MissionPackageManifest;
import com.bbn.roger.plugin.atak.manifest.Parameter;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;
import com.bbn.roger.plugin.pipeline.Combiner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@Plugin(
    author = "Jordan Blake",
	description = "A plugin that combines multiple files into an ATAK Mission Package. Currently, it takes in one message per file, adds a manifest and zips the file and the manifest into a 'mission package'."
)
public class MissionPackageCombiner implements Combiner {	
	private static final Logger LOGGER = LoggerFactory.getLogger(MissionPackageCombiner.class);
	
	private MetadataUtils metadataUtils;
	
	private String zipMimeType;

	/**
	 * Working call sign for the current combine call; configuredCallSign keeps the configured
	 * value so each call can start from it again.
	 */
	private String callSign = null;
	private String configuredCallSign = null;
	private static final boolean includeContentUidDefault = true;
	private boolean includeContentUid = true;

	
	/**
	 * Config attribute name for the call sign
	 */
	public static final String CALL_SIGN_ATTR_NAME = "call sign";
	
	/**
	 * Config attribute name for including the content id (uid) in the manifest
	 */
	public static final String INCLUDE_CONTENT_UID = "include content uid";
	
	/**
	 * Base for the package name; when set, combine appends a df timestamp and ignores the name
	 * derived from the content files.
	 */
	public static final String MP_NAME_ATTR = "mission package name base";
	
	/**
	 * Config attribute name for combiner type
	 */
	public static final String COMBINER_TYPE_ATTR_NAME = "combiner type";
	
	
	/**
	 * When true the package name ends in .zip; false by default.
	 */
	public static final String ADD_EXTENSION = "add extension";
	
	private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
	/**
	 * Per-instance pattern of month, day and hour-minute-second, used by uniqueStamp for generated
	 * content file names.
	 */
	private final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"MM-dd-HHmmss");
	
	/**
	 * Used unless the combiner type attribute is configured.
	 */
	private int combinerType = TYPE_KNOWN_CHILD_MSGS;
	private String mpNameBase = null;
	/**
	 * Timestamp pattern appended to mpNameBase when naming the package.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd'T'HHmmss");

	
	private boolean addExt = false;
	
	/**
	 * Metadata keys read from each input message; for each key the last message carrying it wins.
	 */
	public static final String LPI_ID_METADATA = "lpiuuid";
	public static final String LPI_NAME_METADATA = "lpiName";
	public static final String LPI_CREATOR_NAME_METADATA = "creatorName";
	public static final String LPI_REQUEST_ID_METADATA = "requestId";
	
	/**
	 * Set inside combine and cleared at the start of each call, so a package without requestId
	 * metadata has none.
	 */
	private UUID requestId;

	static {
		CONFIGURATION_ATTRIBUTES.add(
	                new AttributeDescription(
	                    CALL_SIGN_ATTR_NAME, 
	                    "Call sign, representing 'sending' ATAK device, to use in manifest configuration",
	                    false,
	                    String.class,
	                    false
	                )
	        );
	    
		CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                    COMBINER_TYPE_ATTR_NAME, 
                    "Combiner type, either 0 for a constant number of messages to combine, or 1 for "
                    + "combining messages that know their parent's id. Default is 1",
                    false,
                    Integer.class,
                    false
                )
        );
	    
	    CONFIGURATION_ATTRIBUTES.add(
	    		new AttributeDescription(
	    				MP_NAME_ATTR,
	    				"file name to use (date will be appended)",
	    				false,
	    				String.class,
	    				false
	    				)
	    		);
	    
	    CONFIGURATION_ATTRIBUTES.add(
	    		new AttributeDescription(
	    				INCLUDE_CONTENT_UID,
	    				"True to include the content id in the mission package manifest. Default is true",
	    				false,
	    				Boolean.class,
	    				false
	    				)
	    		);
	    
	    CONFIGURATION_ATTRIBUTES.add(
	    		new AttributeDescription(
	    				ADD_EXTENSION,
	    				"True if generated mission package should have extension .zip."
	    				+ " Since TAK Server adds the .zip extension, this is set to false by default.",
	    				false,
	    				Boolean.class,
	    				false
	    				)
	    		);
	    
	    
    }
	
	public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException {
		// Every attribute is optional and only present keys replace the defaults; a value of the
		// wrong type fails the cast with ClassCastException.
		if(configurationOptions.containsKey(CALL_SIGN_ATTR_NAME)) {
			LOGGER.info("Setting callsign to: '{}'", configurationOptions.get(CALL_SIGN_ATTR_NAME));
	    	this.callSign = (String) configurationOptions.get(CALL_SIGN_ATTR_NAME);
	    	// Kept apart so a creatorName override inside combine does not outlive that call.
	    	this.configuredCallSign = this.callSign;
		}
		
		if(configurationOptions.containsKey(COMBINER_TYPE_ATTR_NAME)) {
	    	this.combinerType = (Integer) configurationOptions.get(COMBINER_TYPE_ATTR_NAME);
		}
		
		if(configurationOptions.containsKey(INCLUDE_CONTENT_UID)) {
			this.includeContentUid = (Boolean) configurationOptions.get(INCLUDE_CONTENT_UID);
		}
		
		if(configurationOptions.containsKey(MP_NAME_ATTR)) {
	    	this.mpNameBase = (String) configurationOptions.get(MP_NAME_ATTR);
		}
		
		if(configurationOptions.containsKey(ADD_EXTENSION)) {
			this.addExt = (Boolean) configurationOptions.get(ADD_EXTENSION);
		}
	}

	@Override
	public void initialize() throws RogerInstantiationException {
		try {
			this.metadataUtils = MetadataUtils.getInstance();
			// Both values are needed by combine; an IOException here becomes a
			// RogerInstantiationException.
			this.zipMimeType = metadataUtils.getMimeType(".zip");
		} catch (IOException e) {
			throw new RogerInstantiationException(e);
		}
	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return CONFIGURATION_ATTRIBUTES;
	}

	/**
	 * @precondition the set of messages must have all their metadata in common and each have a payload to include
	 */
	public Message combine(Message... messages) throws AbstractPluginException {
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace("combining {} messages", messages.length);
		}
		
		// Restores the configured call sign and clears the request id, so values taken from an
		// earlier call's metadata do not leak into this package.
		callSign = configuredCallSign;
		requestId = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The package is built entirely in memory and becomes the new payload.
		ZipOutputStream zipOutput = new ZipOutputStream(baos);

        List<String> contents = new ArrayList<>();
        String contentFileName = "unknown name";
        String zipFileNameGuess = "unknown";
		
        // Metadata of all messages merged in order, so for a key present in several messages the
        // last value wins.
        Map<String, Object> combinedMessageMetadata = new HashMap<>();
        
        //Default lpi name to null (won't be included in manifest if no lpi name is given)
        String lpiName = null;
        String id = null;
        
		try {
			
			for(Message message : messages) {
				//set the contentFileName to unknown by default for this message
				//to avoid setting to a previous message content name.
				contentFileName = "unknown name";
				combinedMessageMetadata.putAll(message.getMetadataReadOnly());
		        // Name order: fileName metadata, else a name built from the MIME type's extension
		        // with an optional call sign prefix and unique stamp, else unknown name; with call
		        // sign Alpha and extension .jpg this gives Alpha, the stamp, then .jpg.
		        if (message.containsMetadata("fileName")) {
		            contentFileName = (String) message.getMetadata("fileName");
		        } else if (message.containsMetadata("MIME_Type")) {
		            final String mimeType = (String) message.getMetadata("MIME_Type");
		            final String ext = metadataUtils.getFileExtension(mimeType);
		            if(callSign != null) {
		            	contentFileName = callSign + uniqueStamp(callSign, ext, contents) + ext;
		            } else {
		            contentFileName = uniqueStamp("", ext, contents) + ext;
		            }
		        }
		        if(! contentFileName.endsWith(".cot")) {
		        	zipFileNameGuess = contentFileName;
		        }
		        
		        String contentFileNameWithDir;
				// A name with a relative directory is used as given; any other name, including one
				// with a leading slash, is nested under a directory named by removeFileExtension
				// of the name.
				if(contentFileName.contains("/") && !contentFileName.startsWith("/")) {
					contentFileNameWithDir = contentFileName;
				} else {
			        contentFileNameWithDir = metadataUtils.removeFileExtension(contentFileName) + '/' + contentFileName;
				}
				
		        if(message.containsMetadata(LPI_ID_METADATA)) {
					id = (String) message.getMetadata(LPI_ID_METADATA);
				}
		        
		        if(message.containsMetadata(LPI_NAME_METADATA)) {
		        	lpiName = (String) message.getMetadata(LPI_NAME_METADATA);
		        }
		       
		        // Overwrites the configured call sign on this instance for the rest of this
		        // combine call, so it also applies to later file names and the manifest.
		        if(message.containsMetadata(LPI_CREATOR_NAME_METADATA)) {
		        	// A call sign set here also prefixes later generated file names, since the
		        	// naming branch above reads the same field.
		        	callSign = (String) message.getMetadata(LPI_CREATOR_NAME_METADATA);
		        }
		        
		        if(message.containsMetadata(LPI_REQUEST_ID_METADATA)) {
		        	// The value must already be a UUID object; any other type fails the cast.
		        	requestId = (UUID) message.getMetadata(LPI_REQUEST_ID_METADATA);
		        }
		       
		        // Entry paths are collected for the manifest and for the uniqueness check in
		        // uniqueStamp.
		        contents.add(contentFileNameWithDir);
		        
		        ZipEntry entry = new ZipEntry(contentFileNameWithDir);
				// A repeated entry path makes ZipOutputStream throw a ZipException, which the
				// catch below turns into a TransformFailedException.
				zipOutput.putNextEntry(entry);
				// Each message must carry a payload, as the precondition states.
				zipOutput.write(message.getPayload().getBytes());
				zipOutput.closeEntry();			
			}
			// The package name comes from the last message's content file name, replacing whatever
			// the loop assigned.
			if(addExt) {
				zipFileNameGuess = metadataUtils.removeFileExtension(contentFileName) + ".zip";
			} else {
				zipFileNameGuess =  metadataUtils.removeFileExtension(contentFileName);
			}
			
			
			
			 // Without an lpiuuid a random id is used; a supplied id must parse as a UUID, because
			 // createManifest passes it to UUID.fromString.
			 if(id == null) {
	          id = UUID.randomUUID().toString();

			 }
			 
			 if(addExt) {
				//constructs the file name from either a default scheme or as specified from config attr
				 zipFileNameGuess = mpNameBase != null ?
					mpNameBase + df.format(System.currentTimeMillis()) + ".zip" : zipFileNameGuess;
			 } else {
				// With base pkg- the name becomes pkg- followed by the df timestamp, plus .zip
				// when addExt is true.
				zipFileNameGuess = mpNameBase != null ?
				     mpNameBase + df.format(System.currentTimeMillis()): zipFileNameGuess;
			 }
	       
			String manifest =  createManifest(id, zipFileNameGuess, lpiName, contents);				
			
			// The manifest is always the last entry, at a fixed path.
			ZipEntry entry = new ZipEntry("MANIFEST/manifest.xml");
			zipOutput.putNextEntry(entry);
			zipOutput.write(manifest.getBytes("UTF8"));
			zipOutput.closeEntry();	
			// finish writes the zip central directory; it must complete before the bytes are read
			// from baos further down.
			zipOutput.finish();
			zipOutput.flush();
			zipOutput.close();

		} catch (IOException e) {
			throw new TransformFailedException("IO Exception while creating Mission Package", e);
		} finally {
			try {
				// Closing again after a successful close in the try block has no further effect on
				// ZipOutputStream.
				zipOutput.close();
			} catch (IOException e) {
				LOGGER.debug("Failed to close zip stream", e);
			}
		}
		
		
		Message combinedMessage = new Message(combinedMessageMetadata);
		final byte[] newPayload = baos.toByteArray();
		combinedMessage.setPayload(new ByteArrayPayload(newPayload));
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Message zip size: {}", combinedMessage.getPayload().getBytes().length);
		}
		
        // Update needed metadata.
		combinedMessage.setMetadataValue("payloadSize", newPayload.length);
		combinedMessage.setMetadataValue("MIME_Type", zipMimeType.toString());
		

		combinedMessage.setMetadataValue("fileName", zipFileNameGuess);
        
		//remove metadata from pipeline middleware
		combinedMessage.removeMetadata("childMessageIndex");
		combinedMessage.removeMetadata("numChildrenCreated");
		combinedMessage.removeMetadata("parentMessageID");

		
		try {
			// SHA-256 is one of the digests every Java platform must provide, so this catch is not
			// expected to run.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			   md.update(baos.toByteArray());
			   byte[] hash = md.digest();
			   // The hash is lowercase hex of the zip bytes, and the filename is URL-encoded, so a
			   // name like my pkg is sent as my+pkg.
			   combinedMessage.setMetadataValue(HttpRequestMetadata.HTTP_REQUEST_URI.toString(), 
					   "/Marti/sync/missionupload?hash=" + Hex.encodeHexString(hash).toLowerCase() + "&filename=" + URLEncoder.encode(zipFileNameGuess, StandardCharsets.UTF_8));
		
		} catch (NoSuchAlgorithmException e) {
			throw new TransformFailedException("Could not construct URI", e);
		}
		 combinedMessage.setMetadataValue(HttpRequestMetadata.HTTP_METHOD.toString(), "POST");
		
		// Make sure that the http headers are set.
        if (combinedMessage.getMetadata("http_headers") == null) {
            combinedMessage.setMetadataValue("http_headers", 
                new String[] {
                    HttpRequestMetadata.HTTP_METHOD.toString(),
                    HttpRequestMetadata.HTTP_REQUEST_URI.toString()
                }
            );
        }
		
		return combinedMessage;
	}

	@Override
	public int getCombinerType() {
		 return combinerType;
	}

	@Override
	public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
		// Accepts any payload type and maps it to the general Payload type.
		Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
		map.put(Payload.class, Payload.class);
		return map;
	}
	
	/**
	 * Appends -1, -2 and so on to the timestamp until the name is not yet used, e.g. a second
	 * Alpha file in the same second gets the stamp plus -1; both the nested path form built in
	 * combine and the bare name are checked.
	 */
	private String uniqueStamp(String prefix, String ext, List<String> contents) throws IOException {
		String stamp = DATE_FORMAT.format(new Date());
		String candidate = stamp;
		int i = 1;
		while (contents.contains(metadataUtils.removeFileExtension(prefix + candidate + ext) + '/' + prefix + candidate + ext)
				|| contents.contains(prefix + candidate + ext)) {
			candidate = stamp + "-" + i++;
		}
		return candidate;
	}

	/**
	 * Builds a version 2 manifest with the package id, name, optional LPI name, call sign and
	 * request id, one content item per entry path (tagged with the package id as uid when
	 * includeContentUid is set) and fixed on-receive parameters; if marshalling throws, the error
	 * is logged and null is returned.
	 */
	private String createManifest(String id, String name, String lpiName, List<String> contents) {
    	
        final MissionPackageManifest manifest = new MissionPackageManifest();

        manifest.setVersion(2);

        manifest.addId(UUID.fromString(id));

        manifest.addParameter("name", name);
        if(lpiName != null) {
        	manifest.addParameter("lpiName", lpiName);
        }
        // Reads the call sign left by combine, which may be the creatorName from the input
        // messages rather than the configured one.
        if(callSign != null) {
        	 manifest.addCallsign(callSign);
        }
        if(requestId != null) {
        	 manifest.addParameter("requestId", requestId.toString());
        }
        
        for (String content : contents) {
            // We don't know anything about the ignore attribute or the zip
            // entry name, so don't set them.
        	if(this.includeContentUid) {
        		Parameter parameter = new Parameter();
            	parameter.setName("uid");
            	parameter.setValue(id);
        		manifest.addContent(content, false, parameter);
        	} else {
        		manifest.addContent(content, false);
        	}
        }
        
        manifest.addParameter("onReceiveImport", true);
        manifest.addParameter("onReceiveAction", "NEW_OSPPRE_MISSION_PACKAGE_INTENT");

        try {
            final Document document = AtakUtils.marshallManifest(manifest);
            final String docString = AtakUtils.documentToString(document);

            LOGGER.debug("Document: {}", docString);
            return docString;
        } catch (Exception e) {
            LOGGER.error("Unable to marshall manifest", e);
        }
        return null;
    }
}
