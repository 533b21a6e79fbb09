package com.atakmap;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the TAK protocol-buffer messages (outside code that no registry serves): the
 * {@code GeoEvent} (one CoT event as fields) and the {@code FederatedEvent} that carries it, with
 * the builders and getters the ATAK plug-ins call. The messages are real protocol buffers: they
 * are written with protobuf-java's CodedOutputStream and read back with its CodedInputStream
 * (field numbers as listed on each class; unknown fields are skipped).
 */
public final class Tak {

  private Tak() {
  }

  /**
   * One CoT event. Fields: 1 uid, 2 type, 3 sendTime, 4 startTime, 5 staleTime (ms since the
   * epoch), 6 lat, 7 lon, 8 hae, 9 ce, 10 le, 11 coordSource (the CoT "how"), 12 other (the
   * detail XML), 13 ploc, 14 palt.
   */
  public static final class GeoEvent {
    private final String uid;
    private final String type;
    private final long sendTime;
    private final long startTime;
    private final long staleTime;
    private final double lat;
    private final double lon;
    private final double hae;
    private final double ce;
    private final double le;
    private final String coordSource;
    private final String other;
    private final String ploc;
    private final String palt;

    /**
     * GeoEvent defines no equals or hashCode, so two events with the same field values are unequal
     * here. Messages generated by protobuf-java compare by field values.
     */
    private GeoEvent(final Builder b) {
      uid = b.uid;
      type = b.type;
      sendTime = b.sendTime;
      startTime = b.startTime;
      staleTime = b.staleTime;
      lat = b.lat;
      lon = b.lon;
      hae = b.hae;
      ce = b.ce;
      le = b.le;
      coordSource = b.coordSource;
      other = b.other;
      ploc = b.ploc;
      palt = b.palt;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public String getUid() {
      return uid;
    }

    public String getType() {
      return type;
    }

    public long getSendTime() {
      return sendTime;
    }

    public long getStartTime() {
      return startTime;
    }

    public long getStaleTime() {
      return staleTime;
    }

    public double getLat() {
      return lat;
    }

    public double getLon() {
      return lon;
    }

    public double getHae() {
      return hae;
    }

    public double getCe() {
      return ce;
    }

    public double getLe() {
      return le;
    }

    public String getCoordSource() {
      return coordSource;
    }

    public String getOther() {
      return other;
    }

    void writeTo(final CodedOutputStream out) throws IOException {
      writeString(out, 1, uid);
      writeString(out, 2, type);
      out.writeUInt64(3, sendTime);
      out.writeUInt64(4, startTime);
      out.writeUInt64(5, staleTime);
      out.writeDouble(6, lat);
      out.writeDouble(7, lon);
      out.writeDouble(8, hae);
      out.writeDouble(9, ce);
      out.writeDouble(10, le);
      writeString(out, 11, coordSource);
      writeString(out, 12, other);
      writeString(out, 13, ploc);
      writeString(out, 14, palt);
    }

    public byte[] toByteArray() {
      return Tak.toByteArray(this::writeTo);
    }

    public static GeoEvent parseFrom(final byte[] data) throws InvalidProtocolBufferException {
      return parseFrom(CodedInputStream.newInstance(data));
    }

    static GeoEvent parseFrom(final CodedInputStream in) throws InvalidProtocolBufferException {
      final Builder b = newBuilder();
      try {
        int tag;
        while ((tag = in.readTag()) != 0) {
          switch (tag >>> 3) {
            case 1: b.setUid(in.readString()); break;
            case 2: b.setType(in.readString()); break;
            case 3: b.setSendTime(in.readUInt64()); break;
            case 4: b.setStartTime(in.readUInt64()); break;
            case 5: b.setStaleTime(in.readUInt64()); break;
            case 6: b.setLat(in.readDouble()); break;
            case 7: b.setLon(in.readDouble()); break;
            case 8: b.setHae(in.readDouble()); break;
            case 9: b.setCe(in.readDouble()); break;
            case 10: b.setLe(in.readDouble()); break;
            case 11: b.setCoordSource(in.readString()); break;
            case 12: b.setOther(in.readString()); break;
            case 13: b.setPloc(in.readString()); break;
            case 14: b.setPalt(in.readString()); break;
            default: in.skipField(tag);
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e;
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e);
      }
      return b.build();
    }

    public static final class Builder {
      private String uid = "";
      private String type = "";
      private long sendTime;
      private long startTime;
      private long staleTime;
      private double lat;
      private double lon;
      private double hae;
      private double ce;
      private double le;
      private String coordSource = "";
      private String other = "";
      private String ploc = "";
      private String palt = "";

      private Builder() {
      }

      /**
       * This setter, like every setter of this Builder that takes a String, stores null as given,
       * and writeString then leaves that field out of the bytes. The string setters of builders
       * generated by protobuf-java throw NullPointerException on null instead.
       */
      public Builder setUid(final String value) {
        uid = value;
        return this;
      }

      public Builder setType(final String value) {
        type = value;
        return this;
      }

      public Builder setSendTime(final long value) {
        sendTime = value;
        return this;
      }

      public Builder setStartTime(final long value) {
        startTime = value;
        return this;
      }

      public Builder setStaleTime(final long value) {
        staleTime = value;
        return this;
      }

      public Builder setLat(final double value) {
        lat = value;
        return this;
      }

      public Builder setLon(final double value) {
        lon = value;
        return this;
      }

      public Builder setHae(final double value) {
        hae = value;
        return this;
      }

      public Builder setCe(final double value) {
        ce = value;
        return this;
      }

      public Builder setLe(final double value) {
        le = value;
        return this;
      }

      public Builder setCoordSource(final String value) {
        coordSource = value;
        return this;
      }

      public Builder setOther(final String value) {
        other = value;
        return this;
      }

      public Builder setPloc(final String value) {
        ploc = value;
        return this;
      }

      public Builder setPalt(final String value) {
        palt = value;
        return this;
      }

      public GeoEvent build() {
        return new GeoEvent(this);
      }
    }
  }

  /**
   * The envelope of one event between servers. Field: 1 event (a GeoEvent, length-delimited).
   */
  public static final class FederatedEvent {
    private final GeoEvent event;

    /**
     * FederatedEvent has no equals or hashCode either, so two envelopes holding equal events are
     * still unequal, unlike generated protobuf messages.
     */
    private FederatedEvent(final Builder b) {
      event = b.event;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * This gives null when no event was set or none was parsed. A generated protobuf getter for a
     * message field gives the default instance in that case and never null.
     */
    public GeoEvent getEvent() {
      return event;
    }

    public byte[] toByteArray() {
      return Tak.toByteArray(out -> {
        if (event != null) {
          out.writeByteArray(1, event.toByteArray());
        }
      });
    }

    public static FederatedEvent parseFrom(final byte[] data) throws InvalidProtocolBufferException {
      final CodedInputStream in = CodedInputStream.newInstance(data);
      final Builder b = newBuilder();
      try {
        int tag;
        while ((tag = in.readTag()) != 0) {
          if ((tag >>> 3) == 1) {
            final int limit = in.pushLimit(in.readRawVarint32());
            b.setEvent(GeoEvent.parseFrom(in));
            in.popLimit(limit);
          } else {
            in.skipField(tag);
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e;
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e);
      }
      return b.build();
    }

    public static final class Builder {
      private GeoEvent event;

      private Builder() {
      }

      /**
       * Null is stored as given here, and toByteArray then writes no field 1. A generated
       * builder's setter for a message field throws NullPointerException on null.
       */
      public Builder setEvent(final GeoEvent value) {
        event = value;
        return this;
      }

      public FederatedEvent build() {
        return new FederatedEvent(this);
      }
    }
  }

  private interface FieldWriter {
    void write(CodedOutputStream out) throws IOException;
  }

  private static void writeString(final CodedOutputStream out, final int field, final String value)
      throws IOException {
    if (value != null && !value.isEmpty()) {
      out.writeString(field, value);
    }
  }

  private static byte[] toByteArray(final FieldWriter writer) {
    try {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final CodedOutputStream out = CodedOutputStream.newInstance(bytes);
      writer.write(out);
      out.flush();
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
