/*
 * Avro enum with three symbols. The static and instance accessors both return one schema, which is
 * parsed once when the class loads.
 */
package com.bbn.roger.avro.fig;

import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.specific.AvroGenerated;

@AvroGenerated
public enum BINARY_TYPES implements GenericEnumSymbol<BINARY_TYPES> {
  OTHER, IMAGE, EMPTY;

  /**
   * The symbol order in the schema matches the constant order, so each constant's ordinal equals
   * its Avro symbol index.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse(
      "{\"type\":\"enum\",\"name\":\"BINARY_TYPES\",\"namespace\":\"com.bbn.roger.avro.fig\",\"symbols\":[\"OTHER\",\"IMAGE\",\"EMPTY\"]}");

  public static org.apache.avro.Schema getClassSchema() {
    return SCHEMA$;
  }

  public org.apache.avro.Schema getSchema() {
    return SCHEMA$;
  }
}
