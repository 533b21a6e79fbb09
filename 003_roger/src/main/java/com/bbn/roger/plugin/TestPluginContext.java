/*
 * Provides a PluginContext for tests. The constructor installs an event manager that does nothing,
 * a serializer whose methods return null or empty results, and a common store backed by an
 * in-memory HashMap, while the reporting manager field starts as an implementation that does
 * nothing. The orchestrator, utility plugin manager, IFP manager, policy manager, gateway name and
 * synchronization proxy start null, and all but the IFP manager have setters. Each getter returns
 * the current field, so a setter called before a plugin reads the context changes what that plugin
 * sees.
 */
package com.bbn.roger.plugin;

import com.bbn.roger.avro.message.AvroMessage;
import com.bbn.roger.avro.message.Point;
import com.bbn.roger.avro.message.Rect;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.serialization.Serializer;
import com.bbn.roger.policy.PolicyManager;
import com.bbn.roger.reporting.MessageStatus;
import com.bbn.roger.reporting.ReportingManager;
import com.bbn.roger.reporting.RogerMessageMetric;
import com.bbn.roger.reporting.RogerPluginMetric;
import com.bbn.roger.reporting.RogerSystemMetric;
import com.bbn.roger.storage.CommonStore;
import com.bbn.roger.storage.CommonStoreListener;
import com.bbn.roger.synchronization.SynchronizationServiceProxy;

import java.io.IOException;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.activation.MimeType;

public class TestPluginContext implements PluginContext {

  /**
   * Starts as the constructor's stub and can be swapped with setEventManager.
   */
  private EventManager eventManager;
  private CommonStore commonStore;
  private Orchestrator orchestrator;
  /**
   * Void methods do nothing, the metric-map and name-set getters return null, and histogram and
   * meter reads return zero for any name, so code that iterates getHistogramNames, getMeterNames
   * or getCounterNames must handle null here.
   */
  private ReportingManager reportingManager = new ReportingManager() {
    @Override
    public void trackMessage(Message message, MessageStatus messageStatus) {

    }

    @Override
    public void configure(int msgHistorySize, String plugins) {

    }

    @Override
    public void addPluginName(String pluginName) {

    }

    @Override
    public void trackEvent(Object event, String... topics) {

    }

    @Override
    public RogerSystemMetric getSystemMetrics() {
      return null;
    }

    @Override
    public Map<String, RogerPluginMetric> getPluginMetrics() {
      return null;
    }

    @Override
    public Map<UUID, RogerMessageMetric> getMessageMetrics() {
      return null;
    }

    @Override
    public void updateHistogram(String name, Integer value) {

    }

    @Override
    public void updateHistogram(String name, Long value) {

    }

    // Every statistic reads as zero whatever was passed to updateHistogram, because updates are
    // discarded.
    @Override
    public Double getHistogramMean(String name) {
      return 0.0;
    }

    @Override
    public Long getHistogramMin(String name) {
      return 0L;
    }

    @Override
    public Long getHistogramMax(String name) {
      return 0L;
    }

    @Override
    public Double getHistogramStdDev(String name) {
      return 0.0;
    }

    @Override
    public Double getHistogramMedian(String name) {
      return 0.0;
    }

    @Override
    public Set<String> getHistogramNames() {
      return null;
    }

    @Override
    public Long getMeterValue(String name) {
      return 0L;
    }

    @Override
    public void updateMeter(String metricName) {

    }

    @Override
    public Set<String> getMeterNames() {
      return null;
    }

    @Override
    public void incrementCounter(String counterName) {

    }

    @Override
    public void decrementCounter(String counterName) {

    }

    @Override
    public Set<String> getCounterNames() {
      return null;
    }

    // Does nothing, so repeated calls have no effect.
    @Override
    public void shutdown() {

    }
  };
  private Serializer serializer;
  /**
   * These five fields start null, and each getter returns null until its setter runs; ifpManager
   * has no setter.
   */
  private UtilityPluginManager utilityPluginManager;
  private IFPManager ifpManager;
  private PolicyManager policyManager;
  private String gatewayName;
  private SynchronizationServiceProxy synchServiceProxy;
  /**
   * Final and created once in the constructor, so every getSharedObjects call returns the same
   * map.
   */
  private final Map<String, Object> sharedObjects;

  public TestPluginContext() {
    // Registration and publishing discard their arguments, so no listener ever receives an event
    // published through this manager.
    this.eventManager = new EventManager() {
      @Override
      public void registerListener(EventListener listener, String... hierarchicalTopicPredicate) {

      }

      @Override
      public void publishEvent(Object event, String... topic) {

      }

      @Override
      public String getBusName() {
        // Fixed name; setBusName leaves it unchanged because that method is empty.
        return "testBus";
      }

      @Override
      public void start() {

      }

      @Override
      public void stop() {

      }

      @Override
      public void setBusName(String busName) {

      }

      @Override
      public void configure(Map<String, Object> configurationMap)
          throws InsufficientConfigurationException {

      }

      @Override
      public void setReportingManager(ReportingManager reportingManager) {

      }
    };
    // Flattens each variadic key with Arrays.toString, so the key parts a and b become the single
    // map key [a, b], and a call with no key parts uses [].
    this.commonStore = new CommonStore() {

      // Holds values of every type in one map, so storing under an existing key replaces the old
      // value even if its type differs.
      private Map<String, Object> store = new HashMap<>();

      @Override
      public void storeValue(MimeType[] mimeTypes, String... key) {
        // The typed overloads all perform the same put; the stored object keeps its runtime type,
        // and callers of retrieveValue must cast it back.
        this.store.put(Arrays.toString(key), mimeTypes);
      }

      @Override
      public void storeValue(MimeType mimeType, String... key) {
        this.store.put(Arrays.toString(key), mimeType);
      }

      @Override
      public void storeValue(URI[] uris, String... key) {
        this.store.put(Arrays.toString(key), uris);
      }

      @Override
      public void storeValue(URI uri, String... key) {
        this.store.put(Arrays.toString(key), uri);
      }

      @Override
      public void storeValue(ZonedDateTime[] zonedDateTimes, String... key) {
        this.store.put(Arrays.toString(key), zonedDateTimes);
      }

      @Override
      public void storeValue(ZonedDateTime zonedDateTime, String... key) {
        this.store.put(Arrays.toString(key), zonedDateTime);
      }

      @Override
      public void storeValue(Rect[] rects, String... key) {
        this.store.put(Arrays.toString(key), rects);
      }

      @Override
      public void storeValue(Rect rect, String... key) {
        this.store.put(Arrays.toString(key), rect);
      }

      @Override
      public void storeValue(Point[] points, String... key) {
        this.store.put(Arrays.toString(key), points);
      }

      @Override
      public void storeValue(Point point, String... key) {
        this.store.put(Arrays.toString(key), point);
      }

      @Override
      public void storeValue(Boolean[] booleans, String... key) {
        this.store.put(Arrays.toString(key), booleans);
      }

      @Override
      public void storeValue(Boolean aBoolean, String... key) {
        this.store.put(Arrays.toString(key), aBoolean);
      }

      @Override
      public void storeValue(byte[] bytes, String... key) {
        this.store.put(Arrays.toString(key), bytes);
      }

      @Override
      public void storeValue(byte aByte, String... key) {
        // The primitive byte is boxed to Byte before being put in the map.
        this.store.put(Arrays.toString(key), aByte);
      }

      @Override
      public void storeValue(Number[] numbers, String... key) {
        this.store.put(Arrays.toString(key), numbers);
      }

      @Override
      public void storeValue(Number number, String... key) {
        this.store.put(Arrays.toString(key), number);
      }

      @Override
      public void storeValue(String[] strings, String... key) {
        this.store.put(Arrays.toString(key), strings);
      }

      @Override
      public void storeValue(String s, String... key) {
        this.store.put(Arrays.toString(key), s);
      }

      @Override
      public Object retrieveValue(String... key) {
        // Returns null when nothing is stored under the flattened key.
        return this.store.get(Arrays.toString(key));
      }

      @Override
      public Object removeValueForKey(String... key) {
        // Returns the removed value, or null when the key was absent.
        return this.store.remove(Arrays.toString(key));
      }

      // Listeners are discarded, so changes made through this store never notify anyone.
      @Override
      public void registerListener(CommonStoreListener listener, String... keyValue) {

      }

      @Override
      public List<String> getSubKeys(String... parentKey) {
        // Always a new empty list, since no hierarchy of keys is kept.
        return new ArrayList<>();
      }

      @Override
      public void atomicUpdate(UnaryOperator updateFunction, String... keyValue) {
        // Reads the current value (null if absent), applies the function and writes the result
        // back; for example, an operator mapping null to 1 and n to n + 1 stores 1, then 2 on a
        // second call.
        this.store.put(Arrays.toString(keyValue), updateFunction.apply(this.store.get(Arrays.toString(keyValue))));
      }

      @Override
      public Object retrieveValueUsingDelimiter(String key, String delimiter) {
        // String.split treats the delimiter as a regular expression, so a delimiter such as . must
        // be escaped; for example, a/b with / becomes key parts a and b, the same entry as
        // retrieveValue(a, b).
        return retrieveValue(key.split(delimiter));
      }
    };
    // Every method that returns an object returns null, and fromAvro into an existing message
    // changes nothing, so tests needing real serialization must call setSerializer.
    this.serializer = new Serializer() {
      @Override
      public Object serialize(Object object) throws SerializationException {
        return null;
      }

      @Override
      public Object deserialize(Object object) throws SerializationException {
        return null;
      }

      @Override
      public String getAvroStringRepresentation(Object object) throws SerializationException {
        return null;
      }

      @Override
      public AvroMessage toAvro(Message message) throws SerializationException {
        return null;
      }

      @Override
      public Map<String, Object> toAvro(Map<String, Object> map) throws SerializationException {
        return null;
      }

      @Override
      public Message fromAvro(AvroMessage avroMessage) throws SerializationException {
        return null;
      }

      @Override
      public Map<String, Object> fromAvro(Map<String, Object> map) throws SerializationException {
        return null;
      }

      @Override
      public void fromAvro(AvroMessage avroMessage, Message message)
          throws SerializationException {

      }

      @Override
      public byte[] toBytes(Message message) throws IOException, SerializationException {
        // Returns an empty array rather than null, so length checks see zero bytes.
        return new byte[0];
      }

      @Override
      public Message fromBytes(byte[] bytes) throws IOException, SerializationException {
        return null;
      }

      @Override
      public String getRogerType(String s) {
        return null;
      }

      @Override
      public String getAvroType(String s) {
        return null;
      }
    };

    this.sharedObjects = new HashMap<>();
  }

  @Override
  public EventManager getDefaultEventManager() {
    return eventManager;
  }

  /**
   * Replaces the constructor's stub; getDefaultEventManager then returns the new manager to every
   * later caller.
   */
  public void setEventManager(EventManager eventManager) {
    this.eventManager = eventManager;
  }

  @Override
  public CommonStore getCommonStore() {
    return commonStore;
  }

  /**
   * Replacing the store drops access to anything kept in the built-in map.
   */
  public void setCommonStore(CommonStore commonStore) {
    this.commonStore = commonStore;
  }

  @Override
  public Orchestrator getOrchestrator() {
    return orchestrator;
  }

  public void setOrchestrator(Orchestrator orchestrator) {
    this.orchestrator = orchestrator;
  }

  @Override
  public ReportingManager getReportingManager() {
    return reportingManager;
  }

  @Override
  public Serializer getSerializer() {
    return serializer;
  }

  public void setSerializer(Serializer serializer) {
    this.serializer = serializer;
  }

  @Override
  public UtilityPluginManager getUtilityPluginManager() {
    return utilityPluginManager;
  }

  public void setUtilityPluginManager(UtilityPluginManager utilityPluginManager) {
    this.utilityPluginManager = utilityPluginManager;
  }

  @Override
  public IFPManager getIFPManager() {
    return ifpManager;
  }

  @Override
  public PolicyManager getPolicyManager() {
    return policyManager;
  }

  public void setPolicyManager(PolicyManager policyManager) {
    this.policyManager = policyManager;
  }

  @Override
  public String getGatewayName() {
    return gatewayName;
  }

  public void setGatewayName(String gatewayName) {
    this.gatewayName = gatewayName;
  }

  @Override
  public SynchronizationServiceProxy getSynchronizationServiceProxy() {
    return synchServiceProxy;
  }

  public void setSynchronizationServiceProxy(SynchronizationServiceProxy synchServiceProxy) {
    this.synchServiceProxy = synchServiceProxy;
  }

  /**
   * Replaces the reporting manager set by the field initializer, which does nothing.
   */
  public void setReportingManager(ReportingManager reportingManager) {
    this.reportingManager = reportingManager;
  }

  @Override
  public Map<String, Object> getSharedObjects() {
    // Returns the map itself rather than a copy, so entries added by one caller are seen by all.
    return this.sharedObjects;
  }
}
