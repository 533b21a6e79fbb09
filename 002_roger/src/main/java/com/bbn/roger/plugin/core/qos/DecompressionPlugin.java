package com.bbn.roger.plugin.core.qos;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginEstimator;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The Class Decompression Plugin. Transforms messages out of a compact format using a the Java
 * Compression Library's inflater.
 * 
 * It supports byte array payload types.
 * 
 * It is intended that this plug-in would be paired on Pub/Sub Clients with the Compression Plugin,
 * but it will intuitively inflate any message.
 * 
 */
@Plugin(description = "Inflates a payload compressed by the CompressionPlugin")
public class DecompressionPlugin implements BasePlugin, PluginEstimator {

  /** The Constant COMPRESSION_TYPE_USED_ATTR_NAME. Flag for whether a message has been inflated */
  private static final String COMPRESSION_TYPE_USED_ATTR_NAME =
      "CompressionPluginCompressedWithMode";

  /** The Constant The outputBufferSize. Needed when inflating. */
  private static final int outputBufferSize = 1024;

  /** The Constant CONFIGURATION_ATTRIBUTES. */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  /** The Constant MSG_INPUT_ATTRIBUTES. */
  private static final Set<AttributeDescription> MSG_INPUT_ATTRIBUTES = new HashSet<>();
  
  /** The Constant ANNOTATION ATTRIBUTES. */
  private static final Set<AttributeDescription> ANNOTATION_ATTRIBUTES = new HashSet<>();
  
  private static final PluginGoal[] GOALS = {
      PluginGoal.TRANSFORM_DATA_TYPE
  };
  
  /*
   * Static Init Block to set-up attribute meta-data once
   */
  static {
    MSG_INPUT_ATTRIBUTES.add(new AttributeDescription(
        "payloadSize",
        "Value is an int that is literally the length of the payload byte array. ", true,
        Integer.class, false));

    ANNOTATION_ATTRIBUTES.add(new AttributeDescription("CompressionPluginCompressedWithMode",
        "the actual compression type used on this message", true, Integer.class, false));

  }

  /**
   * Constructor.
   */
  public DecompressionPlugin() {}


  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#configure(java.util.Map, com.bbn.roger.plugin.PluginContext)
   */
  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // If the configuration is expanded this method should verify that the right kinds of values
    // were passed in and throw an InsufficientConfigurationException if the expected attributes or 
    // their values are wrong. 
  }

  /*
   * (non-javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#initialize()
   */
  @Override
  public void initialize() throws RogerInstantiationException {
    // Nothing to initialize.
  }

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#isApplicableTo(com.bbn.roger.message.Message)
   */
  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    if (message.containsMetadata(COMPRESSION_TYPE_USED_ATTR_NAME)) {
      int mode = (int) message.getMetadata(COMPRESSION_TYPE_USED_ATTR_NAME);
      return (!(mode == 0)); // if mode=0, it's not been compressed. And therefore can't be
                             // decompressed.
    }
    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#getConfigurationAttributes()
   */
  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#getRequiredMessageAttributes()
   */
  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return MSG_INPUT_ATTRIBUTES;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#getGeneratedMessageAttributes()
   */
  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return ANNOTATION_ATTRIBUTES;
  }
  
  

  @Override
  public PluginGoal[] getGoals() {
    return GOALS.clone();
  }


  @Override
  public Map<String, Object> estimate(Map<String, Object> initialData)
      throws MalformedMetadataException {
    Map<String, Object> metadata_est = new HashMap<String, Object>(initialData);
    boolean applicable = true;
    int initialSize =
        (int) initialData.get("payloadSize");
    int mode = 1; // compression mode
    
    // if the metadata contains the compression plugin type, get the compression mode
    if (metadata_est.containsKey(COMPRESSION_TYPE_USED_ATTR_NAME)) {
      mode =  (int) metadata_est.get(COMPRESSION_TYPE_USED_ATTR_NAME);
      applicable = !(mode == 0);
    }
    // if applicable (i.e., we need to decompress)
    if (applicable) {
      float compressionRatio =
          (CompressionPlugin.linear_reg_slope * mode) + CompressionPlugin.linear_reg_b;
      int estLength = (int) (initialSize / compressionRatio);
      metadata_est.put("payloadSize", estLength);
    }
    //inflating always returns the metadata size to mode 0 (completely decompressed)
    metadata_est.put(COMPRESSION_TYPE_USED_ATTR_NAME,
            0);
    return metadata_est;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#handleMessage(com.bbn.roger.message.Message)
   */
  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    // pull payload and payload size from the message
    byte[] payload = message.getPayload().getBytes();
    int actualSize = payload.length;
    // apply inflate decompression algorithm
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    Inflater inflater = new Inflater();
    inflater.setInput(payload, 0, actualSize);
    try {
      byte[] outputBuffer;
      int inflated;
      do {
        outputBuffer = new byte[outputBufferSize];
        inflated = inflater.inflate(outputBuffer, 0, outputBufferSize);
        outputStream.write(outputBuffer, 0, inflated);
      } while (inflated == outputBufferSize);
      if (!inflater.finished()) {
        throw new DataFormatException("Incomplete compressed payload");
      }
    } catch (DataFormatException e) {
      throw new TransformFailedException("Error inflating message", e);
    } finally {
      inflater.end();
    }
    byte[] outPayload = outputStream.toByteArray();
    // update payload and payload size, and revert the metadata compression mode to zero
    message.setPayload(new ByteArrayPayload(outputStream.toByteArray()));
    message.setMetadataValue("payloadSize",
        outPayload.length);
    message.setMetadataValue(COMPRESSION_TYPE_USED_ATTR_NAME, 0);
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {

    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();

    map.put(ByteArrayPayload.class, ByteArrayPayload.class);

    return map;
  }

}
