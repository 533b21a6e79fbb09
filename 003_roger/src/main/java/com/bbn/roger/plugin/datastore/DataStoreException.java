package com.bbn.roger.plugin.datastore;

/**
 * This {@link Exception} class to be thrown when any of the 
 * operations on data store fails.
 * 
 * 
 */
public class DataStoreException extends Exception {

	private static final long serialVersionUID = -5071112812208091041L;

	/**
	 * The only constructor, so every throw must give a message and may give a cause.
	 */
	public DataStoreException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
