package com.bbn.roger.avro.message;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.data.RecordBuilder;
import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.avro.message.BinaryMessageEncoder;
import org.apache.avro.message.SchemaStore;
import org.apache.avro.specific.AvroGenerated;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificRecord;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.avro.specific.SpecificRecordBuilderBase;

@AvroGenerated
public class Rect extends SpecificRecordBase implements SpecificRecord {
  /**
   * SpecificRecordBase makes this record Externalizable. Changing this value breaks reading of
   * Java-serialized Rect streams.
   */
  private static final long serialVersionUID = -5860683044215331672L;
  /**
   * The field order top, left, bottom, right fixes positions 0 to 3. Those positions drive
   * get/put, the builder's fieldSetFlags, customEncode and customDecode, so all of them must
   * change together.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse(
      "{\"type\":\"record\",\"name\":\"Rect\",\"namespace\":\"com.bbn.roger.avro.message\",\"fields\":[{\"name\":\"top\",\"type\":\"double\"},{\"name\":\"left\",\"type\":\"double\"},{\"name\":\"bottom\",\"type\":\"double\"},{\"name\":\"right\",\"type\":\"double\"}]}");

  public static org.apache.avro.Schema getClassSchema() {
    return SCHEMA$;
  }

  /**
   * One model is shared by the encoder, decoder, writer and reader below.
   */
  private static SpecificData MODEL$ = new SpecificData();

  /**
   * The single-object encoding prefixes each payload with a header and the schema fingerprint.
   */
  private static final BinaryMessageEncoder<Rect> ENCODER = new BinaryMessageEncoder<Rect>(MODEL$, SCHEMA$);

  private static final BinaryMessageDecoder<Rect> DECODER = new BinaryMessageDecoder<Rect>(MODEL$, SCHEMA$);

  /**
   * Return the BinaryMessageEncoder instance used by this class.
   *
   * @return the message encoder used by this class
   */
  public static BinaryMessageEncoder<Rect> getEncoder() {
    return ENCODER;
  }

  /**
   * Return the BinaryMessageDecoder instance used by this class.
   *
   * @return the message decoder used by this class
   */
  public static BinaryMessageDecoder<Rect> getDecoder() {
    return DECODER;
  }

  /**
   * Create a new BinaryMessageDecoder instance for this class that uses the specified
   * {@link SchemaStore}.
   *
   * @param resolver a {@link SchemaStore} used to find schemas by fingerprint
   *
   * @return a BinaryMessageDecoder instance for this class backed by the given SchemaStore
   */
  public static BinaryMessageDecoder<Rect> createDecoder(SchemaStore resolver) {
    // The resolver supplies writer schemas by fingerprint when incoming data was written with a
    // schema other than SCHEMA$.
    return new BinaryMessageDecoder<Rect>(MODEL$, SCHEMA$, resolver);
  }

  /** Serializes this Rect to a ByteBuffer. */
  public java.nio.ByteBuffer toByteBuffer() throws java.io.IOException {
    return ENCODER.encode(this);
  }

  /** Deserializes a Rect from a ByteBuffer. */
  public static Rect fromByteBuffer(java.nio.ByteBuffer b) throws java.io.IOException {
    // Expects the header written by toByteBuffer, not raw Avro binary.
    return DECODER.decode(b);
  }

  @Deprecated
  public double top;
  @Deprecated
  public double left;
  @Deprecated
  public double bottom;
  @Deprecated
  public double right;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public Rect() {}

  /**
   * All-args constructor.
   *
   * @param top The new value for top
   * @param left The new value for left
   * @param bottom The new value for bottom
   * @param right The new value for right
   */
  public Rect(Double top, Double left, Double bottom, Double right) {
    // Arguments are boxed, so passing null unboxes into a NullPointerException.
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  public SpecificData getSpecificData() {
    return MODEL$;
  }

  public org.apache.avro.Schema getSchema() {
    return SCHEMA$;
  }

  // Used by DatumWriter. Applications should not call.
  public Object get(int field$) {
    // Values come back boxed as Double. Only indexes 0 to 3 are valid.
    switch (field$) {
      case 0:
        return top;
      case 1:
        return left;
      case 2:
        return bottom;
      case 3:
        return right;
      default:
        throw new AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader. Applications should not call.
  @SuppressWarnings(value = "unchecked")
  public void put(int field$, Object value$) {
    // A null value fails on unboxing and a non-Double value fails on the cast.
    switch (field$) {
      case 0:
        top = (Double) value$;
        break;
      case 1:
        left = (Double) value$;
        break;
      case 2:
        bottom = (Double) value$;
        break;
      case 3:
        right = (Double) value$;
        break;
      default:
        throw new AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'top' field.
   *
   * @return The value of the 'top' field.
   */
  public double getTop() {
    return top;
  }

  /**
   * Sets the value of the 'top' field.
   * @param value the value to set.
   */
  public void setTop(double value) {
    this.top = value;
  }

  /**
   * Gets the value of the 'left' field.
   *
   * @return The value of the 'left' field.
   */
  public double getLeft() {
    return left;
  }

  /**
   * Sets the value of the 'left' field.
   * @param value the value to set.
   */
  public void setLeft(double value) {
    this.left = value;
  }

  /**
   * Gets the value of the 'bottom' field.
   *
   * @return The value of the 'bottom' field.
   */
  public double getBottom() {
    return bottom;
  }

  /**
   * Sets the value of the 'bottom' field.
   * @param value the value to set.
   */
  public void setBottom(double value) {
    this.bottom = value;
  }

  /**
   * Gets the value of the 'right' field.
   *
   * @return The value of the 'right' field.
   */
  public double getRight() {
    return right;
  }

  /**
   * Sets the value of the 'right' field.
   * @param value the value to set.
   */
  public void setRight(double value) {
    this.right = value;
  }

  /**
   * Creates a new Rect RecordBuilder.
   *
   * @return A new Rect RecordBuilder
   */
  public static com.bbn.roger.avro.message.Rect.Builder newBuilder() {
    return new com.bbn.roger.avro.message.Rect.Builder();
  }

  /**
   * Creates a new Rect RecordBuilder by copying an existing Builder.
   *
   * @param other The existing builder to copy.
   *
   * @return A new Rect RecordBuilder
   */
  public static com.bbn.roger.avro.message.Rect.Builder newBuilder(
      com.bbn.roger.avro.message.Rect.Builder other) {
    // A null source yields a fresh builder with every field unset instead of failing.
    if (other == null) {
      return new com.bbn.roger.avro.message.Rect.Builder();
    } else {
      return new com.bbn.roger.avro.message.Rect.Builder(other);
    }
  }

  /**
   * Creates a new Rect RecordBuilder by copying an existing Rect instance.
   *
   * @param other The existing instance to copy.
   *
   * @return A new Rect RecordBuilder
   */
  public static com.bbn.roger.avro.message.Rect.Builder newBuilder(
      com.bbn.roger.avro.message.Rect other) {
    // A null record yields an empty builder. Calling build on it then fails, because no field has
    // a default.
    if (other == null) {
      return new com.bbn.roger.avro.message.Rect.Builder();
    } else {
      return new com.bbn.roger.avro.message.Rect.Builder(other);
    }
  }

  /**
   * RecordBuilder for Rect instances.
   */
  public static class Builder extends SpecificRecordBuilderBase<Rect> implements RecordBuilder<Rect> {

    private double top;
    private double left;
    private double bottom;
    private double right;

    /** Creates a new Builder */
    private Builder() {
      super(SCHEMA$);
    }

    /**
     * Creates a Builder by copying an existing Builder.
     *
     * @param other The existing Builder to copy.
     */
    private Builder(com.bbn.roger.avro.message.Rect.Builder other) {
      super(other);
      // Flags are copied from the source builder, so a field unset there stays unset here and
      // build still treats it as missing.
      if (isValidValue(fields()[0], other.top)) {
        this.top = data().deepCopy(fields()[0].schema(), other.top);
        fieldSetFlags()[0] = other.fieldSetFlags()[0];
      }
      if (isValidValue(fields()[1], other.left)) {
        this.left = data().deepCopy(fields()[1].schema(), other.left);
        fieldSetFlags()[1] = other.fieldSetFlags()[1];
      }
      if (isValidValue(fields()[2], other.bottom)) {
        this.bottom = data().deepCopy(fields()[2].schema(), other.bottom);
        fieldSetFlags()[2] = other.fieldSetFlags()[2];
      }
      if (isValidValue(fields()[3], other.right)) {
        this.right = data().deepCopy(fields()[3].schema(), other.right);
        fieldSetFlags()[3] = other.fieldSetFlags()[3];
      }
    }

    /**
     * Creates a Builder by copying an existing Rect instance
     *
     * @param other The existing instance to copy.
     */
    private Builder(com.bbn.roger.avro.message.Rect other) {
      super(SCHEMA$);
      if (isValidValue(fields()[0], other.top)) {
        this.top = data().deepCopy(fields()[0].schema(), other.top);
        // A record has no notion of an unset field, so every copied field counts as set.
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.left)) {
        this.left = data().deepCopy(fields()[1].schema(), other.left);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.bottom)) {
        this.bottom = data().deepCopy(fields()[2].schema(), other.bottom);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.right)) {
        this.right = data().deepCopy(fields()[3].schema(), other.right);
        fieldSetFlags()[3] = true;
      }
    }

    /**
     * Gets the value of the 'top' field.
     *
     * @return The value.
     */
    public double getTop() {
      return top;
    }

    /**
     * Sets the value of the 'top' field.
     *
     * @param value The value of 'top'.
     *
     * @return This builder.
     */
    public com.bbn.roger.avro.message.Rect.Builder setTop(double value) {
      validate(fields()[0], value);
      this.top = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
     * Checks whether the 'top' field has been set.
     *
     * @return True if the 'top' field has been set, false otherwise.
     */
    public boolean hasTop() {
      return fieldSetFlags()[0];
    }

    /**
     * Clears the value of the 'top' field.
     *
     * @return This builder.
     */
    public com.bbn.roger.avro.message.Rect.Builder clearTop() {
      // Only the flag is cleared. The old value stays in the builder but build ignores it.
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
     * Gets the value of the 'left' field.
     *
     * @return The value.
     */
    public double getLeft() {
      return left;
    }

    /**
     * Sets the value of the 'left' field.
     *
     * @param value The value of 'left'.
     *
     * @return This builder.
     */
    public com.bbn.roger.avro.message.Rect.Builder setLeft(double value) {
      validate(fields()[1], value);
      this.left = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
     * Checks whether the 'left' field has been set.
     *
     * @return True if the 'left' field has been set, false otherwise.
     */
    public boolean hasLeft() {
      return fieldSetFlags()[1];
    }

    /**
     * Clears the value of the 'left' field.
     *
     * @return This builder.
     */
    public com.bbn.roger.avro.message.Rect.Builder clearLeft() {
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
     * Gets the value of the 'bottom' field.
     *
     * @return The value.
     */
    public double getBottom() {
      return bottom;
    }

    /**
     * Sets the value of the 'bottom' field.
     *
     * @param value The value of 'bottom'.
     *
     * @return This builder.
     */
    public com.bbn.roger.avro.message.Rect.Builder setBottom(double value) {
      validate(fields()[2], value);
      this.bottom = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
     * Checks whether the 'bottom' field has been set.
     *
     * @return True if the 'bottom' field has been set, false otherwise.
     */
    public boolean hasBottom() {
      return fieldSetFlags()[2];
    }

    /**
     * Clears the value of the 'bottom' field.
     *
     * @return This builder.
     */
    public com.bbn.roger.avro.message.Rect.Builder clearBottom() {
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
     * Gets the value of the 'right' field.
     *
     * @return The value.
     */
    public double getRight() {
      return right;
    }

    /**
     * Sets the value of the 'right' field.
     *
     * @param value The value of 'right'.
     *
     * @return This builder.
     */
    public com.bbn.roger.avro.message.Rect.Builder setRight(double value) {
      validate(fields()[3], value);
      this.right = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
     * Checks whether the 'right' field has been set.
     *
     * @return True if the 'right' field has been set, false otherwise.
     */
    public boolean hasRight() {
      return fieldSetFlags()[3];
    }

    /**
     * Clears the value of the 'right' field.
     *
     * @return This builder.
     */
    public com.bbn.roger.avro.message.Rect.Builder clearRight() {
      fieldSetFlags()[3] = false;
      return this;
    }

    @Override
    public Rect build() {
      try {
        Rect record = new Rect();
        // An unset field falls back to the schema default. This schema declares none, so building
        // with any field unset fails.
        record.top = fieldSetFlags()[0] ? this.top : (Double) defaultValue(fields()[0]);
        record.left = fieldSetFlags()[1] ? this.left : (Double) defaultValue(fields()[1]);
        record.bottom = fieldSetFlags()[2] ? this.bottom : (Double) defaultValue(fields()[2]);
        record.right = fieldSetFlags()[3] ? this.right : (Double) defaultValue(fields()[3]);
        return record;
      } catch (org.apache.avro.AvroMissingFieldException e) {
        throw e;
      } catch (Exception e) {
        // Any other failure is wrapped in an AvroRuntimeException.
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }

  /**
   * Used only for Java serialization. The stream holds bare Avro binary with no schema, so
   * readExternal assumes the same schema.
   */
  private static final org.apache.avro.io.DatumWriter<Rect> WRITER$ = MODEL$.createDatumWriter(SCHEMA$);

  @Override
  public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
    WRITER$.write(this, SpecificData.getEncoder(out));
  }

  /**
   * Counterpart of WRITER$ for readExternal. It reads with SCHEMA$ as both writer and reader
   * schema.
   */
  @SuppressWarnings("unchecked")
  private static final org.apache.avro.io.DatumReader<Rect> READER$ = MODEL$.createDatumReader(SCHEMA$);

  @Override
  public void readExternal(java.io.ObjectInput in) throws java.io.IOException {
    READER$.read(this, SpecificData.getDecoder(in));
  }

  @Override
  protected boolean hasCustomCoders() {
    // With this flag set, Avro's specific reader and writer call customEncode and customDecode
    // instead of walking the schema. Both must be kept in step with SCHEMA$.
    return true;
  }

  @Override
  public void customEncode(org.apache.avro.io.Encoder out) throws java.io.IOException {
    // Avro writes each double as 8 bytes, so a Rect always encodes to 32 bytes, in schema field
    // order.
    out.writeDouble(this.top);

    out.writeDouble(this.left);

    out.writeDouble(this.bottom);

    out.writeDouble(this.right);

  }

  @Override
  public void customDecode(org.apache.avro.io.ResolvingDecoder in) throws java.io.IOException {
    // A null result means the writer's field order equals this schema's, allowing a straight read.
    // Otherwise the fields come back in the order they were written.
    org.apache.avro.Schema.Field[] fieldOrder = in.readFieldOrderIfDiff();
    if (fieldOrder == null) {
      this.top = in.readDouble();

      this.left = in.readDouble();

      this.bottom = in.readDouble();

      this.right = in.readDouble();

    } else {
      // Reads exactly four fields. pos() maps each written field to this record's position.
      for (int i = 0; i < 4; i++) {
        switch (fieldOrder[i].pos()) {
          case 0:
            this.top = in.readDouble();
            break;

          case 1:
            this.left = in.readDouble();
            break;

          case 2:
            this.bottom = in.readDouble();
            break;

          case 3:
            this.right = in.readDouble();
            break;

          default:
            // Reached only for a position outside 0 to 3, which this schema never produces.
            throw new java.io.IOException("Corrupt ResolvingDecoder.");
        }
      }
    }
  }
}
