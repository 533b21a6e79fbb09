package com.bbn.roger.plugin.exception;

/**
 * A base class for exceptions when there's not enough data
 */
public abstract class AbstractInsufficientDataException
    extends AbstractPluginException {

  /**
   * Same value as InsufficientConfigurationException's. Being protected, subclasses may see it.
   */
  protected static final long serialVersionUID = 4972263346031589725L;
  /**
   * The list of missing argument names.
   */
  protected String[] missingArgumentNames;
  
  /**
   * Additional information details about the failure.
   */
  protected String additionalInformation;
  
  /**
   * Constructs a new Insufficient Datastore Configuration Exception with the
   * specified detail message and no cause.
   * 
   * @param m Additional information about the failure.
   */
  public AbstractInsufficientDataException(String m) {
    // This class's additionalInformation hides the final one in AbstractPluginException. Both are
    // set to m here, and subclass code reads this one.
    super(m, null);
    additionalInformation = m;
  }
  
  /**
   * Constructs a new Insufficient Datastore Configuration Exception with the
   * specified cause and an empty detail message. This constructor is useful for
   * insufficient data exceptions that are little more than wrappers for other
   * throwables.
   *
   * @param cause The cause (which is saved for later retrieval by the
   *          getCause() method). (A null value is permitted, and indicates that
   *          the cause is nonexistent or unknown.
   */
  public AbstractInsufficientDataException(Throwable cause) {
    // The parent's message becomes "", while this class's additionalInformation and
    // missingArgumentNames stay null. Subclass messages then show null for them.
    super("", cause); 
  }
  
  /**
   * Constructs a new Insufficient Datastore Configuration Exception with the
   * specified detail message and cause.
   * 
   * @param m Additional information about the failure.
   * @param cause The cause (which is saved for later retrieval by the
   *          getCause() method). (A null value is permitted, and indicates that
   *          the cause is nonexistent or unknown.)
   */
  public AbstractInsufficientDataException(String m, Throwable cause) {
    super(m, cause);
    additionalInformation = m;
  }
  
  /**
   * Constructs a new Insufficient Datastore Configuration Exception with the
   * specified detail message and no cause.
   * 
   * @param m Additional information about the failure.
   */
  public AbstractInsufficientDataException(String m,
      String... missingDatastoreName) {
    // Called with no names, varargs gives an empty array, not null. So missingArgumentNames is
    // null only when null is passed or another constructor is used.
    super(m, null);
    additionalInformation = m; 
    missingArgumentNames = missingDatastoreName;
  }
  
  /**
   * Constructs a new Insufficient Datastore Configuration Exception with the
   * specified detail message and cause.
   * 
   * @param m Additional information about the failure.
   * @param cause The cause (which is saved for later retrieval by the
   *          getCause() method). (A null value is permitted, and indicates that
   *          the cause is nonexistent or unknown.)
   */
  public AbstractInsufficientDataException(String m,
      Throwable cause, String... missingDatastoreName) {
    super(m, cause);
    additionalInformation = m; 
    missingArgumentNames = missingDatastoreName;
  }
  
  
}
