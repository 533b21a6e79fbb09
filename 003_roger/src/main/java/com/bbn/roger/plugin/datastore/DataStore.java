package com.bbn.roger.plugin.datastore;

import com.bbn.roger.message.Message;

import java.util.Map;

/**
 * This interface provides all the methods
 * that datastore must implement to use
 * this plugin type.
 * <p>
 * There are methods to support CRUD operations.
 * 
 * 
 */

public interface DataStore {

	/**
	 * Inserts message into datastore
	 * and returns datastore generated unique ID
	 * 
	 * @param key
	 * @param message
	 * @return
	 * @throws DataStoreException
	 */
	int put(String key, Message message) throws DataStoreException;

	/**
	 * Retrieve message with specified key
	 * 	
	 * @param key
	 * @return
	 * @throws DataStoreException
	 */
	Message get(String key) throws DataStoreException;

	/**
	 * Update message with specified key
	 * 
	 * @param key
	 * @param message
	 * @throws DataStoreException
	 */
	void update(String key, Message message)
			throws DataStoreException;

	/**
	 * A specific language to query the underlying datastore.
	 * All Data Stores must implement this method to reflect 
	 * their custom query language for advanced search query.
	 * <b>
	 * Note: If the datastore is not able to parse the query then it <br>
	 * must throw {@link DataStoreQueryGrammarException}.
	 * 
	 * @param query
	 * @return
	 * @throws DataStoreException, {@link DataStoreQueryGrammarException}
	 */
	Map<String, Message> query(String query) throws DataStoreException, DataStoreQueryGrammarException;

	/**
	 * Delete message with specified key
	 * 
	 * @param key
	 * @throws DataStoreException
	 */
	int removeByKey(String key) throws DataStoreException;

	/**
	 * Implements filter delete functionality based on the filter
	 * expression and returns total number of messages deleted
	 * 
	 * @param filterExpression
	 * @return
	 * @throws DataStoreException, {@link DataStoreQueryGrammarException}
	 */
	int removeByFilter(String filterExpression) throws DataStoreException, DataStoreQueryGrammarException;

	/**
	 * Deletes every message in the datastore and returns how many were deleted
	 * 
	 * @return
	 * @throws DataStoreException
	 */
	int clearAllData() throws DataStoreException;

}
