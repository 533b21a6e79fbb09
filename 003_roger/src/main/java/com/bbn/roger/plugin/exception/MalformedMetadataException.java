/*
 * Reports required metadata that is present but wrongly formatted; its one constructor takes
 * detail text, a cause and the names of the offending arguments, and getLocalizedMessage renders
 * them into a fixed sentence.
 */
package com.bbn.roger.plugin.exception;

import java.util.Arrays;

/**
 * A {@link AbstractInsufficientDataException} for when required metadata is present but malformed
 */
public class MalformedMetadataException extends AbstractInsufficientDataException {
  private static final long serialVersionUID = 4972263346031589726L;

  public MalformedMetadataException(String m, Throwable cause, String... missingDatastoreName) {
    super(m, cause, missingDatastoreName);
  }

  @Override
  public String getLocalizedMessage() {
    StringBuilder message = new StringBuilder(44);
    message.append("Required Metadata was malformed. The following arguments were provided, but in the wrong format: ");
    // Arrays.asList prints the names in brackets, so {"lat", "lon"} becomes [lat, lon].
    message.append(Arrays.asList(this.missingArgumentNames));
    message.append(".");
    message.append(" Here's some additional information about the failure: '");
    message.append(additionalInformation);
    message.append("'");

    return message.toString(); }
}
