package com.bbn.roger.plugin.datastore;

/**
 * This {@link Exception} class thrown on during data store operation 
 * when the underlying datastore fails to parse the supplied filter
 * expression due to grammar.
 * 
 * 
 */
public class DataStoreQueryGrammarException extends Exception {

	private static final long serialVersionUID = -7930777667625576399L;

	/**
	 * Not a subclass of DataStoreException, so callers must catch or declare both.
	 */
	public DataStoreQueryGrammarException(String msg) {
		super(msg);
	}

}
