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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class CompressionPlugin. Transforms messages into a compact format using a Java Library's compression algorithms.
 * 
 * It supports byte array payload types.
 * 
 * On the Pub/Sub Client side, the compression mode is configurable, [0, 9]. The default is 1. A compression mode of 0 
 * indicates no compression. If zero, this plug-in is not applicable to the obfuscation of the outgoing message.
 * 
 * Compression mode is stored in a message attribute called CompressionPluginDesiredCompressionMode.
 * 
 * On the Subscriber side, the Decompression Plug-in decompresses the bytes.
 * 
 */
@Plugin(description = "Compresses the payload with Deflate at a configured mode [0, 9]")
public class CompressionPlugin implements BasePlugin, PluginEstimator {

  /** The Constant COMPRESSION_MODE_ATTR_NAME. Used to set the desired compression mode. */
  public static final String COMPRESSION_MODE_ATTR_NAME = "CompressionPluginDesiredCompressionMode";
  
  /** The Constant COMPRESSION_TYPE_USED_ATTR_NAME. Used in the metadata of the outputted message. */
  private static final String COMPRESSION_TYPE_USED_ATTR_NAME = "CompressionPluginCompressedWithMode";

  /** The Constant CONFIGURATION_ATTRIBUTES. */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  /** The Constant MSG_INPUT_ATTRIBUTES. */
  private static final Set<AttributeDescription> MSG_INPUT_ATTRIBUTES = new HashSet<>();
  
  /** The Constant ANNOTATION ATTRIBUTES. */
  private static final Set<AttributeDescription> ANNOTATION_ATTRIBUTES = new HashSet<>();
  
  private static final PluginGoal[] GOALS = {
      PluginGoal.SHRINK_MESSAGE_SIZE
  };

  /** The Constant LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(CompressionPlugin.class);

  protected static final float compress_est_mode9 = 0.122475006f;
  protected static final float compress_est_mode1 = .16032274f;
  protected static final float linear_reg_slope = -0.0047309664f;
  protected static final float linear_reg_b = 0.16505371f;
  
  /**
   * Fields.
   */
  private int compressionMode;

  /*
   * Static Init Block to set-up attribute meta-data once
   */
  static {
    CONFIGURATION_ATTRIBUTES
        .add(new AttributeDescription("CompressionPluginDesiredCompressionMode",
            "int for compression mode [0, 9]. Default is best speed (1)", false, Integer.class, false));

    MSG_INPUT_ATTRIBUTES
        .add(new AttributeDescription(
            "payloadSize",
            "Value is an int that is literally the length of the payload byte array. ",
            true, Integer.class, false));

    ANNOTATION_ATTRIBUTES.add(new AttributeDescription("CompressionPluginCompressedWithMode",
        "the actual compression type used on this message", true, Integer.class, false));
  }

  /**
   * Constructor.
   */
  public CompressionPlugin() {}

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#configure(java.util.Map, com.bbn.roger.plugin.PluginContext)
   */
  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    if (configurationOptions.containsKey("CompressionPluginDesiredCompressionMode")) {
      int cMode;
      try {
        cMode = (int) configurationOptions.get("CompressionPluginDesiredCompressionMode");
      } catch (ClassCastException ex) {
        throw (InsufficientConfigurationException) new InsufficientConfigurationException(
            "Class Cast Exception", new String[] {"CompressionPluginDesiredCompressionMode"})
                .initCause(ex);
      }
      if ((cMode > 9) || (cMode < 0)) {
        throw new InsufficientConfigurationException("Compression mode must be in [0, 9]",
            new String[] {"CompressionPluginDesiredCompressionMode"});
      } else {
        this.compressionMode = cMode;
      }
    } else {
      this.compressionMode = 1;
    }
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
    if (message.containsMetadata("CompressionPluginDesiredCompressionMode")) {
      int mode = (int)message.getMetadata("CompressionPluginDesiredCompressionMode");
      return (!(mode == 0)); //if mode=0, it's the same as not compressing, and we can return false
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
  public Map<String, Object> estimate(Map<String, Object> initialData) throws MalformedMetadataException {
    Map<String, Object> metadata_est = new HashMap<String, Object>(initialData);
    int initialSize = (int) initialData.get(
            "payloadSize");
    float ratio;
    metadata_est.put(COMPRESSION_TYPE_USED_ATTR_NAME,
            compressionMode);
    switch (compressionMode) {
      case 1:
        ratio = compress_est_mode1;
        break;
      case 9:
        ratio = compress_est_mode9;
        break;
      default: //simple linear regression b/t 1 and 9
        ratio = (linear_reg_slope * compressionMode) + linear_reg_b;
    }
    int estLength = (int) (initialSize * ratio);
    metadata_est.put(
            "payloadSize",
            estLength);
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
    byte[] payload =  message.getPayload().getBytes();
    int actualSize = payload.length;
    byte[] output = new byte[actualSize];
    // apply deflate compression algorithm
    Deflater compresser = new Deflater(this.compressionMode);
    compresser.setInput(payload);
    compresser.finish();
    int compressedDataLength = compresser.deflate(output);
    while (!compresser.finished()) {
      // compressed data can be larger than the input; grow the buffer and keep deflating
      output = Arrays.copyOf(output, output.length * 2 + 64);
      compressedDataLength += compresser.deflate(output, compressedDataLength,
          output.length - compressedDataLength);
    }
    compresser.end();
    // update payload and payload size of the message
    LOGGER.info("Compressed message with mode {} from {} to {} bytes.", this.compressionMode,
        actualSize, compressedDataLength);
    message.setPayload(new ByteArrayPayload(Arrays.copyOf( output, compressedDataLength ) ));
    message.setMetadataValue("payloadSize",
        compressedDataLength);
    message.setMetadataValue(COMPRESSION_TYPE_USED_ATTR_NAME, this.compressionMode);
  }
  
  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    
    map.put(Payload.class, ByteArrayPayload.class);
    
    return map;
  }


}
