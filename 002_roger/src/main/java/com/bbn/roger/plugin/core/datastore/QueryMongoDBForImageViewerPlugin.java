package com.bbn.roger.plugin.core.datastore;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.serialization.Serializer;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.Binary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores and looks up image messages in MongoDB for the image viewer.
 *
 */
public class QueryMongoDBForImageViewerPlugin {

	 /**
     * Logging instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryMongoDBForImageViewerPlugin.class);
    
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;

    static {
        CONFIGURATION_ATTRIBUTES = new HashSet<AttributeDescription>();

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
                "user", "username that is used to connect to database", true, String.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
                "password", "password that is used to connect to database", true, String.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
                "dbname", "database name", true, String.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
                "dbhost", "database host", true, String.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
                "dbport", "database port", true, Integer.class, false));

    }




    /** Datastore information **/
    private String dbUser;
    private String dbPassword;
    private String dbName;
    private String dbHost;
    private int dbPort;
    
    /** The MongoDB Client **/
    private MongoClient mongoClient;
    
    /** The MongoDatabase holding the messages collection **/
    private MongoDatabase database;
    
    /** The NAME OF THE COLLECTION in MongoDB to store our messages **/
    public static final String COLLECTION_NAME = "messages";
    
    /** Serializer for storing messages in the datastore. */
    private Serializer serializer;
    

    
    public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException {
    	if (context == null)
    		throw new  InsufficientConfigurationException("Plugin context cannot be null");
    	
    	if(context.getSerializer() == null) 
    		throw new InsufficientConfigurationException("Serializer cannot be null");
    	
    	this.serializer = context.getSerializer();
    	
    	try {
    		/** Mandatory params - Database name, Database host, Database port **/
            dbName = (String) configurationOptions.get("dbname");
            dbHost = (String) configurationOptions.get("dbhost");
            dbPort = (Integer) configurationOptions.get("dbport");
            
    	} catch (ClassCastException | NullPointerException e) {
    		throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
    	}
    	
    	try {
    		/** Optional params - username and password **/
            this.dbUser = (String) configurationOptions.get("user");
            this.dbPassword = (String) configurationOptions.get("password");
            
    	} catch (ClassCastException e) {
    		throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
    	} catch (NullPointerException e) {
    		this.dbUser = null;
            this.dbPassword = null;
    	}
    	
    }
    
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }
    
    
	public void initialize() {
        LOGGER.debug("Start initializing"
            + " DB for ImageViewerPlugin");

        mongoClient = new MongoClient(new ServerAddress(dbHost, dbPort));
        database  = mongoClient.getDatabase(dbName);
        
       LOGGER.debug("Done initializing DB for ImageViewerPlugin.");
   }

	private enum Datatype {
		STRING_TYPE, 	// String, URI  	--> Not allow for numerical comparison
		NUMBER_TYPE, 	// Number, Date 	--> Allow for numerical comparison
		NOT_SEARCHABLE  // Not allow for either numerical or string  
	}
	
	 /**
      * Helper function: Determine the datatype for metadataValue.
   	  */
	 private static Datatype typeOfData(Object metadataValue) {
        String className = metadataValue.getClass().getName();
        /**
         * STRING_TYPE when:
         * - type == String or String[]
         * - type == javax.activation.MimeType
         * - type == [Ljava.net.URI; or java.net.URI
         */
        switch (className){
        	case "java.lang.String":
        	case "[Ljava.lang.String;":
        	case "javax.activation.MimeType":
        	case "[Ljava.net.URI;":
        	case "java.net.URI":
        		return Datatype.STRING_TYPE;
        	
        /**
         * NUMBER_TYPE when:
         * - type == Boolean, Integer or Double, or an array of these
         * - type == java.time.ZonedDateTime --> will be converted to epoch seconds
         * - type == byte[]
         */
        	case "java.lang.Boolean":
        	case "[Ljava.lang.Boolean;":
        	case "java.lang.Integer":
        	case "[Ljava.lang.Integer;":
        	case "java.lang.Double":
        	case "[Ljava.lang.Double;":
		   	case "java.time.ZonedDateTime": 
		   	case "[B":
		   		return Datatype.NUMBER_TYPE;
		   	
		   	default:
		   		return Datatype.NOT_SEARCHABLE;
	        }
	}

	/** 
	 * Casting all numbers in java to double for putting data into mongodb
	 * and replacing all booleans with 0 = false and 1 = true.
	 * return -1 for all other object that are not primitive datatype
	 * **/
	private static double castToNumberToPutInDatabase (Object object) {
		if (object instanceof Number) {
			return ((Number) object).doubleValue();
		}
		else {
			if (object instanceof Boolean) {
				if (object.equals(Boolean.TRUE)) {
					return 1.0;
				}
				else {
					return 0.0;
				}
					
			} else {
				if (object instanceof Byte) {
					return ((Byte) object).doubleValue();
				} else {
					if (object instanceof ZonedDateTime) {
						return ((ZonedDateTime) object).toEpochSecond();
					}
				}
			}
		}
		
		LOGGER.error("Error in castToNumberToPutInDatabase");
		return -1.0;
	}
	
	    
    /**
     * Composes a MongoDB document that maps all metadata fields.
     * 
     * @param message The source message to convert
     */
    private Document fromMessageToDocument (String messageID, Message message) throws IOException, SerializationException {

    		
    		/** Store the whole message as serialized bytes  **/
    		Document document = new Document ("_id", messageID);
    		document.append ("serialized_data", serializer.toBytes(message));
    		
    		/** Also store searchable metadata fields to the DB  **/
    		Set<String> metadataKeys = message.getMetadataKeys();
    		for (String metadataKey : metadataKeys) {
    			Object metadataValue = message.getMetadata(metadataKey);
    			Datatype type = typeOfData(metadataValue);

    			// Not searchable, so not stored as a separate field
    			if (type == Datatype.NOT_SEARCHABLE)
    				continue;
    			
    			Class<?> metadataValueClass = metadataValue.getClass();
    			// primitive type
    			if (!metadataValueClass.isArray()) {
    				if (type == Datatype.STRING_TYPE)
    					document.append(metadataKey, metadataValue.toString());
    				else {
    					double metadataValueNumberForStore = castToNumberToPutInDatabase (metadataValue);
    					document.append (metadataKey, metadataValueNumberForStore);
    				}
    			} else {
    				// array type
        			
        			if (metadataValue instanceof Integer[]) {
        				Integer[] temp =(Integer[]) metadataValue;
        				document.append (metadataKey, new ArrayList<Integer>(Arrays.asList(temp)));
        				
        			} else {
        				if (metadataValue instanceof Double[]) {
        					Double[] temp =(Double[]) metadataValue;
        					document.append (metadataKey, new ArrayList<Double>(Arrays.asList(temp)));
        					
        				} else {
        					if (metadataValue instanceof URI[]) {
        						URI[] temp =(URI[]) metadataValue;
        						ArrayList<String> listOfURIStrings = new ArrayList<String> ();
        						for (URI uri : temp) {
        							listOfURIStrings.add(uri.toString());
        						}
        						document.append (metadataKey, listOfURIStrings);
        						
        					} else {
        						if (metadataValue instanceof String[]) {
        							String[] temp =(String[]) metadataValue;
        							document.append (metadataKey, new ArrayList<String>(Arrays.asList(temp)));
        							
        						} else {
        							if (metadataValue instanceof Boolean[]) {
        								Boolean[] temp =(Boolean[]) metadataValue;
        								ArrayList<Integer> listOfBooleanIntegers = new ArrayList<Integer> ();
        								for (Boolean bool : temp) {
        									listOfBooleanIntegers.add((bool ? 1 : 0));
        								}
        								document.append (metadataKey, listOfBooleanIntegers);
        								
        							} else {
        								// store array in MongoDB directly
        								document.append (metadataKey, metadataValue);
        							}
        						}
        					}
        				}
        			}
        		}
    		}
    		
    		/** Also store the destinations to the document. (even if it is looping back to itself **/
    		ArrayList<String> listOfConnections = new ArrayList<String> ();

    		for (AddressableEntity dest : message.getDestinations()) {
    			listOfConnections.add(dest.toString());
    		}
    		document.append ("dests", listOfConnections);
    		
    		return document;
    }
    
    private Message fromDocumentToMessage (Document document) throws IOException, SerializationException {

    	Binary serializedData = (Binary) document.get("serialized_data");
    	return serializer.fromBytes(serializedData.getData());
    }
    

    /**
     * Persists the given message in MongoDB.
     *
     * @param message The message to persist.
     */
    public void put (String messageID, Message message) throws IOException, SerializationException {
    	Document document = fromMessageToDocument (messageID, message);
    	database.getCollection(COLLECTION_NAME).insertOne(document);
    }

    public void putImage(String filename) throws IOException, SerializationException {
    	  Message message = new Message ();
    	  message.setMetadataValue("filename", filename);
    	  
    	  Path path = Paths.get(filename);
          byte[] data = Files.readAllBytes(path);

          Payload<byte[]> payload = new ByteArrayPayload ();
          payload.setBytes(data);
          message.setPayload (payload);
          
          this.put(message.getMessageID().toString(), message);
    }
    
    /**
     * Retrieve the message in MongoDB with the given ID.
     * This method returns null if not found in datastore.
     *
     * @param messageID The ID to retrieve a message.
     *
     * @return The message that is associated with messageID or null
     * if the message does not exist
     */
    public Message get(String messageID) throws IOException, SerializationException {
    	FindIterable<Document> result = database.getCollection(COLLECTION_NAME).find(new Document ("_id", messageID));
    	Document document = result.first();
    	if (document == null)
    		return null;
    	return fromDocumentToMessage(document);
    }
    
    public Message queryByFileName(String filename) throws IOException, SerializationException {
    	FindIterable<Document> result = database.getCollection(COLLECTION_NAME).find(new Document ("filename", filename));
    	
    	Document document = result.first();
    	if (document == null)
    		return null;
    	
    	return fromDocumentToMessage(document);
    }
    
    
    /** 
     * Returns a list of all stored message IDs.
     * @return the IDs of all documents in the collection
     */
    public List<String> queryAll () {
    	List<String> ret = new ArrayList<String>();
    	FindIterable<Document> results = database.getCollection(COLLECTION_NAME).find(new Document());
    	MongoCursor<Document> iter = results.iterator();
    	while (iter.hasNext()) {
    		Document doc = iter.next();
    		ret.add(doc.getString("_id"));
    	}
    	return ret;
    }

    
    public int clearAllData() throws DataStoreException {
    	 DeleteResult deleteResult = database.getCollection(COLLECTION_NAME).deleteMany(new Document());
    	return (int) deleteResult.getDeletedCount();
    }
}
