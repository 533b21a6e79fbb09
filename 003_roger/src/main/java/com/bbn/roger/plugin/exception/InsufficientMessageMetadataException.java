/*
 * Signals a message missing required metadata; every constructor only forwards to the
 * insufficient-data base, which stores the detail text and missing argument names, and getMessage
 * assembles them into a fixed sentence.
 */
package com.bbn.roger.plugin.exception;

import java.util.Arrays;

/**
 * An exception for insufficient Metadata on a Roger instance.
 */
public class InsufficientMessageMetadataException extends AbstractInsufficientDataException {
  

  private static final long serialVersionUID = 2571086089452301370L;

  
  public InsufficientMessageMetadataException(String s) {
    super(s);
  }

  public InsufficientMessageMetadataException(Throwable cause) {
    super(cause);
  }
  
  public InsufficientMessageMetadataException(String m, Throwable cause) {
    super(m, cause);
  }

  public InsufficientMessageMetadataException(String m,
      String... missingDatastoreName) {
    super(m, missingDatastoreName);
  }
  
  public InsufficientMessageMetadataException(String m,
      Throwable cause, String... missingDatastoreName) {
    super(m, cause, missingDatastoreName);
  }

  @Override
  public String getMessage() {
    StringBuilder message = new StringBuilder(44);
    // For names {"id", "ts"} and detail "late" the result ends: were missing: [id, ts]. Here's
    // some additional information about the failure: 'late'
    message.append("This message is missing required metadata. The following arguments were missing: ");
    // missingArgumentNames is null when no names were given
    message.append(Arrays.toString(this.missingArgumentNames));
    message.append(".");
    message.append(" Here's some additional information about the failure: '");
    // When built from a cause alone this field is never set, so the text shows 'null'.
    message.append(additionalInformation);
    message.append("'");

    return message.toString();
  }
}
