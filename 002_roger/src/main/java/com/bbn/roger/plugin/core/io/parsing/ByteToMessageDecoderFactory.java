/*
 * Turns a plugin's framing configuration into Netty ByteToMessageDecoder instances that split an
 * incoming byte stream into frames. The constructor reads 'parse_mode' and calls the matching
 * validate method, which checks that mode's required keys and stores its values in fields.
 * newInstance later reads only those fields and picks the decoder type by comparing parseModeName
 * against the same ParseModeType names, so the constructor must succeed first. Configuration
 * problems surface as InsufficientConfigurationException at construction, while a DFDL or custom
 * decoder that can't be built is logged and returned as null.
 */
package com.bbn.roger.plugin.core.io.parsing;

import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.UtilityPluginManager;
import com.bbn.roger.plugin.core.dfdl.DFDLPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.io.attribute.ByteToMessageDecoderAttributes.RequiredArgsDFDL;
import com.bbn.roger.plugin.io.attribute.ByteToMessageDecoderAttributes.RequiredArgsDelimiter;
import com.bbn.roger.plugin.io.attribute.ByteToMessageDecoderAttributes.RequiredArgsFixed;
import com.bbn.roger.plugin.io.attribute.ByteToMessageDecoderAttributes.RequiredArgsLengthField;
import com.bbn.roger.plugin.io.attribute.ByteToMessageDecoderAttributes.RequiredArgsLine;
import com.bbn.roger.plugin.io.attribute.ByteToMessageDecoderAttributes.RequiredArgsMultiDelimiter;
import com.bbn.roger.plugin.io.parsing.ParseModeType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.FixedLengthFrameDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LineBasedFrameDecoder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteToMessageDecoderFactory {

	private final static Logger LOGGER = LoggerFactory.getLogger(ByteToMessageDecoderFactory.class);
	
	/**
	 * The raw 'parse_mode' string. It is checked once in the constructor and compared again on
	 * every newInstance call to choose the decoder.
	 */
	private String parseModeName;
	/**
	 * The frame size limit for the delimiter, multi-delimiter, line and length-field modes. The
	 * fixed-length, DFDL and custom modes never read it.
	 */
	private int maxFrameLength;
	
	// for multi-delimiter decoder
	private List<ByteBuf> delimiters = new ArrayList<>();
	
	// for delimiter decoder
	private ByteBuf delimiter;
	/**
	 * Used by the delimiter, multi-delimiter and line modes. When true, the delimiter bytes are
	 * left out of each decoded frame.
	 */
	private boolean stripDelimiter;
	/**
	 * 'binary' means the configured text is hex and is decoded to bytes, while 'string' means its
	 * UTF-8 bytes are used as given. Any other value is rejected during validation.
	 */
	private String delimiterType;
	
	/**
	 * Set only in DFDL mode, and only when the named utility plugin exists and its class is a
	 * DFDLPlugin. Otherwise it stays null.
	 */
	private DFDLPlugin dfdlPlugin;
	
	// for length-field decoder
	private int lengthFieldOffset;
	/**
	 * Together with the offset, these locate the frame length in the header. For example, offset
	 * 0, length 2, adjustment 0 and strip 2 turn the header bytes 00 05 followed by five bytes
	 * into a five-byte frame with the header removed.
	 */
	private int lengthFieldLength;
	private int lengthAdjustment;
	private int initialBytesToStrip;
	
	// for custom decoder
	private String customDecoderClassName;
	/**
	 * Holds the whole config map rather than only custom keys. The custom decoder class receives
	 * it as its single constructor argument.
	 */
	private Map<String, Object> customArgs;
	
	// for fixed-length decoder
	private int fixedLength;
	
	/**
	 * Selects a mode by exact, case-sensitive match of 'parse_mode' against the ParseModeType
	 * names. A missing, empty or unrecognized value throws, and so does any failing validate
	 * method, so no half-configured factory is ever returned.
	 */
	public ByteToMessageDecoderFactory(Map<String, Object> config, PluginContext pluginContext) 
			throws InsufficientConfigurationException
	{
		// Stored in every mode, though only the custom mode passes it on.
		this.customArgs = config;
		
		parseModeName = (String) config.get("parse_mode");
		LOGGER.debug("Frame decoder: " + parseModeName);

		if(parseModeName == null || parseModeName.equals("")) {
			throw new InsufficientConfigurationException("Field value is null or empty", "parse_mode");
		}
		else if(parseModeName.equals(ParseModeType.DELIMITER.toString())) {
			validateDelimiterConfig(config);
		}
		else if(parseModeName.equals(ParseModeType.DELIMITERS.toString())) {
			validateMultiDelimiterConfig(config);
		}
		else if(parseModeName.equals(ParseModeType.LENGTH_FIELD.toString())) {
			validateLengthFieldConfig(config);
		}
		else if(parseModeName.equals(ParseModeType.FIXED_LENGTH.toString())) {
			validateFixedLengthConfig(config);
		}
		else if(parseModeName.equals(ParseModeType.LINE.toString())) {
			validateLineConfig(config);
		}
		else if(parseModeName.equals(ParseModeType.DFDL.toString())) {
		    validateDFDLDecoderConfig(config, pluginContext);
        }
		else if(parseModeName.equals(ParseModeType.CUSTOM.toString())) {
			validateCustomDecoderConfig(config);
		}
		else {
			// Unlike the empty case above, no attribute name is attached to this exception.
			throw new InsufficientConfigurationException("Unrecognized value for 'parse_mode'", 
					new String[0]);
		}
	}
	
	/**
	 * Builds a new decoder on each call. This matters because Netty's frame decoders buffer
	 * partial input per connection and can't be shared between pipelines. DFDL and custom failures
	 * return null, so callers must check the result. The final RuntimeException can't be reached
	 * after a successful constructor, because both chains test the same seven names.
	 */
	public ByteToMessageDecoder newInstance() {
		
		if (parseModeName.equals(ParseModeType.DELIMITER.toString())) {
			LOGGER.debug("Instantiating delimiter frame decoder");
			return new DelimiterBasedFrameDecoder(
					maxFrameLength,			// max length of a frame before throwing exception
					stripDelimiter,			// whether to strip the delimiter from the decoded output
					true,					// whether to fail immediately after hitting max length, or after reading delimiter
					delimiter);
		}
		else if (parseModeName.equals(ParseModeType.DELIMITERS.toString())) {
			LOGGER.debug("Instantiating multi-delimiter frame decoder");
			// Passes every configured delimiter. Netty splits at whichever delimiter gives the
			// shortest frame.
			return new DelimiterBasedFrameDecoder(
					maxFrameLength,
					stripDelimiter,
					true,
					delimiters.toArray(new ByteBuf[delimiters.size()]));
		}
		else if (parseModeName.equals(ParseModeType.LENGTH_FIELD.toString())) {
			LOGGER.debug("Instantiating length-field frame decoder");
			// The trailing true makes the decoder fail as soon as a frame is known to exceed
			// maxFrameLength, rather than after reading it in full.
			return new LengthFieldBasedFrameDecoder(
					maxFrameLength,
					lengthFieldOffset,
					lengthFieldLength,
					lengthAdjustment,
					initialBytesToStrip,
					true);
		}
		else if (parseModeName.equals(ParseModeType.FIXED_LENGTH.toString())) {
			LOGGER.debug("Instantiating fixed-length frame decoder");
			// No maximum is needed because every frame is exactly fixedLength bytes. With a length
			// of 10, 25 received bytes give two frames, and the last 5 bytes wait for more input.
			return new FixedLengthFrameDecoder(fixedLength);
		}
		else if (parseModeName.equals(ParseModeType.LINE.toString())) {
			LOGGER.debug("Instantiating line based frame decoder");
			// Splits on "\n" or "\r\n", and stripDelimiter decides whether the line ending stays
			// in the frame.
			return new LineBasedFrameDecoder(
					maxFrameLength,
					stripDelimiter,
					true);
		}
		else if (parseModeName.equals(ParseModeType.DFDL.toString())) {
		    try {
                // DFDLDecoder gives the stored dfdlPlugin its own input stream on construction. An
                // IOException at that point yields null instead of a decoder.
                return new DFDLDecoder(dfdlPlugin);
            } catch (IOException e) {
                LOGGER.error("Unable to create DFDL decoder", e);
                return null;
            }
        }
		else if (parseModeName.equals(ParseModeType.CUSTOM.toString())) {
			LOGGER.debug("Instantiating custom frame decoder");
			Class<?> customDecoderClass;
			try {
				// The class is loaded by its configured name and must have a public constructor
				// that takes a single Map. That constructor receives the full config.
				customDecoderClass = Class.forName(customDecoderClassName);
			} catch (ClassNotFoundException e) {
				LOGGER.error("Unable to find class for custom decoder: " + customDecoderClassName, e);
				return null;
			}
			try {
				return (ByteToMessageDecoder) customDecoderClass.getConstructor(Map.class).newInstance(customArgs);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException 
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				LOGGER.error("Unable to instantiate custom decoder class: " + customDecoderClassName, e);
				return null;
			}
		}
		else {
			throw new RuntimeException("Unable to instantiate decoder: unrecognized value for 'parse_mode'");
		}
	
	}		
	
	/**
	 * Every RequiredArgsLine key must be present before any value is read, so a missing key gets
	 * its own message. A present value that is null or of the wrong type fails the unboxing cast
	 * and is reported as a read/cast error.
	 */
	private void validateLineConfig(Map<String, Object> config) throws InsufficientConfigurationException {
		for(RequiredArgsLine requiredArg : RequiredArgsLine.values()) {
			if(!config.containsKey(requiredArg.toString())) {
				throw new InsufficientConfigurationException("Missing argument", requiredArg.toString());
			}
		}
		
		try {
			this.maxFrameLength = (int) config.get(RequiredArgsLine.MAX_FRAME_LENGTH.toString());
			this.stripDelimiter = (boolean) config.get(RequiredArgsLine.STRIP_DELIMITER.toString());
		} catch (Exception e) {
			throw new InsufficientConfigurationException("Unable to read/cast values", e);
		}
		
	}
	
	/**
	 * Each list entry is checked and converted on its own, so one blank or undecodable entry
	 * rejects the whole configuration. Converted delimiters are appended in configuration order.
	 */
	private void validateMultiDelimiterConfig(Map<String, Object> config) throws InsufficientConfigurationException {
		
		for(RequiredArgsMultiDelimiter requiredArg : RequiredArgsMultiDelimiter.values()) {
			if(!config.containsKey(requiredArg.toString())) {
				throw new InsufficientConfigurationException("Missing argument", requiredArg.toString());
			}
		}

		try {
			this.stripDelimiter = (boolean) config.get(RequiredArgsDelimiter.STRIP_DELIMITER.toString());
			this.maxFrameLength = (int) config.get(RequiredArgsDelimiter.MAX_FRAME_LENGTH.toString());
			this.delimiterType = (String) config.get(RequiredArgsDelimiter.DELIMITER_TYPE.toString());
		} catch (Exception e) {
			throw new InsufficientConfigurationException("Unable to read/cast values", e);
		}

		List<String> delims = (List<String>) config.get(RequiredArgsMultiDelimiter.DELIMITERS.toString());
		for(String delim : delims) {
			byte[] delimAsByteArray;
			if(delim == null || delim.equals("")) {
				String errorMsg = "Delimiter is null or blank";
				LOGGER.error(errorMsg);
				throw new InsufficientConfigurationException(errorMsg, RequiredArgsDelimiter.DELIMITER.toString());
			}
			try {
				switch(delimiterType) {
				case "binary":
					// Hex text such as "0d0a" becomes the two bytes 0x0D and 0x0A. Odd-length or
					// non-hex text throws and is handled by the catch below.
					delimAsByteArray = Hex.decodeHex(delim.toCharArray());
					break;
				case "string":
					delimAsByteArray = delim.getBytes("UTF-8");
					break;
				default:
					String errorMsg = "Delimiter must be either 'binary' or 'string'";
					// This is thrown inside the try, so the catch below replaces it with the
					// generic message that names the delimiter attribute.
					throw new InsufficientConfigurationException(errorMsg, RequiredArgsDelimiter.DELIMITER_TYPE.toString());
				}
			} catch (Exception e) {
				// Catch both DecoderException and UnsupportedEncodingException
				String errorMsg = "Unable to read/cast configuration values";
				LOGGER.error(errorMsg + "\n" + e);
				throw new InsufficientConfigurationException(errorMsg, RequiredArgsDelimiter.DELIMITER.toString());
			}
			
			// wrappedBuffer wraps the byte array without copying it.
			this.delimiters.add(Unpooled.wrappedBuffer(delimAsByteArray));
		}
		
	}
	
	/**
	 * Presence of every RequiredArgsDelimiter key is checked first. Then the delimiter text, strip
	 * flag, maximum length and type are read, and the text is converted to bytes according to its
	 * type. Any failure inside the try, including the blank check, is rethrown as a single
	 * configuration error against the delimiter attribute.
	 */
	private void validateDelimiterConfig(Map<String, Object> config) throws InsufficientConfigurationException {
		
		for(RequiredArgsDelimiter requiredArg : RequiredArgsDelimiter.values()) {
			if(!config.containsKey(requiredArg.toString())) {
				throw new InsufficientConfigurationException("Missing argument", requiredArg.toString());
			}
		}

		byte[] delimAsByteArray;
		try {
			String delimRepresentation = (String) config.get(RequiredArgsDelimiter.DELIMITER.toString()); 

			if(delimRepresentation == null || delimRepresentation.equals("")) {
				String errorMsg = "Delimiter is null or blank";
				LOGGER.error(errorMsg);
				throw new InsufficientConfigurationException(errorMsg, RequiredArgsDelimiter.DELIMITER.toString());
			}

			this.stripDelimiter = (boolean) config.get(RequiredArgsDelimiter.STRIP_DELIMITER.toString());
			this.maxFrameLength = (int) config.get(RequiredArgsDelimiter.MAX_FRAME_LENGTH.toString());
			this.delimiterType = (String) config.get(RequiredArgsDelimiter.DELIMITER_TYPE.toString());

			switch(delimiterType) {
			case "binary":
				delimAsByteArray = Hex.decodeHex(delimRepresentation.toCharArray());
				break;
			case "string":
				delimAsByteArray = delimRepresentation.getBytes("UTF-8");
				break;
			default:
				String errorMsg = "Delimiter must be either 'binary' or 'string'";
				throw new InsufficientConfigurationException(errorMsg, RequiredArgsDelimiter.DELIMITER_TYPE.toString());
			}
		} catch (Exception e) {
            // Catch both DecoderException and UnsupportedEncodingException
            String errorMsg = "Unable to read/cast configuration values";
            LOGGER.error(errorMsg + "\n" + e);
            throw new InsufficientConfigurationException(errorMsg, RequiredArgsDelimiter.DELIMITER.toString());
        }

		// Assigned only after conversion succeeds, so delimiter is never set from a partial read.
		this.delimiter = Unpooled.wrappedBuffer(delimAsByteArray);
		
	}
	
	/**
	 * All five values must be present and be Integers. Their ranges are not checked here;
	 * LengthFieldBasedFrameDecoder validates them when newInstance constructs it.
	 */
	private void validateLengthFieldConfig(Map<String, Object> config) throws InsufficientConfigurationException {
		for(RequiredArgsLengthField requiredArg : RequiredArgsLengthField.values()) {
			if(!config.containsKey(requiredArg.toString())) {
				throw new InsufficientConfigurationException("Missing argument", requiredArg.toString());
			}
		}

		try {
			this.maxFrameLength 	= (int) config.get(RequiredArgsLengthField.MAX_FRAME_LENGTH.toString());
			this.lengthFieldOffset	= (int) config.get(RequiredArgsLengthField.LEN_FIELD_OFFSET.toString());
			this.lengthFieldLength	= (int) config.get(RequiredArgsLengthField.LEN_FIELD_LENGTH.toString());
			this.lengthAdjustment	= (int) config.get(RequiredArgsLengthField.LEN_ADJUSTMENT.toString());
			this.initialBytesToStrip= (int) config.get(RequiredArgsLengthField.STRIP_BYTES.toString());
		} catch (Exception e) {
			throw new InsufficientConfigurationException("Unable to read/cast configuration values", RequiredArgsDelimiter.DELIMITER.toString());
		}

	}
	
	private void validateFixedLengthConfig(Map<String, Object> config) throws InsufficientConfigurationException {
		for(RequiredArgsFixed requiredArg : RequiredArgsFixed.values()) {
			if(!config.containsKey(requiredArg.toString())) {
				throw new InsufficientConfigurationException("Missing argument: " + requiredArg.toString(), requiredArg.toString());
			}
		}
		
		int len;
		try {
			len = (int) config.get(RequiredArgsFixed.FIXED_LENGTH.toString());
		} catch (Exception e) {
			throw new InsufficientConfigurationException("Unable to read/cast configuration values", RequiredArgsFixed.FIXED_LENGTH.toString());
		}
		// Zero is rejected as well as negatives, so 1 is the smallest accepted length.
		if(len <= 0) {
			throw new InsufficientConfigurationException("Length is less than 0", RequiredArgsFixed.FIXED_LENGTH.toString());
		}
		
		this.fixedLength = len;
	}

    /**
     * Looks up the named plugin in the context's utility plugin manager and keeps it only if its
     * class is a DFDLPlugin. A missing or wrong-type plugin is only logged as a warning, so
     * construction still succeeds with dfdlPlugin left null.
     */
    private void validateDFDLDecoderConfig(Map<String, Object> config, PluginContext pluginContext) throws InsufficientConfigurationException {
        for (RequiredArgsDFDL requiredArg : RequiredArgsDFDL.values()) {
            if (!config.containsKey(requiredArg.toString())) {
                throw new InsufficientConfigurationException("Missing argument", requiredArg.toString());
            }
        }

        String dfdlPluginName;
        try {
            dfdlPluginName = (String) config.get(RequiredArgsDFDL.DFDL_PLUGIN_NAME.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new InsufficientConfigurationException("Unable to read/cast configuration values", RequiredArgsDFDL.DFDL_PLUGIN_NAME.toString());
        }

        UtilityPluginManager utilityPluginManager = pluginContext.getUtilityPluginManager();

        LOGGER.debug("Examining dfdl plugin with name {}", dfdlPluginName);
        Plugin plugin = utilityPluginManager.getPluginByName(dfdlPluginName);
        if (plugin == null) {
            LOGGER.warn("Could not find a plugin by name'{}'", dfdlPluginName);
        } else {
            if (DFDLPlugin.class.isAssignableFrom(plugin.getClass())) {
                this.dfdlPlugin = (DFDLPlugin) plugin;
            } else {
                LOGGER.warn("Plugin {} was not a recognized DFDL plugin class, so it won't be used.", dfdlPluginName);
            }
        }
    }
	
	/**
	 * Only the class name is checked here, and it is read from a literal key rather than a
	 * RequiredArgs enum. A non-String value fails the cast with a ClassCastException rather than a
	 * configuration exception.
	 */
	private void validateCustomDecoderConfig(Map<String, Object> config) 
			throws InsufficientConfigurationException {
		
		this.customDecoderClassName = (String) config.get("customDecoderClassName");
		
		if(this.customDecoderClassName == null) {
			throw new InsufficientConfigurationException("No custom decoder class name was specified", "customDecoderClassName");
		}
		
		// leave the rest of the validation to the decoder itself
		
	}

	
}
