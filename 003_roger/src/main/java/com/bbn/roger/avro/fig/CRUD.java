/*
 * Avro enum with six symbols. The static accessor and the instance accessor both return the same
 * schema, which is parsed when the class loads.
 */
package com.bbn.roger.avro.fig;

import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.specific.AvroGenerated;

@AvroGenerated
public enum CRUD implements GenericEnumSymbol<CRUD> {
  /**
   * The declaration order must match the schema's symbols list, because Avro encodes an enum value
   * as its symbol index.
   */
  CREATE, READ, UPDATE, DELETE, UNRECOGNIZED, INVALID;

  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse(
      "{\"type\":\"enum\",\"name\":\"CRUD\",\"namespace\":\"com.bbn.roger.avro.fig\",\"symbols\":[\"CREATE\",\"READ\",\"UPDATE\",\"DELETE\",\"UNRECOGNIZED\",\"INVALID\"]}");

  public static org.apache.avro.Schema getClassSchema() {
    return SCHEMA$;
  }

  public org.apache.avro.Schema getSchema() {
    return SCHEMA$;
  }
}
