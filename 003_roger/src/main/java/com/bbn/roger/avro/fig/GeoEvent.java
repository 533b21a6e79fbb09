package com.bbn.roger.avro.fig;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.SpecificData;

/**
 * Describes geo-location information for an entity: timestamps, position,
 * position errors, identity, group membership, an optional binary blob and
 * the uids and callsigns exchanged point-to-point.
 */
@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class GeoEvent extends org.apache.avro.specific.SpecificRecordBase implements org.apache.avro.specific.SpecificRecord {
  /**
   * Java serialization compares this value. Changing it makes previously serialized GeoEvent
   * streams unreadable through readExternal.
   */
  private static final long serialVersionUID = 534028966585162650L;
    /**
     * Field order in this schema fixes positions 0..23. Those positions are used by get, put,
     * fieldSetFlags, fields(), customEncode and customDecode, so reordering or inserting a field
     * means renumbering all of them. "avro.java.string":"String" makes readers produce
     * java.lang.String, which the String casts in put and build rely on.
     */
    public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\",\"name\":\"GeoEvent\",\"namespace\":\"com.bbn.roger.avro.fig\",\"fields\":[{\"name\":\"sendTime\",\"type\":\"long\",\"default\":0},{\"name\":\"startTime\",\"type\":\"long\",\"default\":0},{\"name\":\"staleTime\",\"type\":\"long\",\"default\":0},{\"name\":\"lat\",\"type\":\"double\"},{\"name\":\"lon\",\"type\":\"double\"},{\"name\":\"hae\",\"type\":\"double\"},{\"name\":\"ce\",\"type\":\"double\"},{\"name\":\"le\",\"type\":\"double\"},{\"name\":\"uid\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"type\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"coordSource\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"other\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"battery\",\"type\":\"int\",\"default\":0},{\"name\":\"ploc\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"palt\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"screenName\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"groupName\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"groupRole\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"phone\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"speed\",\"type\":\"double\"},{\"name\":\"course\",\"type\":\"double\"},{\"name\":\"binary\",\"type\":[\"null\",{\"type\":\"record\",\"name\":\"BinaryBlob\",\"fields\":[{\"name\":\"type\",\"type\":{\"type\":\"enum\",\"name\":\"BINARY_TYPES\",\"symbols\":[\"OTHER\",\"IMAGE\",\"EMPTY\"]},\"default\":\"OTHER\"},{\"name\":\"data\",\"type\":\"bytes\",\"default\":\"\"},{\"name\":\"filename\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"},{\"name\":\"timestamp\",\"type\":\"long\",\"default\":0},{\"name\":\"description\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"default\":\"\"}]}],\"default\":null},{\"name\":\"ptpUids\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}},{\"name\":\"ptpCallsigns\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}}]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }

  /**
   * One shared model serves the encoder, decoder, datum writer and reader, and getSpecificData.
   * All of them resolve this class the same way.
   */
  private static SpecificData MODEL$ = new SpecificData();

  /**
   * The encoder and decoder use the single-object message format, which prefixes the body with a
   * marker and the schema fingerprint. Bytes from toByteBuffer therefore carry a header that plain
   * binary decoding does not expect.
   */
  private static final BinaryMessageEncoder<GeoEvent> ENCODER =
      new BinaryMessageEncoder<GeoEvent>(MODEL$, SCHEMA$);

  /**
   * This decoder knows only SCHEMA$. Messages written with another schema fingerprint are rejected
   * unless a decoder from createDecoder with a SchemaStore is used.
   */
  private static final BinaryMessageDecoder<GeoEvent> DECODER =
      new BinaryMessageDecoder<GeoEvent>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageEncoder instance used by this class.
   * @return the message encoder used by this class
   */
  public static BinaryMessageEncoder<GeoEvent> getEncoder() {
    return ENCODER;
  }

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<GeoEvent> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified {@link SchemaStore}.
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<GeoEvent> createDecoder(SchemaStore resolver) {
    // The SchemaStore lets messages written with older or newer schemas be found by fingerprint
    // and resolved to SCHEMA$.
    return new BinaryMessageDecoder<GeoEvent>(MODEL$, SCHEMA$, resolver);
  }

  /**
   * Serializes this GeoEvent to a ByteBuffer.
   * @return a buffer holding the serialized data for this instance
   * @throws java.io.IOException if this instance could not be serialized
   */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    // The result starts with the single-object header. fromByteBuffer, or a decoder from
    // createDecoder, is needed to read it back.
    return ENCODER.encode(this);
  }

  /**
   * Deserializes a GeoEvent from a ByteBuffer.
   * @param b a byte buffer holding serialized data for an instance of this class
   * @return a GeoEvent instance decoded from the given buffer
   * @throws java.io.IOException if the given bytes could not be deserialized into an instance of this class
   */
  public static GeoEvent fromByteBuffer(
      java.nio.ByteBuffer b) throws java.io.IOException {
    // The buffer must begin with the single-object header. Headerless Avro binary fails here with
    // an IOException.
    return DECODER.decode(b);
  }

  @Deprecated public long sendTime;
  @Deprecated public long startTime;
  @Deprecated public long staleTime;
  @Deprecated public double lat;
  @Deprecated public double lon;     
  @Deprecated public double hae;
  @Deprecated public double ce;
  @Deprecated public double le;
  @Deprecated public java.lang.String uid;
  @Deprecated public java.lang.String type;
  @Deprecated public java.lang.String coordSource;
  @Deprecated public java.lang.String other;
  @Deprecated public int battery;
  @Deprecated public java.lang.String ploc;
  @Deprecated public java.lang.String palt;
  @Deprecated public java.lang.String screenName;
  @Deprecated public java.lang.String groupName;
  @Deprecated public java.lang.String groupRole;
  @Deprecated public java.lang.String phone;
  @Deprecated public double speed;
  @Deprecated public double course;
  @Deprecated public BinaryBlob binary;
  @Deprecated public java.util.List<java.lang.String> ptpUids;
  @Deprecated public java.util.List<java.lang.String> ptpCallsigns;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>. 
   */
  public GeoEvent() {}

  /**
   * All-args constructor.
   */
  public GeoEvent(java.lang.Long sendTime, java.lang.Long startTime, java.lang.Long staleTime, java.lang.Double lat, java.lang.Double lon, java.lang.Double hae, java.lang.Double ce, java.lang.Double le, java.lang.String uid, java.lang.String type, java.lang.String coordSource, java.lang.String other, java.lang.Integer battery, java.lang.String ploc, java.lang.String palt, java.lang.String screenName, java.lang.String groupName, java.lang.String groupRole, java.lang.String phone, java.lang.Double speed, java.lang.Double course, BinaryBlob binary, java.util.List<java.lang.String> ptpUids, java.util.List<java.lang.String> ptpCallsigns) {
    this.sendTime = sendTime;
    this.startTime = startTime;
    this.staleTime = staleTime;
    this.lat = lat;
    this.lon = lon;
    this.hae = hae;
    this.ce = ce;
    this.le = le;
    this.uid = uid;
    this.type = type;
    this.coordSource = coordSource;
    this.other = other;
    this.battery = battery;
    this.ploc = ploc;
    this.palt = palt;
    this.screenName = screenName;
    this.groupName = groupName;
    this.groupRole = groupRole;
    this.phone = phone;
    this.speed = speed;
    this.course = course;
    this.binary = binary;
    this.ptpUids = ptpUids;
    this.ptpCallsigns = ptpCallsigns;
  }

  /**
   * Returning the shared MODEL$ keeps deep copies and comparisons on this record consistent with
   * the encoder and decoder.
   */
  public org.apache.avro.specific.SpecificData getSpecificData() { return MODEL$; }
  public org.apache.avro.Schema getSchema() { return SCHEMA$; }
  // Used by DatumWriter.  Applications should not call. 
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return sendTime;
    case 1: return startTime;
    case 2: return staleTime;
    case 3: return lat;
    case 4: return lon;
    case 5: return hae;
    case 6: return ce;
    case 7: return le;
    case 8: return uid;
    case 9: return type;
    case 10: return coordSource;
    case 11: return other;
    case 12: return battery;
    case 13: return ploc;
    case 14: return palt;
    case 15: return screenName;
    case 16: return groupName;
    case 17: return groupRole;
    case 18: return phone;
    case 19: return speed;
    case 20: return course;
    case 21: return binary;
    case 22: return ptpUids;
    case 23: return ptpCallsigns;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    // The reader must supply a Long here. With "avro.java.string":"String", string fields arrive
    // as java.lang.String, matching the casts below.
    case 0: sendTime = (java.lang.Long)value$; break;
    case 1: startTime = (java.lang.Long)value$; break;
    case 2: staleTime = (java.lang.Long)value$; break;
    case 3: lat = (java.lang.Double)value$; break;
    case 4: lon = (java.lang.Double)value$; break; 
    case 5: hae = (java.lang.Double)value$; break;
    case 6: ce = (java.lang.Double)value$; break;
    case 7: le = (java.lang.Double)value$; break;
    case 8: uid = (java.lang.String)value$; break;
    case 9: type = (java.lang.String)value$; break;
    case 10: coordSource = (java.lang.String)value$; break;
    case 11: other = (java.lang.String)value$; break;
    case 12: battery = (java.lang.Integer)value$; break;
    case 13: ploc = (java.lang.String)value$; break;
    case 14: palt = (java.lang.String)value$; break;
    case 15: screenName = (java.lang.String)value$; break;
    case 16: groupName = (java.lang.String)value$; break;
    case 17: groupRole = (java.lang.String)value$; break;
    case 18: phone = (java.lang.String)value$; break;
    case 19: speed = (java.lang.Double)value$; break;
    case 20: course = (java.lang.Double)value$; break;
    case 21: binary = (BinaryBlob)value$; break;
    // This cast is unchecked. A list of another element type is accepted here and fails only when
    // an element is used.
    case 22: ptpUids = (java.util.List<java.lang.String>)value$; break;
    case 23: ptpCallsigns = (java.util.List<java.lang.String>)value$; break;
    default: throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }



  /**
   * Gets the value of the 'sendTime' field.
   */
  public long getSendTime() {
    return sendTime;
  }

  /**
   * Sets the value of the 'sendTime' field.
   * @param value the value to set.
   */
  public void setSendTime(long value) {
    sendTime = value;
  }

  /**
   * Gets the value of the 'startTime' field.
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * Sets the value of the 'startTime' field.
   * @param value the value to set.
   */
  public void setStartTime(long value) {
    startTime = value;
  }

  /**
   * Gets the value of the 'staleTime' field.
   */
  public long getStaleTime() {
    return staleTime;
  }

  /**
   * Sets the value of the 'staleTime' field.
   * @param value the value to set.
   */
  public void setStaleTime(long value) {
    staleTime = value;
  }

  /**
   * Gets the value of the 'lat' field.
   */
  public double getLat() {
    return lat;
  }

  /**
   * Sets the value of the 'lat' field.
   * @param value the value to set.
   */
  public void setLat(double value) {
    lat = value;
  }

  /**
   * Gets the value of the 'lon' field.
   */
  public double getLon() {
    return lon;
  }

  /**
   * Sets the value of the 'lon' field.
   * @param value the value to set.
   */
  public void setLon(double value) {
    lon = value;
  }

  /**
   * Gets the value of the 'hae' field.
   */
  public double getHae() {
    return hae;
  }

  /**
   * Sets the value of the 'hae' field.
   * @param value the value to set.
   */
  public void setHae(double value) {
    hae = value;
  }

  /**
   * Gets the value of the 'ce' field.
   */
  public double getCe() {
    return ce;
  }

  /**
   * Sets the value of the 'ce' field.
   * @param value the value to set.
   */
  public void setCe(double value) {
    ce = value;
  }

  /**
   * Gets the value of the 'le' field.
   */
  public double getLe() {
return le;
  }

  /**
   * Sets the value of the 'le' field.
   * @param value the value to set.
   */
  public void setLe(double value) {
    le = value;
  }

  /**
   * Gets the value of the 'uid' field.
   */
  public java.lang.String getUid() {
    return uid;
  }

  /**
   * Sets the value of the 'uid' field.
   * @param value the value to set.
   */
  public void setUid(java.lang.String value) {
    this.uid = value;
  }

  /**
   * Gets the value of the 'type' field.
   */
  public java.lang.String getType() {
    return type;
  }

  /**
   * Sets the value of the 'type' field.
   * @param value the value to set.
   */
  public void setType(java.lang.String value) {
    this.type = value;
  }

  /**
   * Gets the value of the 'coordSource' field.
   */
  public java.lang.String getCoordSource() {
    return coordSource;
  }

  /**
   * Sets the value of the 'coordSource' field.
   * @param value the value to set.
   */
  public void setCoordSource(java.lang.String value) {
    this.coordSource = value;
  }

  /**
   * Gets the value of the 'other' field.
   */
  public java.lang.String getOther() {
    return other;
  }

  /**
   * Sets the value of the 'other' field.
   * @param value the value to set.
   */
  public void setOther(java.lang.String value) {
    this.other = value;
  }

  /**
   * Gets the value of the 'battery' field.
   * */
  public int getBattery() {
    return battery;
  }

  /**
   * Sets the value of the 'battery' field.
   * @param value the value to set.
   */
  public void setBattery(int value) {
    battery = value;
  }

  /**
   * Gets the value of the 'ploc' field.
   */
  public java.lang.String getPloc() {
    return ploc;
  }

  /**
   * Sets the value of the 'ploc' field.
   * @param value the value to set.
   */
  public void setPloc(java.lang.String value) {
    this.ploc = value;
  }

  /**
   * Gets the value of the 'palt' field.
   */
  public java.lang.String getPalt() {
    return palt;
  }

  /**
   * Sets the value of the 'palt' field.
   * @param value the value to set.
   */
  public void setPalt(java.lang.String value) {
    this.palt = value;
  }

  /**
   * Gets the value of the 'screenName' field.
   */
  public java.lang.String getScreenName() {
    return screenName;
  }

  /**
   * Sets the value of the 'screenName' field.
   * @param value the value to set.
   */
  public void setScreenName(java.lang.String value) {
    this.screenName = value;
  }

  /**
   * Gets the value of the 'groupName' field.
   */
  public java.lang.String getGroupName() {
    return groupName;
  }

  /**
   * Sets the value of the 'groupName' field.
   * @param value the value to set.
   */
  public void setGroupName(java.lang.String value) {
    this.groupName = value;
  }

  /**
   * Gets the value of the 'groupRole' field.
   */
  public java.lang.String getGroupRole() {
    return groupRole;
  }

  /**
   * Sets the value of the 'groupRole' field.
   * @param value the value to set.
   */
  public void setGroupRole(java.lang.String value) {
    this.groupRole = value;
  }

  /**
   * Gets the value of the 'phone' field.
   */
  public java.lang.String getPhone() {
    return phone;
  }

  /**
   * Sets the value of the 'phone' field.
   * @param value the value to set.
   */
  public void setPhone(java.lang.String value) {
    this.phone = value;
  }

  /**
   * Gets the value of the 'speed' field.
   */
  public double getSpeed() {
    return speed;
  }

  /**
   * Sets the value of the 'speed' field.
   * @param value the value to set.
   */
  public void setSpeed(double value) {
    speed = value;
  }

  /**
   * Gets the value of the 'course' field.
   */
  public double getCourse() {
    return course;
  }

  /**
   * Sets the value of the 'course' field.
   * @param value the value to set.
   */
  public void setCourse(double value) {
    course = value;
  }

  /**
   * Gets the value of the 'binary' field.
   */
  public BinaryBlob getBinary() {
    return binary;
  }

  /**
   * Sets the value of the 'binary' field.
   * @param value the value to set.
   */
  public void setBinary(BinaryBlob value) {
    binary = value;
  }

  /**
   * Gets the value of the 'ptpUids' field.
   */
  public java.util.List<java.lang.String> getPtpUids() {
    return ptpUids;
  }

  /**
   * Sets the value of the 'ptpUids' field.
   * @param value the value to set.
   */
  public void setPtpUids(java.util.List<java.lang.String> value) {
    this.ptpUids = value;
  }

  /**
   * Gets the value of the 'ptpCallsigns' field.
   */
  public java.util.List<java.lang.String> getPtpCallsigns() {
    return ptpCallsigns;
  }

  /**
   * Sets the value of the 'ptpCallsigns' field.
   * @param value the value to set.
   */
  public void setPtpCallsigns(java.util.List<java.lang.String> value) {
    this.ptpCallsigns = value;
  }

  /**
   * Creates a new GeoEvent RecordBuilder.
   * @return A new GeoEvent RecordBuilder
   */
  public static GeoEvent.Builder newBuilder() {
    return new GeoEvent.Builder();
  }
  
  /**
   * Creates a new GeoEvent RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new GeoEvent RecordBuilder
   */
  public static GeoEvent.Builder newBuilder(GeoEvent.Builder other) {
    // A null source gives a fresh builder with every field unset, the same as newBuilder().
    if (other == null) {
      return new GeoEvent.Builder();
    }
    return new GeoEvent.Builder(other);
  }
  
  /**
   * Creates a new GeoEvent RecordBuilder by copying an existing GeoEvent instance.
   * @param other The existing instance to copy.
   * @return A new GeoEvent RecordBuilder
   */
  public static GeoEvent.Builder newBuilder(GeoEvent other) {
    // A null record gives a fresh builder with every field unset, the same as newBuilder().
    if (other == null) {
      return new GeoEvent.Builder();
    }
    return new GeoEvent.Builder(other);
  }
  
  /**
   * RecordBuilder for GeoEvent instances.
   */
  public static class Builder extends org.apache.avro.specific.SpecificRecordBuilderBase<GeoEvent>
    implements org.apache.avro.data.RecordBuilder<GeoEvent> {

    private long sendTime;
    private long startTime;
    private long staleTime;
    private double lat;
    private double lon;
    private double hae;
    private double ce;
    private double le;
    private java.lang.String uid;
    private java.lang.String type;
    private java.lang.String coordSource;
    private java.lang.String other;
    private int battery;
    private java.lang.String ploc;
    private java.lang.String palt;
    private java.lang.String screenName;
    private java.lang.String groupName;
    private java.lang.String groupRole;
    private java.lang.String phone;
    private double speed;
    private double course;
    private BinaryBlob binary;
    private BinaryBlob.Builder binaryBuilder;
    private java.util.List<java.lang.String> ptpUids;
    private java.util.List<java.lang.String> ptpCallsigns;

    /** Creates a new Builder */
    private Builder() {
      super(GeoEvent.SCHEMA$);
    }
    
    /**
     * Creates a Builder by copying an existing Builder.
     * @param other The existing Builder to copy.
     */
    private Builder(GeoEvent.Builder other) {
      // Set flags are copied from the source builder, so a field unset there stays unset here and
      // will take its default in build.
      super(other);
      // isValidValue rejects null for a field whose schema has no null branch. Such a field is
      // left unset instead of copied.
      if (isValidValue(fields()[0], other.sendTime)) {
        this.sendTime = data().deepCopy(fields()[0].schema(), other.sendTime);
        fieldSetFlags()[0] = other.fieldSetFlags()[0];
      }
      if (isValidValue(fields()[1], other.startTime)) {
        this.startTime = data().deepCopy(fields()[1].schema(), other.startTime);
        fieldSetFlags()[1] = other.fieldSetFlags()[1];
      }
      if (isValidValue(fields()[2], other.staleTime)) {
        this.staleTime = data().deepCopy(fields()[2].schema(), other.staleTime);
        fieldSetFlags()[2] = other.fieldSetFlags()[2];
      }
      if (isValidValue(fields()[3], other.lat)) {
        this.lat = data().deepCopy(fields()[3].schema(), other.lat);
        fieldSetFlags()[3] = other.fieldSetFlags()[3];
      }
      if (isValidValue(fields()[4], other.lon)) {
        this.lon = data().deepCopy(fields()[4].schema(), other.lon);
        fieldSetFlags()[4] = other.fieldSetFlags()[4];
      }
      if (isValidValue(fields()[5], other.hae)) {
        this.hae = data().deepCopy(fields()[5].schema(), other.hae);
        fieldSetFlags()[5] = other.fieldSetFlags()[5];
      }
      if (isValidValue(fields()[6], other.ce)) {
        this.ce = data().deepCopy(fields()[6].schema(), other.ce);
        fieldSetFlags()[6] = other.fieldSetFlags()[6];
      }
      if (isValidValue(fields()[7], other.le)) {
        this.le = data().deepCopy(fields()[7].schema(), other.le);
        fieldSetFlags()[7] = other.fieldSetFlags()[7];
      }
      if (isValidValue(fields()[8], other.uid)) {
        this.uid = data().deepCopy(fields()[8].schema(), other.uid);
        fieldSetFlags()[8] = other.fieldSetFlags()[8];
      }
      if (isValidValue(fields()[9], other.type)) {
        this.type = data().deepCopy(fields()[9].schema(), other.type);
        fieldSetFlags()[9] = other.fieldSetFlags()[9];
      }
      if (isValidValue(fields()[10], other.coordSource)) {
        this.coordSource = data().deepCopy(fields()[10].schema(), other.coordSource);
        fieldSetFlags()[10] = other.fieldSetFlags()[10];
      }
      if (isValidValue(fields()[11], other.other)) {
        this.other = data().deepCopy(fields()[11].schema(), other.other);
        fieldSetFlags()[11] = other.fieldSetFlags()[11];
      }
      if (isValidValue(fields()[12], other.battery)) {
        this.battery = data().deepCopy(fields()[12].schema(), other.battery);
        fieldSetFlags()[12] = other.fieldSetFlags()[12];
      }
      if (isValidValue(fields()[13], other.ploc)) {
        this.ploc = data().deepCopy(fields()[13].schema(), other.ploc);
        fieldSetFlags()[13] = other.fieldSetFlags()[13];
      }
      if (isValidValue(fields()[14], other.palt)) {
        this.palt = data().deepCopy(fields()[14].schema(), other.palt);
        fieldSetFlags()[14] = other.fieldSetFlags()[14];
      }
      if (isValidValue(fields()[15], other.screenName)) {
        this.screenName = data().deepCopy(fields()[15].schema(), other.screenName);
        fieldSetFlags()[15] = other.fieldSetFlags()[15];
      }
      if (isValidValue(fields()[16], other.groupName)) {
        this.groupName = data().deepCopy(fields()[16].schema(), other.groupName);
        fieldSetFlags()[16] = other.fieldSetFlags()[16];
      }
      if (isValidValue(fields()[17], other.groupRole)) {
        this.groupRole = data().deepCopy(fields()[17].schema(), other.groupRole);
        fieldSetFlags()[17] = other.fieldSetFlags()[17];
      }
      if (isValidValue(fields()[18], other.phone)) {
        this.phone = data().deepCopy(fields()[18].schema(), other.phone);
        fieldSetFlags()[18] = other.fieldSetFlags()[18];
      }
      if (isValidValue(fields()[19], other.speed)) {
        this.speed = data().deepCopy(fields()[19].schema(), other.speed);
        fieldSetFlags()[19] = other.fieldSetFlags()[19];
      }
      if (isValidValue(fields()[20], other.course)) {
        this.course = data().deepCopy(fields()[20].schema(), other.course);
        fieldSetFlags()[20] = other.fieldSetFlags()[20];
      }
      if (isValidValue(fields()[21], other.binary)) {
        this.binary = data().deepCopy(fields()[21].schema(), other.binary);
        fieldSetFlags()[21] = other.fieldSetFlags()[21];
      }
      // hasBinaryBuilder is checked first, so getBinaryBuilder on the source returns its existing
      // builder and does not create one as a side effect. The copy gets its own BinaryBlob
      // builder.
      if (other.hasBinaryBuilder()) {
        this.binaryBuilder = BinaryBlob.newBuilder(other.getBinaryBuilder());
      }
      if (isValidValue(fields()[22], other.ptpUids)) {
        this.ptpUids = data().deepCopy(fields()[22].schema(), other.ptpUids);
        fieldSetFlags()[22] = other.fieldSetFlags()[22];
      }
      if (isValidValue(fields()[23], other.ptpCallsigns)) {
        this.ptpCallsigns = data().deepCopy(fields()[23].schema(), other.ptpCallsigns);
        fieldSetFlags()[23] = other.fieldSetFlags()[23];
      }
    }
    
    /**
     * Creates a Builder by copying an existing GeoEvent instance
     * @param other The existing instance to copy.
     */
  private Builder(GeoEvent other) {
            // Unlike the builder copy, every field that passes isValidValue is marked set. A
            // record field holding null for a non-null schema stays unset and takes its default in
            // build.
            super(GeoEvent.SCHEMA$);
      if (isValidValue(fields()[0], other.sendTime)) {
        this.sendTime = data().deepCopy(fields()[0].schema(), other.sendTime);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.startTime)) {
        this.startTime = data().deepCopy(fields()[1].schema(), other.startTime);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.staleTime)) {
        this.staleTime = data().deepCopy(fields()[2].schema(), other.staleTime);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.lat)) {
        this.lat = data().deepCopy(fields()[3].schema(), other.lat);
        fieldSetFlags()[3] = true;
      }
      if (isValidValue(fields()[4], other.lon)) {
        this.lon = data().deepCopy(fields()[4].schema(), other.lon);
        fieldSetFlags()[4] = true;
      }
      if (isValidValue(fields()[5], other.hae)) {
        this.hae = data().deepCopy(fields()[5].schema(), other.hae);
        fieldSetFlags()[5] = true;
      }
      if (isValidValue(fields()[6], other.ce)) {
        this.ce = data().deepCopy(fields()[6].schema(), other.ce);
        fieldSetFlags()[6] = true;
      }
      if (isValidValue(fields()[7], other.le)) {
        this.le = data().deepCopy(fields()[7].schema(), other.le);
        fieldSetFlags()[7] = true;
      }
      if (isValidValue(fields()[8], other.uid)) {
        this.uid = data().deepCopy(fields()[8].schema(), other.uid);
        fieldSetFlags()[8] = true;
      }
      if (isValidValue(fields()[9], other.type)) {
        this.type = data().deepCopy(fields()[9].schema(), other.type);
        fieldSetFlags()[9] = true;
      }
      if (isValidValue(fields()[10], other.coordSource)) {
        this.coordSource = data().deepCopy(fields()[10].schema(), other.coordSource);
        fieldSetFlags()[10] = true;
      }
      if (isValidValue(fields()[11], other.other)) {
        this.other = data().deepCopy(fields()[11].schema(), other.other);
        fieldSetFlags()[11] = true;
      }
      if (isValidValue(fields()[12], other.battery)) {
        this.battery = data().deepCopy(fields()[12].schema(), other.battery);
        fieldSetFlags()[12] = true;
      }
      if (isValidValue(fields()[13], other.ploc)) {
        this.ploc = data().deepCopy(fields()[13].schema(), other.ploc);
        fieldSetFlags()[13] = true;
      }
      if (isValidValue(fields()[14], other.palt)) {
        this.palt = data().deepCopy(fields()[14].schema(), other.palt);
        fieldSetFlags()[14] = true;
      }
      if (isValidValue(fields()[15], other.screenName)) {
        this.screenName = data().deepCopy(fields()[15].schema(), other.screenName);
        fieldSetFlags()[15] = true;
      }
      if (isValidValue(fields()[16], other.groupName)) {
        this.groupName = data().deepCopy(fields()[16].schema(), other.groupName);
        fieldSetFlags()[16] = true;
      }
      if (isValidValue(fields()[17], other.groupRole)) {
        this.groupRole = data().deepCopy(fields()[17].schema(), other.groupRole);
        fieldSetFlags()[17] = true;
      }
      if (isValidValue(fields()[18], other.phone)) {
        this.phone = data().deepCopy(fields()[18].schema(), other.phone);
        fieldSetFlags()[18] = true;
      }
      if (isValidValue(fields()[19], other.speed)) {
        this.speed = data().deepCopy(fields()[19].schema(), other.speed);
        fieldSetFlags()[19] = true;
      }
      if (isValidValue(fields()[20], other.course)) {
        this.course = data().deepCopy(fields()[20].schema(), other.course);
        fieldSetFlags()[20] = true;
      }
      if (isValidValue(fields()[21], other.binary)) {
        this.binary = data().deepCopy(fields()[21].schema(), other.binary);
        fieldSetFlags()[21] = true;
      }
      // A record holds only a binary value, never a nested builder. Leaving this null makes build
      // use the copied binary.
      this.binaryBuilder = null;
      if (isValidValue(fields()[22], other.ptpUids)) {
        this.ptpUids = data().deepCopy(fields()[22].schema(), other.ptpUids);
        fieldSetFlags()[22] = true;
      }
      if (isValidValue(fields()[23], other.ptpCallsigns)) {
        this.ptpCallsigns = data().deepCopy(fields()[23].schema(), other.ptpCallsigns);
        fieldSetFlags()[23] = true;
      }
    }

    /**
     * Gets the value of the 'sendTime' field.
     * @return The value.
     */
    public long getSendTime() {
      return sendTime;
    }
    
    /**
     * Sets the value of the 'sendTime' field.
     * @param value The value of 'sendTime'.
     * @return This builder.
     */
    public GeoEvent.Builder setSendTime(long value) {
      // validate checks the value against the field's schema before it is stored. The set flag is
      // raised only after that check passes.
      validate(fields()[0], value);
      this.sendTime = value;
      fieldSetFlags()[0] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'sendTime' field has been set.
     * @return True if the 'sendTime' field has been set, false otherwise.
     */
    public boolean hasSendTime() {
      return fieldSetFlags()[0];
    }
    
    /**
     * Clears the value of the 'sendTime' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearSendTime() {
      // Only the flag is reset. The old long stays stored, but build substitutes the schema
      // default of 0.
      fieldSetFlags()[0] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'startTime' field.
     * @return The value.
     */
    public long getStartTime() {
      return startTime;
    }
    
    /**
     * Sets the value of the 'startTime' field.
     * @param value The value of 'startTime'.
     * @return This builder.
     */
    public GeoEvent.Builder setStartTime(long value) {
      validate(fields()[1], value);
      this.startTime = value;
      fieldSetFlags()[1] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'startTime' field has been set.
     * @return True if the 'startTime' field has been set, false otherwise.
     */
    public boolean hasStartTime() {
      return fieldSetFlags()[1];
    }
    
    /**
     * Clears the value of the 'startTime' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearStartTime() {
      fieldSetFlags()[1] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'staleTime' field.
     * @return The value.
     */
    public long getStaleTime() {
      return staleTime;
    }
    
    /**
     * Sets the value of the 'staleTime' field.
     * @param value The value of 'staleTime'.
     * @return This builder.
     */
    public GeoEvent.Builder setStaleTime(long value) {
      validate(fields()[2], value);
      this.staleTime = value;
      fieldSetFlags()[2] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'staleTime' field has been set.
     * @return True if the 'staleTime' field has been set, false otherwise.
     */
    public boolean hasStaleTime() {
      return fieldSetFlags()[2];
    }
    
    /**
     * Clears the value of the 'staleTime' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearStaleTime() {
      fieldSetFlags()[2] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'lat' field.
     * @return The value.
     */
    public double getLat() {
      return lat;
    }
    
    /**
     * Sets the value of the 'lat' field.
     * @param value The value of 'lat'.
     * @return This builder.
     */
    public GeoEvent.Builder setLat(double value) {
      validate(fields()[3], value);
      this.lat = value;
      fieldSetFlags()[3] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'lat' field has been set.
     * @return True if the 'lat' field has been set, false otherwise.
     */
    public boolean hasLat() {
      return fieldSetFlags()[3];
    }
    
    /**
     * Clears the value of the 'lat' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearLat() {
      // lat has no schema default. After clearing, build fails with AvroMissingFieldException
      // unless lat is set again.
      fieldSetFlags()[3] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'lon' field.
     * @return The value.
     */
    public double getLon() {
      return lon;
    }
    
    /**
     * Sets the value of the 'lon' field.
     * @param value The value of 'lon'.
     * @return This builder.
     */
    public GeoEvent.Builder setLon(double value) {
      validate(fields()[4], value);
      this.lon = value;
      fieldSetFlags()[4] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'lon' field has been set.
     * @return True if the 'lon' field has been set, false otherwise.
     */
    public boolean hasLon() {
      return fieldSetFlags()[4];
    }
    
    /**
     * Clears the value of the 'lon' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearLon() {
      fieldSetFlags()[4] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'hae' field.
     * @return The value.
     */
    public double getHae() {
      return hae;
    }
    
    /**
     * Sets the value of the 'hae' field.
     * @param value The value of 'hae'.
     * @return This builder.
     */
    public GeoEvent.Builder setHae(double value) {
      validate(fields()[5], value);
      this.hae = value;
      fieldSetFlags()[5] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'hae' field has been set.
     * @return True if the 'hae' field has been set, false otherwise.
     */
    public boolean hasHae() {
      return fieldSetFlags()[5];
    }
    
    /**
     * Clears the value of the 'hae' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearHae() {
      fieldSetFlags()[5] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'ce' field.
     * @return The value.
     */
    public double getCe() {
      return ce;
    }
    
    /**
     * Sets the value of the 'ce' field.
     * @param value The value of 'ce'.
     * @return This builder.
     */
    public GeoEvent.Builder setCe(double value) {
      validate(fields()[6], value);
      this.ce = value;
      fieldSetFlags()[6] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'ce' field has been set.
     * @return True if the 'ce' field has been set, false otherwise.
     */
    public boolean hasCe() {
      return fieldSetFlags()[6];
    }
    
    /**
     * Clears the value of the 'ce' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearCe() {
      fieldSetFlags()[6] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'le' field.
     * @return The value.
     */
    public double getLe() {
      return le;
    }
    
    /**
     * Sets the value of the 'le' field.
     * @param value The value of 'le'.
     * @return This builder.
     */
    public GeoEvent.Builder setLe(double value) {
      validate(fields()[7], value);
      this.le = value;
      fieldSetFlags()[7] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'le' field has been set.
     * @return True if the 'le' field has been set, false otherwise.
     */
    public boolean hasLe() {
      return fieldSetFlags()[7];
    }
    
    /**
     * Clears the value of the 'le' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearLe() {
      fieldSetFlags()[7] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'uid' field.
     * @return The value.
     */
    public java.lang.String getUid() {
      return uid;
    }
    
    /**
     * Sets the value of the 'uid' field.
     * @param value The value of 'uid'.
     * @return This builder.
     */
    public GeoEvent.Builder setUid(java.lang.String value) {
      validate(fields()[8], value);
      this.uid = value;
      fieldSetFlags()[8] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'uid' field has been set.
     * @return True if the 'uid' field has been set, false otherwise.
     */
    public boolean hasUid() {
      return fieldSetFlags()[8];
    }
    
    /**
     * Clears the value of the 'uid' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearUid() {
      // Reference fields are nulled as well as unflagged, so getUid on the builder returns null
      // until set again.
      uid = null;
      fieldSetFlags()[8] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'type' field.
     * @return The value.
     */
    public java.lang.String getType() {
      return type;
    }
    
    /**
     * Sets the value of the 'type' field.
     * @param value The value of 'type'.
     * @return This builder.
     */
    public GeoEvent.Builder setType(java.lang.String value) {
      validate(fields()[9], value);
      this.type = value;
      fieldSetFlags()[9] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'type' field has been set.
     * @return True if the 'type' field has been set, false otherwise.
     */
    public boolean hasType() {
      return fieldSetFlags()[9];
    }
    
    /**
     * Clears the value of the 'type' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearType() {
      type = null;
      fieldSetFlags()[9] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'coordSource' field.
     * @return The value.
     */
    public java.lang.String getCoordSource() {
      return coordSource;
    }
    
    /**
     * Sets the value of the 'coordSource' field.
     * @param value The value of 'coordSource'.
     * @return This builder.
     */
    public GeoEvent.Builder setCoordSource(java.lang.String value) {
      validate(fields()[10], value);
      this.coordSource = value;
      fieldSetFlags()[10] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'coordSource' field has been set.
     * @return True if the 'coordSource' field has been set, false otherwise.
     */
    public boolean hasCoordSource() {
      return fieldSetFlags()[10];
    }
    
    /**
     * Clears the value of the 'coordSource' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearCoordSource() {
      coordSource = null;
      fieldSetFlags()[10] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'other' field.
     * @return The value.
     */
    public java.lang.String getOther() {
      return other;
    }
    
    /**
     * Sets the value of the 'other' field.
     * @param value The value of 'other'.
     * @return This builder.
     */
    public GeoEvent.Builder setOther(java.lang.String value) {
      validate(fields()[11], value);
      this.other = value;
      fieldSetFlags()[11] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'other' field has been set.
     * @return True if the 'other' field has been set, false otherwise.
     */
    public boolean hasOther() {
      return fieldSetFlags()[11];
    }
    
    /**
     * Clears the value of the 'other' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearOther() {
      other = null;
      fieldSetFlags()[11] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'battery' field.
     * @return The value.
     */
    public int getBattery() {
      return battery;
    }
    
    /**
     * Sets the value of the 'battery' field.
     * @param value The value of 'battery'.
     * @return This builder.
     */
    public GeoEvent.Builder setBattery(int value) {
      validate(fields()[12], value);
      this.battery = value;
      fieldSetFlags()[12] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'battery' field has been set.
     * @return True if the 'battery' field has been set, false otherwise.
     */
    public boolean hasBattery() {
      return fieldSetFlags()[12];
    }
    
    /**
     * Clears the value of the 'battery' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearBattery() {
      // Only the flag is reset. build substitutes the schema default of 0 for battery.
      fieldSetFlags()[12] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'ploc' field.
     * @return The value.
     */
    public java.lang.String getPloc() {
      return ploc;
    }
    
    /**
     * Sets the value of the 'ploc' field.
     * @param value The value of 'ploc'.
     * @return This builder.
     */
    public GeoEvent.Builder setPloc(java.lang.String value) {
      validate(fields()[13], value);
      this.ploc = value;
      fieldSetFlags()[13] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'ploc' field has been set.
     * @return True if the 'ploc' field has been set, false otherwise.
     */
    public boolean hasPloc() {
      return fieldSetFlags()[13];
    }
    
    /**
     * Clears the value of the 'ploc' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearPloc() {
      ploc = null;
      fieldSetFlags()[13] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'palt' field.
     * @return The value.
     */
    public java.lang.String getPalt() {
      return palt;
    }
    
    /**
     * Sets the value of the 'palt' field.
     * @param value The value of 'palt'.
     * @return This builder.
     */
    public GeoEvent.Builder setPalt(java.lang.String value) {
      validate(fields()[14], value);
      this.palt = value;
      fieldSetFlags()[14] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'palt' field has been set.
     * @return True if the 'palt' field has been set, false otherwise.
     */
    public boolean hasPalt() {
      return fieldSetFlags()[14];
    }
    
    /**
     * Clears the value of the 'palt' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearPalt() {
      palt = null;
      fieldSetFlags()[14] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'screenName' field.
     * @return The value.
     */
    public java.lang.String getScreenName() {
      return screenName;
    }
    
    /**
     * Sets the value of the 'screenName' field.
     * @param value The value of 'screenName'.
     * @return This builder.
     */
    public GeoEvent.Builder setScreenName(java.lang.String value) {
      validate(fields()[15], value);
      this.screenName = value;
      fieldSetFlags()[15] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'screenName' field has been set.
     * @return True if the 'screenName' field has been set, false otherwise.
     */
    public boolean hasScreenName() {
      return fieldSetFlags()[15];
    }
    
    /**
     * Clears the value of the 'screenName' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearScreenName() {
      screenName = null;
      fieldSetFlags()[15] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'groupName' field.
     * @return The value.
     */
    public java.lang.String getGroupName() {
      return groupName;
    }
    
    /**
     * Sets the value of the 'groupName' field.
     * @param value The value of 'groupName'.
     * @return This builder.
     */
    public GeoEvent.Builder setGroupName(java.lang.String value) {
      validate(fields()[16], value);
      this.groupName = value;
      fieldSetFlags()[16] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'groupName' field has been set.
     * @return True if the 'groupName' field has been set, false otherwise.
     */
    public boolean hasGroupName() {
      return fieldSetFlags()[16];
    }
    
    /**
     * Clears the value of the 'groupName' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearGroupName() {
      groupName = null;
      fieldSetFlags()[16] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'groupRole' field.
     * @return The value.
     */
    public java.lang.String getGroupRole() {
      return groupRole;
    }
    
    /**
     * Sets the value of the 'groupRole' field.
     * @param value The value of 'groupRole'.
     * @return This builder.
     */
    public GeoEvent.Builder setGroupRole(java.lang.String value) {
      validate(fields()[17], value);
      this.groupRole = value;
      fieldSetFlags()[17] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'groupRole' field has been set.
     * @return True if the 'groupRole' field has been set, false otherwise.
     */
    public boolean hasGroupRole() {
      return fieldSetFlags()[17];
    }
    
    /**
     * Clears the value of the 'groupRole' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearGroupRole() {
      groupRole = null;
      fieldSetFlags()[17] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'phone' field.
     * @return The value.
     */
    public java.lang.String getPhone() {
      return phone;
    }
    
    /**
     * Sets the value of the 'phone' field.
     * @param value The value of 'phone'.
     * @return This builder.
     */
    public GeoEvent.Builder setPhone(java.lang.String value) {
      validate(fields()[18], value);
      this.phone = value;
      fieldSetFlags()[18] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'phone' field has been set.
     * @return True if the 'phone' field has been set, false otherwise.
     */
    public boolean hasPhone() {
      return fieldSetFlags()[18];
    }
    
    /**
     * Clears the value of the 'phone' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearPhone() {
      phone = null;
      fieldSetFlags()[18] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'speed' field.
     * @return The value.
     */
    public double getSpeed() {
      return speed;
    }
    
    /**
     * Sets the value of the 'speed' field.
     * @param value The value of 'speed'.
     * @return This builder.
     */
    public GeoEvent.Builder setSpeed(double value) {
      validate(fields()[19], value);
      this.speed = value;
      fieldSetFlags()[19] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'speed' field has been set.
     * @return True if the 'speed' field has been set, false otherwise.
     */
    public boolean hasSpeed() {
      return fieldSetFlags()[19];
    }
    
    /**
     * Clears the value of the 'speed' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearSpeed() {
      // speed has no default. After clearing, build fails with AvroMissingFieldException unless
      // speed is set again.
      fieldSetFlags()[19] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'course' field.
     * @return The value.
     */
    public double getCourse() {
      return course;
    }
    
    /**
     * Sets the value of the 'course' field.
     * @param value The value of 'course'.
     * @return This builder.
     */
    public GeoEvent.Builder setCourse(double value) {
      validate(fields()[20], value);
      this.course = value;
      fieldSetFlags()[20] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'course' field has been set.
     * @return True if the 'course' field has been set, false otherwise.
     */
    public boolean hasCourse() {
      return fieldSetFlags()[20];
    }
    
    /**
     * Clears the value of the 'course' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearCourse() {
      // course has no default. After clearing, build fails with AvroMissingFieldException unless
      // course is set again.
      fieldSetFlags()[20] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'binary' field.
     * @return The value.
     */
    public BinaryBlob getBinary() {
      return binary;
    }
    
    /**
     * Sets the value of the 'binary' field.
     * @param value The value of 'binary'.
     * @return This builder.
     */
    public GeoEvent.Builder setBinary(BinaryBlob value) {
      validate(fields()[21], value);
      // Dropping any nested builder is required. Otherwise build would ignore this value and build
      // from the stale builder.
      this.binaryBuilder = null;
      this.binary = value;
      fieldSetFlags()[21] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'binary' field has been set.
     * @return True if the 'binary' field has been set, false otherwise.
     */
    public boolean hasBinary() {
      return fieldSetFlags()[21];
    }

    /**
     * Gets the Builder instance for the 'binary' field and creates one if it doesn't exist yet.
     * @return The builder for the 'binary' field.
     */
    public BinaryBlob.Builder getBinaryBuilder() {
      // The nested builder is created lazily. If a binary value is set, the new builder starts
      // from a copy of it; otherwise it starts empty.
      if (binaryBuilder == null) {
        if (hasBinary()) {
          setBinaryBuilder(BinaryBlob.newBuilder(binary));
        } else {
          setBinaryBuilder(BinaryBlob.newBuilder());
        }
      }
      return binaryBuilder;
    }
    
    /**
     * Sets the Builder instance for the 'binary' field
     * @param value The builder instance that must be set.
     * @return This builder.
     */
    public GeoEvent.Builder setBinaryBuilder(BinaryBlob.Builder value) {
      // clearBinary drops the value and its set flag. After this, hasBinary is false while
      // hasBinaryBuilder is true, and build takes the blob from the builder. Passing null leaves
      // neither, so build uses the null default.
      clearBinary();
      binaryBuilder = value;
      return this;
    }
    
    /**
     * Checks whether the 'binary' field has an active Builder instance
     * @return True if the 'binary' field has an active Builder instance
     */
    public boolean hasBinaryBuilder() {
      return binaryBuilder != null;
    }
    
    /**
     * Clears the value of the 'binary' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearBinary() {
      // Both the value and the nested builder are dropped, so build falls back to the null
      // default.
      binary = null;
      binaryBuilder = null;
      fieldSetFlags()[21] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'ptpUids' field.
     * @return The value.
     */
    public java.util.List<java.lang.String> getPtpUids() {
      return ptpUids;
    }
    
    /**
     * Sets the value of the 'ptpUids' field.
     * @param value The value of 'ptpUids'.
     * @return This builder.
     */
    public GeoEvent.Builder setPtpUids(java.util.List<java.lang.String> value) {
      validate(fields()[22], value);
      this.ptpUids = value;
      fieldSetFlags()[22] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'ptpUids' field has been set.
     * @return True if the 'ptpUids' field has been set, false otherwise.
     */
    public boolean hasPtpUids() {
      return fieldSetFlags()[22];
    }
    
    /**
     * Clears the value of the 'ptpUids' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearPtpUids() {
      // ptpUids has no default. After clearing, build fails unless the list is set again.
      ptpUids = null;
      fieldSetFlags()[22] = false;
      return this;
    }
    
    /**
     * Gets the value of the 'ptpCallsigns' field.
     * @return The value.
     */
    public java.util.List<java.lang.String> getPtpCallsigns() {
      return ptpCallsigns;
    }
    
    /**
     * Sets the value of the 'ptpCallsigns' field.
     * @param value The value of 'ptpCallsigns'.
     * @return This builder.
     */
    public GeoEvent.Builder setPtpCallsigns(java.util.List<java.lang.String> value) {
      // Lists are stored by reference. Later changes made by the caller show up in the built
      // record.
      validate(fields()[23], value);
      this.ptpCallsigns = value;
      fieldSetFlags()[23] = true;
      return this; 
    }
    
    /**
     * Checks whether the 'ptpCallsigns' field has been set.
     * @return True if the 'ptpCallsigns' field has been set, false otherwise.
     */
    public boolean hasPtpCallsigns() {
      return fieldSetFlags()[23];
    }
    
    /**
     * Clears the value of the 'ptpCallsigns' field.
     * @return This builder.
     */
    public GeoEvent.Builder clearPtpCallsigns() {
      // ptpCallsigns has no default. After clearing, build fails unless the list is set again.
      ptpCallsigns = null;
      fieldSetFlags()[23] = false;
      return this;
    }
    
    @Override
    public GeoEvent build() {
      try {
        GeoEvent record = new GeoEvent();
        // A field whose flag is false takes the schema default, not the value stored in the
        // builder. Clearing a primitive field therefore has effect even though its stored value is
        // left in place. A field without a default fails here with AvroMissingFieldException.
        record.sendTime = fieldSetFlags()[0] ? this.sendTime : (java.lang.Long) defaultValue(fields()[0]);
        record.startTime = fieldSetFlags()[1] ? this.startTime : (java.lang.Long) defaultValue(fields()[1]);
        record.staleTime = fieldSetFlags()[2] ? this.staleTime : (java.lang.Long) defaultValue(fields()[2]);
        record.lat = fieldSetFlags()[3] ? this.lat : (java.lang.Double) defaultValue(fields()[3]);
        record.lon = fieldSetFlags()[4] ? this.lon : (java.lang.Double) defaultValue(fields()[4]);
        record.hae = fieldSetFlags()[5] ? this.hae : (java.lang.Double) defaultValue(fields()[5]);
        record.ce = fieldSetFlags()[6] ? this.ce : (java.lang.Double) defaultValue(fields()[6]);
        record.le = fieldSetFlags()[7] ? this.le : (java.lang.Double) defaultValue(fields()[7]);
        record.uid = fieldSetFlags()[8] ? this.uid : (java.lang.String) defaultValue(fields()[8]);
        record.type = fieldSetFlags()[9] ? this.type : (java.lang.String) defaultValue(fields()[9]);
        record.coordSource = fieldSetFlags()[10] ? this.coordSource : (java.lang.String) defaultValue(fields()[10]);
        record.other = fieldSetFlags()[11] ? this.other : (java.lang.String) defaultValue(fields()[11]);
        record.battery = fieldSetFlags()[12] ? this.battery : (java.lang.Integer) defaultValue(fields()[12]);
        record.ploc = fieldSetFlags()[13] ? this.ploc : (java.lang.String) defaultValue(fields()[13]);
        record.palt = fieldSetFlags()[14] ? this.palt : (java.lang.String) defaultValue(fields()[14]);
        record.screenName = fieldSetFlags()[15] ? this.screenName : (java.lang.String) defaultValue(fields()[15]);
        record.groupName = fieldSetFlags()[16] ? this.groupName : (java.lang.String) defaultValue(fields()[16]);
        record.groupRole = fieldSetFlags()[17] ? this.groupRole : (java.lang.String) defaultValue(fields()[17]);
        record.phone = fieldSetFlags()[18] ? this.phone : (java.lang.String) defaultValue(fields()[18]);
        record.speed = fieldSetFlags()[19] ? this.speed : (java.lang.Double) defaultValue(fields()[19]);
        record.course = fieldSetFlags()[20] ? this.course : (java.lang.Double) defaultValue(fields()[20]);
        // An active BinaryBlob builder takes precedence over both the binary value and its set
        // flag. setBinary and clearBinary null binaryBuilder for this reason.
        if (binaryBuilder != null) {
          try {
            record.binary = this.binaryBuilder.build();
          } catch (org.apache.avro.AvroMissingFieldException e) {
            // The nested build reports the missing field relative to BinaryBlob. Adding the parent
            // field makes the message name the path through "binary".
            e.addParentField(record.getSchema().getField("binary"));
            throw e;
          }
        } else {
          // The default for binary is null, so an unset binary yields a record with no blob.
          record.binary = fieldSetFlags()[21] ? this.binary : (BinaryBlob) defaultValue(fields()[21]);
        }
        record.ptpUids = fieldSetFlags()[22] ? this.ptpUids : (java.util.List<java.lang.String>) defaultValue(fields()[22]);
        record.ptpCallsigns = fieldSetFlags()[23] ? this.ptpCallsigns : (java.util.List<java.lang.String>) defaultValue(fields()[23]);
        return record;
      } catch (org.apache.avro.AvroMissingFieldException e) {
        throw e;
      } catch (java.lang.Exception e) {
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  /**
   * This writer is built from MODEL$. Because hasCustomCoders returns true, it delegates to
   * customEncode.
   */
  private static final org.apache.avro.io.DatumWriter<GeoEvent>
  WRITER$ = (org.apache.avro.io.DatumWriter<GeoEvent>)MODEL$.createDatumWriter(SCHEMA$);

  /**
   * Java serialization writes plain Avro binary with no schema or fingerprint. readExternal must
   * see exactly SCHEMA$ on the other side.
   */
  @Override public void writeExternal(java.io.ObjectOutput out)
    throws java.io.IOException {
    // SpecificData.getEncoder wraps the ObjectOutput so that Avro binary goes straight into the
    // Java serialization stream.
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  private static final org.apache.avro.io.DatumReader<GeoEvent>
  READER$ = (org.apache.avro.io.DatumReader<GeoEvent>)MODEL$.createDatumReader(SCHEMA$);

  @Override public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException {
    // The record is filled in place, so fields absent from the stream keep whatever values they
    // had before.
    READER$.read(this, SpecificData.getDecoder(in));
  }

  /**
   * Returning true makes the specific datum writer and reader call customEncode and customDecode
   * instead of walking fields through get and put. Those two methods must stay in step with
   * SCHEMA$.
   */
  @Override protected boolean hasCustomCoders() { return true; }

  /**
   * Fields are written strictly in SCHEMA$ order with no field tags. The binary form is
   * positional, so this order must match customDecode and the schema exactly.
   */
  @Override public void customEncode(org.apache.avro.io.Encoder out)
    throws java.io.IOException
  {
    out.writeLong(this.sendTime);

    out.writeLong(this.startTime);

    out.writeLong(this.staleTime);

    out.writeDouble(this.lat);

    out.writeDouble(this.lon);

    out.writeDouble(this.hae);

    out.writeDouble(this.ce);

    out.writeDouble(this.le);

    out.writeString(this.uid);

    out.writeString(this.type);

    out.writeString(this.coordSource);

    out.writeString(this.other);

    out.writeInt(this.battery);

    out.writeString(this.ploc);

    out.writeString(this.palt);

    out.writeString(this.screenName);

    out.writeString(this.groupName);

    out.writeString(this.groupRole);

    out.writeString(this.phone);

    out.writeDouble(this.speed);

    out.writeDouble(this.course);

    // The branch indexes follow the union order in the schema: 0 for null and 1 for BinaryBlob.
    // Swapping the union order in the schema would require swapping these.
    if (this.binary == null) {
      out.writeIndex(0);
      out.writeNull();
    } else {
      out.writeIndex(1);
      this.binary.customEncode(out);
    }

    // The item count is written before the elements are iterated. If the list changes size during
    // iteration, the stream already holds the wrong count. The check after writeArrayEnd turns
    // that into a ConcurrentModificationException, but only after the bytes are out.
    long size9 = this.ptpUids.size();
    out.writeArrayStart();
    out.setItemCount(size9);
    long actualSize10 = 0;
    for (java.lang.String e11: this.ptpUids) {
      actualSize10++;
      out.startItem();
      out.writeString(e11);
    }
    out.writeArrayEnd();
    // For example, if size9 was 3 and the loop saw 4 elements, the header says 3 and a reader
    // would misparse everything after this array, so the write is failed.
    if (actualSize10 != size9)
      throw new java.util.ConcurrentModificationException("Array-size written was " + size9 + ", but element count was " + actualSize10 + ".");

    // This uses the same count-then-verify pattern as ptpUids.
    long size12 = this.ptpCallsigns.size();
    out.writeArrayStart();
    out.setItemCount(size12);
    long actualSize13 = 0;
    for (java.lang.String e14: this.ptpCallsigns) {
      actualSize13++;
      out.startItem();
      out.writeString(e14);
    }
    out.writeArrayEnd();
    if (actualSize13 != size12)
      throw new java.util.ConcurrentModificationException("Array-size written was " + size12 + ", but element count was " + actualSize13 + ".");

  }

  @Override public void customDecode(org.apache.avro.io.ResolvingDecoder in)
    throws java.io.IOException
  {
    // readFieldOrderIfDiff returns null when the writer's field order matches SCHEMA$, so the fast
    // branch below can read all 24 fields in declaration order. Otherwise it returns the reader's
    // fields in the order they appear in the stream, and the loop in the else branch dispatches on
    // each field's position.
    org.apache.avro.Schema.Field[] fieldOrder = in.readFieldOrderIfDiff();
    if (fieldOrder == null) {
      this.sendTime = in.readLong();

      this.startTime = in.readLong();

      this.staleTime = in.readLong();

      this.lat = in.readDouble();

      this.lon = in.readDouble();

      this.hae = in.readDouble();

      this.ce = in.readDouble();

      this.le = in.readDouble();

      this.uid = in.readString();

      this.type = in.readString();

      this.coordSource = in.readString();

      this.other = in.readString();

      this.battery = in.readInt();

      this.ploc = in.readString();

      this.palt = in.readString();

      this.screenName = in.readString();

      this.groupName = in.readString();

      this.groupRole = in.readString();

      this.phone = in.readString();

      this.speed = in.readDouble();

      this.course = in.readDouble();

      // Union branch 0 is "null" and branch 1 is BinaryBlob, following the order in the schema's
      // union. Any other index is handled as null here.
      if (in.readIndex() != 1) {
        in.readNull();
        this.binary = null;
      } else {
        // An existing BinaryBlob is reused and overwritten in place, so a caller that kept a
        // reference from before the read will see the new contents.
        if (this.binary == null) {
          this.binary = new BinaryBlob();
        }
        this.binary.customDecode(in);
      }

      // Avro arrays arrive in blocks. readArrayStart gives the item count of the first block,
      // arrayNext gives the next block's count, and 0 ends the array. The outer loop walks the
      // blocks and the inner loop reads the items of one block.
      long size15 = in.readArrayStart();
      // A list left by an earlier decode is cleared and refilled instead of replaced. Decoding
      // into a reused record therefore mutates any list a caller still holds.
      java.util.List<java.lang.String> a16 = this.ptpUids;
      if (a16 == null) {
        // The cast to int only sizes the new list for the first block. Later blocks still grow the
        // list through add.
        a16 = new SpecificData.Array((int)size15, SCHEMA$.getField("ptpUids").schema());
        this.ptpUids = a16;
      } else a16.clear();
      SpecificData.Array<java.lang.String> ga16 = (a16 instanceof SpecificData.Array ? (SpecificData.Array<java.lang.String>)a16 : null);
      for ( ; 0 < size15; size15 = in.arrayNext()) {
        for ( ; size15 != 0; size15--) {
          // The peeked element is replaced at once by readString. Strings are not reused, only the
          // list that holds them.
          java.lang.String e17 = (ga16 != null ? ga16.peek() : null);
          e17 = in.readString();
          a16.add(e17);
        }
      }

      // This follows the same block rule as ptpUids. For example, blocks of 2 and 1 items followed
      // by a 0 give a list of 3 callsigns.
      long size18 = in.readArrayStart();
      java.util.List<java.lang.String> a19 = this.ptpCallsigns;
      if (a19 == null) {
        a19 = new SpecificData.Array((int)size18, SCHEMA$.getField("ptpCallsigns").schema());
        this.ptpCallsigns = a19;
      } else a19.clear();
      SpecificData.Array<java.lang.String> ga19 = (a19 instanceof SpecificData.Array ? (SpecificData.Array<java.lang.String>)a19 : null);
      for ( ; 0 < size18; size18 = in.arrayNext()) {
        for ( ; size18 != 0; size18--) {
          java.lang.String e20 = (ga19 != null ? ga19.peek() : null);
          e20 = in.readString();
          a19.add(e20);
        }
      }

    } else {
      // The bound 24 is the number of fields in SCHEMA$. fieldOrder holds one entry per reader
      // field, so adding or removing a field means changing this count and the switch together.
      for (int i = 0; i < 24; i++) {
        // pos() is the field's index in SCHEMA$, not its place in the stream. Each case must
        // therefore read the type declared at that index, using the same numbering as get and put.
        switch (fieldOrder[i].pos()) {
        case 0:
          this.sendTime = in.readLong();
          break;

        case 1:
          this.startTime = in.readLong();
          break;

        case 2:
          this.staleTime = in.readLong();
          break;

        case 3:
          this.lat = in.readDouble();
          break;

        case 4:
          this.lon = in.readDouble();
          break;

        case 5:
          this.hae = in.readDouble();
          break;

        case 6:
          this.ce = in.readDouble();
          break;

        case 7:
          this.le = in.readDouble();
          break;

        case 8:
          this.uid = in.readString();
          break;

        case 9:
          this.type = in.readString();
          break;

        case 10:
          this.coordSource = in.readString();
          break;

        case 11:
          this.other = in.readString();
          break;

        case 12:
          this.battery = in.readInt();
          break;

        case 13:
          this.ploc = in.readString();
          break;

        case 14:
          this.palt = in.readString();
          break;

        case 15:
          this.screenName = in.readString();
          break;

        case 16:
          this.groupName = in.readString();
          break;

        case 17:
          this.groupRole = in.readString();
          break;

        case 18:
          this.phone = in.readString();
          break;

        case 19:
          this.speed = in.readDouble();
          break;

        case 20:
          this.course = in.readDouble();
          break;

        case 21:
          // Branch 1 is BinaryBlob and branch 0 is null, as in the in-order branch.
          if (in.readIndex() != 1) {
            in.readNull();
            this.binary = null;
          } else {
            if (this.binary == null) {
              this.binary = new BinaryBlob();
            }
            this.binary.customDecode(in);
          }
          break;

        case 22:
          // This is the same block-by-block array read as the in-order branch, reached when the
          // writer placed ptpUids at a different point in the stream.
          long size21 = in.readArrayStart();
          java.util.List<java.lang.String> a22 = this.ptpUids;
          if (a22 == null) {
            a22 = new SpecificData.Array((int)size21, SCHEMA$.getField("ptpUids").schema());
            this.ptpUids = a22;
          } else a22.clear();
          SpecificData.Array<java.lang.String> ga22 = (a22 instanceof SpecificData.Array ? (SpecificData.Array<java.lang.String>)a22 : null);
          for ( ; 0 < size21; size21 = in.arrayNext()) {
            for ( ; size21 != 0; size21--) {
            java.lang.String e23 = (ga22 != null ? ga22.peek() : null);
              e23 = in.readString();
              a22.add(e23);
            }
          }
          break;

        case 23:
          long size24 = in.readArrayStart();
          java.util.List<java.lang.String> a25 = this.ptpCallsigns;
          if (a25 == null) {
            a25 = new SpecificData.Array((int)size24, SCHEMA$.getField("ptpCallsigns").schema());
            this.ptpCallsigns = a25;
          } else a25.clear();
          SpecificData.Array<java.lang.String> ga25 = (a25 instanceof SpecificData.Array ? (SpecificData.Array<java.lang.String>)a25 : null);
          for ( ; 0 < size24; size24 = in.arrayNext()) {
            for ( ; size24 != 0; size24--) {
            java.lang.String e26 = (ga25 != null ? ga25.peek() : null);
              e26 = in.readString();
              a25.add(e26);
            }
          }
          break;

        default:
          // This is reached only if the resolver reports a position outside 0..23, which means its
          // field list does not describe this schema.
          throw new java.io.IOException("Corrupt ResolvingDecoder.");
        }
      }
    }
  }
}
