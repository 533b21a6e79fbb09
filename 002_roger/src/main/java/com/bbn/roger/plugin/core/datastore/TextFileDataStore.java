/*
 * Stores each message as its own UTF-8 JSON file in a configured directory, keyed by message id.
 * The plugin is driven in order: configure reads the serializer and options, initialize creates
 * the directory, and put, update, get, removeByKey and clearAllData then work on files under that
 * directory. fromMessageToDocument builds a BSON Document holding the serialized message bytes,
 * selected metadata and destinations, and get reverses only the serialized bytes. The started flag
 * is only recorded by start and stop; no storage method checks it.
 */
package com.bbn.roger.plugin.core.datastore;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.datastore.DataStorePlugin;
import com.bbn.roger.plugin.datastore.DataStoreQueryGrammarException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.serialization.Serializer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.Binary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "Alex Sample",
		description = "DataStore Plugin that stores messages as files on the filesystem")
public class TextFileDataStore implements DataStorePlugin{

	/**
	 * Option key for the storage directory; configure stores its value in dir.
	 */
	public static final String DIRECTORY_ATTR = "datastore directory";

	// if true data should be removed upon shutdown; if false data should be persisted
	public static final String CLEAR_DATABASE_ON_SHUTDOWN_ATTR = "clear database when shutdown";

	private static final Logger LOGGER = LoggerFactory.getLogger(TextFileDataStore.class);
	/**
	 * Filled once by the static block and returned as the same set by getConfigurationAttributes.
	 */
	private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
	private static final boolean DEFAULT_SHUTDOWN_CLEAR_DATA = false;
	private boolean clearDataOnShutdown = DEFAULT_SHUTDOWN_CLEAR_DATA;
	private boolean started = false;
	private Serializer serializer;
	/**
	 * Holds the configured directory string, cast to String in configure; every file path is built
	 * from dir.toString(), so configure must run before any other storage call.
	 */
	private Object dir;
	private String name;

	static {
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DIRECTORY_ATTR,
				"directory to store data in. This directory should be empty.",
				true, //required
				String.class,
				false // accepts multiple
		));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(CLEAR_DATABASE_ON_SHUTDOWN_ATTR,
				"true: data should be removed from the file system when this plugin is shutdown. "
						+ "Default is "+DEFAULT_SHUTDOWN_CLEAR_DATA,
				false, //required
				Boolean.class,
				false //accepts multiple
		));
	}

	@Override
	public void configure(Map<String, Object> configurationOptions,
						  PluginContext context) throws InsufficientConfigurationException {
		// The serializer check must come before the options are read, since put, update and get
		// all depend on it.
		if (context == null) {
			throw new InsufficientConfigurationException("Plugin context cannot be null");
		}
		if (context.getSerializer() == null) {
			throw new InsufficientConfigurationException("Serializer cannot be null");
		}
		serializer = context.getSerializer();

		// A missing directory option leaves dir null without throwing here. A clear-on-shutdown
		// key that is present but maps to null throws a NullPointerException on unboxing, as does
		// a null options map; both are wrapped below.
		try {
			// get data storage directory
			this.dir = (String) configurationOptions.get(DIRECTORY_ATTR);
			if (configurationOptions.containsKey(CLEAR_DATABASE_ON_SHUTDOWN_ATTR)) {
				this.clearDataOnShutdown =
						(Boolean) configurationOptions.get(CLEAR_DATABASE_ON_SHUTDOWN_ATTR);
			}
		} catch (ClassCastException e) {
			// configuration map had a different type stored than what was expected
			throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
		} catch (NullPointerException e) {
			throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
		}

	}

	public TextFileDataStore() {

	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return CONFIGURATION_ATTRIBUTES;
	}

	@Override
	public void initialize() throws RogerInstantiationException {
		try {
			// Creates missing parent directories too, and does not fail when the directory already
			// exists.
			Files.createDirectories(Paths.get(dir.toString()));
		} catch (IOException e) {
			throw new RogerInstantiationException("Cannot create directory " + dir, e);
		}
	}

	// Each message is one text file in the directory, named by its id, holding its document as JSON.
	private Path fileOf(String messageID) {
		// The id is resolved as a path under dir, so an id containing separators names a nested
		// path.
		return Paths.get(dir.toString(), messageID);
	}

	@Override
	public void update(String messageID, Message message) throws DataStoreException {
		try {
			// Uses the same conversion as put but discards the size estimate.
			Document document = fromMessageToDocument(messageID,message).document;
			// Files.write with no options creates or truncates, so this and put both overwrite any
			// existing file for the id.
			Files.write(fileOf(messageID), document.toJson().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | SerializationException e) {
			throw new DataStoreException(e.getMessage(), e);
		}
	}

	public static void main(String [] args){
	}


	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void start() {
		this.started = true;
	}

	@Override
	public void stop() {
		this.started = false;
	}

	private enum Datatype {
		STRING_TYPE,  // java strings
		NUMBER_TYPE,
		NOT_SEARCHABLE
	}

	private static Datatype typeOfData(Object metadataValue) {
		// Matching is on the exact runtime class name, so subclasses and any type not listed fall
		// to NOT_SEARCHABLE. The "[...;" names are object arrays and "[B" is a primitive byte
		// array.
		String className = metadataValue.getClass().getName();
		switch (className) {
			case "[Ljava.lang.String;":
			case "java.lang.String":
			case "javax.activation.MimeType":
			case "[Ljava.net.URI;":
			case "java.net.URI":
			case "java.util.UUID":
				return Datatype.STRING_TYPE;

			case "[Ljava.lang.Integer;":
			case "java.lang.Integer":
			case "[Ljava.lang.Double;":
			case "java.lang.Double":
			case "[Ljava.lang.Boolean;":
			case "java.lang.Boolean":
			case "java.time.ZonedDateTime":
			case "[B"://byte
				return Datatype.NUMBER_TYPE;

			default: return Datatype.NOT_SEARCHABLE;
		}
	}

	private static double castToNumberToPutInDatabase(Object object) {
		// Turns each number-typed value into one double. For example, Integer 5 becomes 5.0,
		// Boolean true becomes 1, and a ZonedDateTime at one minute past the epoch in UTC becomes
		// 60, its epoch second.
		if (object instanceof Number) {
			return ((Number) object).doubleValue();
		} else if (object instanceof Boolean) {
			if (object.equals(true)) {
				return 1;
			} else {
				return 0;
			}
		} else if (object instanceof Byte) {
			return Double.valueOf((Byte) object);
		} else if (object instanceof ZonedDateTime) {
			return ((ZonedDateTime) object).toEpochSecond();
		} else {
			System.err.println("Error");
			return -1;
		}
	}

	/**
	 * Pairs the built document with the running byte count that put returns to its caller.
	 */
	private static class DocumentAndSize {
		final Document document;
		final int sizeEstimate;

		public DocumentAndSize(Document doc, int size) {
			this.document = doc;
			this.sizeEstimate = size;
		}
	}

	private DocumentAndSize fromMessageToDocument(String messageID, Message message) throws IOException, SerializationException {
		int size = 0;
		// The full serialized message is the only part get reads back; the metadata and
		// destination fields are extra copies inside the JSON.
		byte[] serializedBytes = this.serializer.toBytes(message);
		size += serializedBytes.length;
		Document document = new Document("_id", messageID);
		document.append("serialized_data",serializedBytes);

		// Example size: 100 serialized bytes, a String value "abc" (3 bytes), one number (8) and
		// one 10-byte destination give 121. Integer, Double, String and Boolean arrays add nothing
		// to the count; URI arrays add their string lengths.
		for (String metadataKey : message.getMetadataKeys()) {
			Object metadataValue = message.getMetadata(metadataKey);
			Datatype type = typeOfData(metadataValue);
			if (type == Datatype.NOT_SEARCHABLE) continue;
			Class<?> metadataValueClass = metadataValue.getClass();
			// Array values reach the else branch even when typed NUMBER_TYPE or STRING_TYPE, so
			// castToNumberToPutInDatabase only ever sees single values.
			if (!metadataValueClass.isArray()) {
				if (type == Datatype.STRING_TYPE) {
					String metadataString = metadataValue.toString();
					size += metadataString.getBytes().length;
					document.append(metadataKey, metadataString);
				} else {
					// only support one type of number
					size += Double.BYTES;
					document.append(metadataKey, castToNumberToPutInDatabase(metadataValue));
				}
			} else {
				// is array type
				if (metadataValue instanceof Integer[]) {
					Integer [] temp = (Integer[]) metadataValue;
					document.append(metadataKey, new ArrayList<>(Arrays.asList(temp)));
				} else if (metadataValue instanceof Double[]) {
					Double [] temp = (Double[]) metadataValue;
					document.append(metadataKey, new ArrayList<>(Arrays.asList(temp)));
				} else if (metadataValue instanceof URI[]) {
					URI [] temp = (URI[]) metadataValue;
					ArrayList<String> listOfURIStrings = new ArrayList<String>();
					for (URI uri : temp){
						String uriString = uri.toString();
						size += uriString.getBytes().length;
						listOfURIStrings.add(uriString);
					}
					document.append(metadataKey,listOfURIStrings);
				} else if (metadataValue instanceof String[]) {
					String [] temp = (String[]) metadataValue;
					document.append(metadataKey, new ArrayList<>(Arrays.asList(temp)));
				} else if (metadataValue instanceof Boolean[]) {//Boolean
					Boolean [] temp = (Boolean[]) metadataValue;
					ArrayList<Integer> listOfBooleanIntegers = new ArrayList<Integer>();
					for (Boolean bool : temp){
						// Booleans in arrays are stored as 1 or 0, matching the single-value rule.
						listOfBooleanIntegers.add(bool ? 1 : 0);
					}

					document.append(metadataKey,listOfBooleanIntegers);
				} else {
					// Any remaining array reaches this branch, in practice a byte[], and is
					// appended as is, so BSON writes it as binary.
					document.append(metadataKey, metadataValue);
				}
			}
		}
		// Destinations are stored as their toString forms; an empty destination set still yields
		// an empty "dests" list.
		ArrayList<String> listOfConnections = new ArrayList<String>();
		for (AddressableEntity dest : message.getDestinations()) {
			String destString = dest.toString();
			size += destString.getBytes().length;
			listOfConnections.add(destString);
		}
		document.append("dests", listOfConnections);
		return new DocumentAndSize(document, size);
	}

	private Message fromDocumentToMessage(Document document) throws IOException, SerializationException {
		// Expects the byte field to come back from JSON parsing as a BSON Binary, which holds
		// because put wrote it from a byte array.
		Binary serialized_data = (Binary) document.get("serialized_data" );

		return this.serializer.fromBytes(serialized_data.getData());
	}


	@Override
	public int put(String messageID, Message message) throws DataStoreException {
		try {
			DocumentAndSize docAndSize = fromMessageToDocument(messageID, message);
			Files.write(fileOf(messageID), docAndSize.document.toJson().getBytes(StandardCharsets.UTF_8));
			return docAndSize.sizeEstimate;
		} catch (IOException | SerializationException e) {
			throw new DataStoreException(e.getMessage(), e);
		}
	}

	@Override
	public Message get(String messageID) throws DataStoreException {
		Path file = fileOf(messageID);
		// A missing file yields null rather than an exception, so callers must treat null as not
		// found.
		if (!Files.exists(file)) {
			return null;
		}
		try {
			// Parses the whole file, but only the serialized_data field is used to rebuild the
			// message.
			Document document = Document.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			return fromDocumentToMessage(document);
		} catch (IOException | SerializationException e) {
			throw new DataStoreException(e.getMessage(), e);
		}
	}


	@Override
	public Map<String, Message> query(String DSQLQuery) throws DataStoreException, DataStoreQueryGrammarException {
		Map<String,Message> ret = new HashMap<>();
		// The translator is called on the query text, which may raise a grammar exception; the
		// returned map is empty.
		MongoDBTranslater.translateDSQL2MongoDBQL(DSQLQuery);
		return ret;
	}

	@Override
	public int removeByKey(String key) throws DataStoreException {
		try {
			// Returns 1 if a file was deleted and 0 if none existed for the key.
			return Files.deleteIfExists(fileOf(key)) ? 1 : 0;
		} catch (IOException e) {
			throw new DataStoreException(e.getMessage(), e);
		}
	}

	@Override
	public int removeByFilter(String filter) throws DataStoreException, DataStoreQueryGrammarException {
		return 0;
	}


	@Override
	public boolean isStarted() {
		return this.started;
	}

	@Override
	public void shutdown() {
		// Errors from clearing are logged rather than thrown, so shutdown itself never fails on
		// them.
		if (this.clearDataOnShutdown) {
			try {
				int numMessages = clearAllData();
				LOGGER.info("Shut down text file datastore. Cleared {} messages", numMessages);
			} catch (DataStoreException e) {
				LOGGER.error("Error clearing data", e);
			}
		}
	}

	@Override
	public int clearAllData() throws DataStoreException {
		int count = 0;
		// Counts every entry in the directory, not only files written by this plugin. A non-empty
		// subdirectory makes Files.delete throw, which surfaces as a DataStoreException, and the
		// count so far is lost.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(dir.toString()))) {
			for (Path file : files) {
				Files.delete(file);
				count++;
			}
		} catch (IOException e) {
			throw new DataStoreException(e.getMessage(), e);
		}
		return count;
	}
}
