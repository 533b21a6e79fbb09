package com.bbn.roger.reporting;

/**
 * Enum representing the status of a message.
 */
public enum MessageStatus {
  /**
   * Declaration order fixes ordinal() and compareTo, so reordering changes both.
   */
  NEW, // Message is new, just created
  CLONE, // Message is a clone of existing message
  UPDATE, // This message has been modified
  SENT, // Ths message has been sent
  FAILURE, // Message could not be sent
  DISPOSE // Message should be disposed
}
