/*
 * Collects runtime statistics about messages and plugins. trackMessage routes NEW, UPDATE, SENT
 * and DISPOSE events for messages without streamUUID metadata to handlers that keep system-wide
 * counts. Depending on reportingLevel, they also record per-plugin timing (medium and high) and
 * per-message state history (high only). From construction until shutdown, a background thread
 * logs the system totals every ten seconds. Named Dropwizard meters, counters and histograms are
 * created lazily in one MetricRegistry and cached by name; configure must run before trackMessage,
 * since switching on a null reportingLevel throws NullPointerException.
 */
package com.bbn.roger.reporting;

import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportingManagerImpl implements ReportingManager {

  private final static Logger LOGGER = LoggerFactory.getLogger( ReportingManagerImpl.class );

  /**
   * Copied into each RogerPluginMetric when it is created, so a later configure call does not
   * change metrics that already exist.
   */
  private int reportingInterval;
  /**
   * Compared against "high", "medium" and "low"; any other non-null value behaves like low.
   */
  private String reportingLevel;

  private final MetricRegistry metrics = new MetricRegistry();
  /**
   * Name-keyed caches of the registry's metrics, whose key sets back the get*Names methods.
   */
  private final Map<String, Meter> meterMap = new HashMap<>();
  private final Map<String, Counter> counterMap = new HashMap<>();
  private final Map<String, Histogram> histMap = new HashMap<>();
  // Access-ordered map that evicts the least recently used entry once it exceeds MAX_ENTRIES
  private final Map<UUID, RogerMessageMetric> messageMetrics =
          new LinkedHashMap<UUID, RogerMessageMetric>(500, LOAD_FACTOR, true) {

            // When the 20,001st message is put, the least recently read or written entry is
            // dropped. Later updates for that message then only log the "not previously reported"
            // warning.
            private static final int MAX_ENTRIES = 20000;

            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
              return size() > MAX_ENTRIES;
            }
          };
  private final Map<String, RogerPluginMetric> pluginMetrics = new HashMap<>();
  private final RogerSystemMetric rogerSystemMetrics = new RogerSystemMetric( 1 );
  private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool( 1 );

  private static final String HIGH = "high";
  private static final String MEDIUM = "medium";
  private static final String LOW = "low";
  private static final String STREAM_UUID_ATTRIBUTE = "streamUUID";
  private static final float LOAD_FACTOR = .75f;

  public ReportingManagerImpl(){
    // The first log line comes 10 seconds after construction. The guard avoids dividing by zero
    // before any message starts. The average divides by all started messages, including ones still
    // in flight, but total process time grows only on SENT or DISPOSE. For example, a total of
    // 1500 over 3 started messages logs 500.
    executorService.scheduleAtFixedRate( new Runnable() {
      @Override
      public void run() {
        double averageProcessTime = 0d;
        if(rogerSystemMetrics.getMessagesStarted() > 0){
          averageProcessTime = rogerSystemMetrics.getTotalProcessTime()/rogerSystemMetrics.getMessagesStarted();
        }
        LOGGER.info("Total Messages Started: " + rogerSystemMetrics.getMessagesStarted() +
        ", total messages sent: " + rogerSystemMetrics.getSentMessages() +
        ", messages dropped: " + rogerSystemMetrics.getDroppedMessages() +
        ", total process time: " + rogerSystemMetrics.getTotalProcessTime() +
        ", average process time: " + averageProcessTime);
      }
    }, 10, 10, TimeUnit.SECONDS );

  }

  @Override
  public void configure( int reportingInterval, String reportingLevel ) {
    this.reportingInterval = reportingInterval;
    this.reportingLevel = reportingLevel;
  }

  @Override
  public void shutdown(){
    // Stops only the periodic logging; tracking and the metric accessors keep working afterwards.
    executorService.shutdownNow();
  }

  @Override
  public void trackMessage( final Message message, MessageStatus messageStatus ) {
    // Messages carrying streamUUID metadata are skipped entirely, including the system counts.
    if ( doTrackMessage(message) ) {

      // A status other than these four is ignored.
      if (messageStatus.equals(MessageStatus.NEW)) {
        trackNewMessage(message);
      } else if (messageStatus.equals(MessageStatus.UPDATE)) {
        trackMessageUpdate(message);
      } else if (messageStatus.equals(MessageStatus.SENT)) {
        trackSentMessage(message);
      } else if (messageStatus.equals(MessageStatus.DISPOSE)) {
        trackDisposedMessage(message);
      }
    }
  }

  private boolean doTrackMessage(Message message  ){
    return message.getMetadata( STREAM_UUID_ATTRIBUTE ) == null;
  }

  private void trackNewMessage( final Message message ){
    // Counted at every level, before the level check.
    rogerSystemMetrics.incrementMessagesStarted();
    switch (reportingLevel){
      case(MEDIUM):
        trackPluginProcess(message );
        break;
      case(HIGH):
        trackPluginProcess(message);
        trackNewMessageMetrics( message );
        break;
      case( LOW ):
      default:
        break;
    }
  }

  private void trackNewMessageMetrics( final Message message ){
    // The first destination state uses the current provenance count as its position. The first
    // payload state holds the content class name and the SHA-256 hex of the payload bytes. The
    // last provenance record, or null when there is none, is added as plugin provenance. put
    // replaces any earlier metric for the same message ID.
    RogerMessageMetric messageMetric = new RogerMessageMetric(message);
    messageMetric.setMessageStatus( MessageStatus.NEW);
    DestinationState destinationState =
            new DestinationState( message.getDestinations(), message.getProvenanceEvents().size() );
    messageMetric.addDestinationState( destinationState  );
    PayloadState payloadState = new PayloadState( message.getPayload().getContent().getClass().getName(), getPayloadHash( message ) );
    messageMetric.addPayloadState( payloadState );
    messageMetric.addPluginProvenance((PluginExecutionAuditRecord) getLastItemInList( message.getProvenanceEvents() ));
    messageMetrics.put( message.getMessageID(), messageMetric  );
  }

  private void trackMessageUpdate( final Message message ) {
        switch (reportingLevel) {
          case (MEDIUM):
            trackPluginProcess(message);
            break;
          case (HIGH):
            trackPluginProcess(message);
            updateMessageTracking(message);
            break;
          case (LOW):
          default:
            break;
        }
  }

  private void updateMessageTracking( final Message message  ){
    // get refreshes this entry's place in the access order, which delays its eviction.
    if( messageMetrics.containsKey( message.getMessageID() )){
      RogerMessageMetric messageMetric = messageMetrics.get( message.getMessageID() );
      messageMetric.setMessageStatus( MessageStatus.UPDATE );
      messageMetric.addPluginProvenance((PluginExecutionAuditRecord) getLastItemInList( message.getProvenanceEvents() ));
      updateMessageStates(message, messageMetric);
    } else {
      // Seen when the NEW event was not tracked at high level or the entry was evicted.
      LOGGER.warn("Updated message {} was not previously reported, prov events: {}",
              message.getMessageID(), message.printProvenanceEvents() );
    }
  }

  private void trackSentMessage( final Message message ){
        rogerSystemMetrics.incrementSentMessage();
        // Adds the summed plugin time of the finished message at every reporting level.
        updateSystemMetricsForFinishedMessaged(message);
        switch( reportingLevel ){
          case( MEDIUM ):
            trackPluginProcess(message);
            break;
          case( HIGH ):
            trackPluginProcess(message);
            updateSentMessage(message);
            break;
          case( LOW ):
          default:
            break;
        }
  }

  private void updateSentMessage( final Message message ){
    if( messageMetrics.containsKey( message.getMessageID() ) ){
      RogerMessageMetric messageMetric = messageMetrics.get( message.getMessageID() );
      messageMetric.setMessageStatus( MessageStatus.SENT );
      messageMetric.addPluginProvenance((PluginExecutionAuditRecord) getLastItemInList( message.getProvenanceEvents()) );
      updateMessageStates( message, messageMetric );
    } else {
      LOGGER.warn("Sent message {} was not previously reported, prov events: {}",
              message.getMessageID(), message.printProvenanceEvents() );
    }
  }

  private void trackDisposedMessage( final Message message ){
        rogerSystemMetrics.incrementDroppedMessages();
        updateSystemMetricsForFinishedMessaged(message);
        switch( reportingLevel ){
          case( MEDIUM ):
            trackPluginProcess(message);
            break;
          case( HIGH ):
            trackPluginProcess(message);
            updateDisposedMessage(message);
            break;
          case( LOW ):
          default:
            break;
        }
  }

  private void updateDisposedMessage( final Message message ){
    if( messageMetrics.containsKey( message.getMessageID() ) ){
      RogerMessageMetric messageMetric = messageMetrics.get( message.getMessageID() );
      messageMetric.setMessageStatus( MessageStatus.DISPOSE );
      messageMetric.addPluginProvenance( ( PluginExecutionAuditRecord ) getLastItemInList( message.getProvenanceEvents() ) );
      updateMessageStates( message, messageMetric );
    } else {
      LOGGER.warn("Disposed message {} was not previously reported, prov events: {}",
              message.getMessageID(), message.printProvenanceEvents() );
    }
  }

  //only the last plugin for the message is tracked to see how long it took; the rest is aggregated by plugin
  private void trackPluginProcess( final Message message )
  {
    // A message with no provenance yet contributes nothing to plugin metrics.
    if ( message.getProvenanceEvents().size() < 1)
      return;

    // Only the newest record is attributed, so each event adds just the latest plugin's run. For
    // example, start 100 and end 130 adds 30 to that plugin's total and offers 30 as its minimum
    // and maximum.
    PluginExecutionAuditRecord event =
        message.getProvenanceEvents().get(message.getProvenanceEvents().size() - 1);
    if (pluginMetrics.containsKey(event.getPluginName())) {
      RogerPluginMetric pluginMetric = pluginMetrics.get(event.getPluginName());
      pluginMetric.incrementMessagesProcessed();
      pluginMetric.addProcessTime(event.getProcessEndTime() - event.getProcessStartTime());
      pluginMetric.setIfMinimumTime(event.getProcessEndTime() - event.getProcessStartTime());
      pluginMetric.setIfMaximumTime(event.getProcessEndTime() - event.getProcessStartTime());
    } else {
      //created with the reportingInterval current at the plugin's first tracked event
      String name = event.getPluginName();
      // A plugin first seen here gets its metric created on the fly, with the same updates as the
      // branch above.
      RogerPluginMetric pluginMetric = new RogerPluginMetric(name, reportingInterval );
      pluginMetrics.put(name, pluginMetric);
      pluginMetric.incrementMessagesProcessed();
      pluginMetric.addProcessTime(event.getProcessEndTime() - event.getProcessStartTime());
      pluginMetric.setIfMinimumTime(event.getProcessEndTime() - event.getProcessStartTime());
      pluginMetric.setIfMaximumTime(event.getProcessEndTime() - event.getProcessStartTime());
    }
  }

  private void updateMessageStates( final Message message, RogerMessageMetric messageMetric ){
    //update destination state
    DestinationState currentDestinationState = ( DestinationState )getLastItemInList( messageMetric.getDestinationStates() );
    // A destination state is appended only when the set differs from the most recent one; its
    // position comes from the message metric.
    if( isChangedDestinationState( currentDestinationState, message ) ) {
      DestinationState newDestinationState =
              new DestinationState( message.getDestinations(), messageMetric.getCurrentPosition() );
      messageMetric.addDestinationState( newDestinationState );
    }

    //update payload state
    PayloadState currentPayloadState = ( PayloadState )getLastItemInList( messageMetric.getPayloadState() );
    // The payload hash is recomputed and compared with the last recorded one, so a content change
    // with an identical byte form is not recorded.
    if( isChangedPayloadState( currentPayloadState, message)){
      PayloadState newPayloadState =
              new PayloadState( message.getPayload().getContent().getClass().getName(), getPayloadHash(message) );
      messageMetric.addPayloadState( newPayloadState );
    }

  }

  private void updateSystemMetricsForFinishedMessaged( final Message message ){
    // Runs for SENT and DISPOSE, so each finished message adds its time once per event.
    long processTime = getProcessTimeOfMessage( message );
    rogerSystemMetrics.addProcessTime( processTime );
  }

  private boolean isChangedDestinationState( DestinationState state, Message message ){
    return !state.getDestinationSet().equals( message.getDestinations() );
  }

  private boolean isChangedPayloadState( PayloadState state, Message message ){
    return !state.getPayloadHash().equals( getPayloadHash(message) );
  }

  private long getProcessTimeOfMessage( final Message message ) {
    long totalProcessTime = 0;
    // Sums each plugin's own run time. For example, records (0,10) and (15,40) give 10 + 25 = 35;
    // the gap between plugins is not counted.
    for( PluginExecutionAuditRecord record : message.getProvenanceEvents() ){
      totalProcessTime += record.getProcessEndTime() - record.getProcessStartTime();
    }
    return totalProcessTime;
  }

  @Override
  public void trackEvent(Object event, String... topic) {
    //Not needed in this class
  }

  @Override
  public void addPluginName( String name ){
    // Replaces any existing metric of the same name with a fresh one, discarding counts and times
    // already accumulated.
    RogerPluginMetric pluginMetric = new RogerPluginMetric( name, this.reportingInterval );
    pluginMetrics.put( name, pluginMetric );
  }

  public RogerSystemMetric getSystemMetrics(){
    return rogerSystemMetrics;
  }

  /**
   * Returns the live map, so callers see later updates as they happen.
   */
  public Map< String, RogerPluginMetric > getPluginMetrics(){
      return pluginMetrics;
  }

  /**
   * Returns the live LRU map; reading through get also changes its eviction order.
   */
  public Map<UUID, RogerMessageMetric > getMessageMetrics(){
      return messageMetrics;
  }

  // Histogram methods

  private Histogram getHistogram( String histogramName ) {
    Histogram hist = histMap.get( histogramName );
    if ( hist == null ) {
      // The registry's histogram call returns the histogram already registered under this name or
      // creates one.
      hist = metrics.histogram( histogramName );
      histMap.put(histogramName, hist);
    }
    return hist;
  }

  public void updateHistogram( String histogramName, Integer value ) {
    Histogram hist = getHistogram(histogramName);
    hist.update( value );
  }

  public void updateHistogram( String histogramName, Long value ) {
    Histogram hist = getHistogram(histogramName);
    hist.update( value );
  }

  public Double getHistogramMean( String histogramName ) {
    Histogram hist = getHistogram(histogramName);
    return hist.getSnapshot().getMean();
  }

  public Long getHistogramMin( String histogramName ) {
    Histogram hist = getHistogram(histogramName);
    return hist.getSnapshot().getMin();
  }

  public Long getHistogramMax( String histogramName ) {
    Histogram hist = getHistogram(histogramName);
    return hist.getSnapshot().getMax();
  }

  public Double getHistogramStdDev( String histogramName ) {
    Histogram hist = getHistogram(histogramName);
    return hist.getSnapshot().getStdDev();
  }

  public Double getHistogramMedian( String histogramName ) {
    Histogram hist = getHistogram(histogramName);
    return hist.getSnapshot().getMedian();
  }

  public Set<String> getHistogramNames() {
    // A live view of the cache, so names added later appear in it.
    return histMap.keySet();
  }

  // Meter methods

  @Override
  public Long getMeterValue( String meterName ) {
    // Querying an unknown name registers a new meter and returns 0.
    return getMeter(meterName).getCount();
  }

  public void updateMeter( String meterName ) {
    Meter eventMeter = getMeter(meterName);
    eventMeter.mark();
  }

  private Meter getMeter( String meterName ) {
    Meter eventMeter = meterMap.get( meterName );
    if ( eventMeter == null ) {
      eventMeter = metrics.meter( meterName );
      meterMap.put( meterName, eventMeter );
    }
    return eventMeter;
  }

  @Override
  public Set<String> getMeterNames() {
    return meterMap.keySet();
  }

  // Counter methods

  public void incrementCounter( String counterName ) {
    Counter counter = getCounter(counterName);
    counter.inc();
  }

  public void decrementCounter( String counterName ) {
    Counter counter = getCounter(counterName);
    counter.dec();
  }

  private Counter getCounter( String counterName ) {
    Counter counter = counterMap.get( counterName );
    if ( counter == null ) {
      counter = metrics.counter( counterName );
      counterMap.put( counterName, counter );
    }
    return counter;
  }

  public Set<String> getCounterNames() {
    return counterMap.keySet();
  }

  private String getPayloadHash( final Message message ){
    MessageDigest hash;
    try {
      // Every Java platform must support SHA-256, so the catch branch is not expected to run.
      hash = MessageDigest.getInstance("SHA-256");
      hash.update( message.getPayload().getBytes() );
      return toHex( hash.digest() );
    } catch (NoSuchAlgorithmException e) {
      System.err.println("Unable to generate message payload hash: " + e );
    }
    // If this placeholder is returned for every message, payload changes can never be detected.
    return "HASH_UNAVAILABLE";
  }

  /**
   * Returns null for an empty list; callers cast the result and may pass the null on.
   */
  private Object getLastItemInList( List list ){
    if( !list.isEmpty() ){
      return list.get( list.size()-1 );
    }
    return null;
  }

  public static String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte byt : bytes) {
      // Masking with 0xFF maps negative bytes to 0–255, so byte -1 becomes "ff" rather than a
      // sign-extended value.
      String str = Integer.toHexString( 0xFF & byt);
      // Pads single digits so every byte takes two characters; byte 10 gives "a", written as "0a".
      if( str.length() < 2 ){builder.append('0');}
      builder.append( str );
    }
    return builder.toString();
  }
}
