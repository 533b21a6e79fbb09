package com.bbn.roger.message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Helpers for message metadata: MIME types and file names (the metadata entries "MIME_Type" and
 * "fileName"), and the metadata of a message put back together from several messages.
 * <p>
 * The MIME table is read once from the class path resource {@value #MIME_TABLE_RESOURCE}
 * (mime.types format: a MIME type, then its extensions).
 *
 */
public final class MetadataUtils {
    /**
     * Class path resource holding the MIME table.
     */
    static final String MIME_TABLE_RESOURCE = "/message-mime.types";

    /**
     * Extension used when a file name gives no known MIME type.
     */
    private static final String DEFAULT_EXTENSION = ".bin";

    /**
     * Metadata entries that describe one message's payload or its place among its siblings, so
     * they are not part of the metadata of the combined message.
     */
    private static final Set<String> NON_PARENT_KEYS = new HashSet<>(Arrays.asList(
            Message.MESSAGE_ID_KEY, Message.PARENT_MESSAGE_ID_KEY, "childMessageIndex", "numChildrenCreated",
            "parentMetadata", "fileName", "MIME_Type", "payloadSize"));

    /**
     * The single instance, created on the first getInstance call.
     */
    private static MetadataUtils instance;

    /**
     * Extension (lower case, with the dot) to MIME type (lower case).
     */
    private final Map<String, String> extensionToMimeType = new HashMap<>();

    /**
     * MIME type (lower case) to its main extension (with the dot).
     */
    private final Map<String, String> mimeTypeToExtension = new HashMap<>();

    /**
     * Reads the MIME table.
     *
     * @throws IOException The table is missing or cannot be read.
     */
    private MetadataUtils() throws IOException {
        try (InputStream in = MetadataUtils.class.getResourceAsStream(MIME_TABLE_RESOURCE)) {
            if (in == null) {
                throw new IOException("MIME table resource " + MIME_TABLE_RESOURCE + " not found on the class path");
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                final String[] fields = line.split("\\s+");
                final String mimeType = fields[0].toLowerCase(Locale.ROOT);
                for (int i = 1; i < fields.length; ++i) {
                    final String extension = "." + fields[i].toLowerCase(Locale.ROOT);
                    // The first line listing an extension decides its type; the first extension of
                    // a type is its main one.
                    extensionToMimeType.putIfAbsent(extension, mimeType);
                    mimeTypeToExtension.putIfAbsent(mimeType, extension);
                }
            }
        }
    }

    /**
     * Returns the single instance, reading the MIME table on the first call.
     *
     * @return The instance.
     * @throws IOException The MIME table is missing or cannot be read.
     */
    public static synchronized MetadataUtils getInstance() throws IOException {
        if (instance == null) {
            instance = new MetadataUtils();
        }
        return instance;
    }

    /**
     * Returns the MIME type of a file extension, e.g. "application/zip" for ".zip". Case does not
     * matter, and the leading dot may be left out.
     *
     * @param extension The extension, e.g. ".json".
     * @return The MIME type, or null when the extension is unknown (or empty or null).
     */
    public String getMimeType(final String extension) {
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        final String key = extension.startsWith(".") ? extension : "." + extension;
        return extensionToMimeType.get(key.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the MIME type of a file name from its extension, e.g. "image/png" for
     * "dir/photo.PNG". A name without a known extension gives "application/octet-stream".
     *
     * @param fileName The file name, possibly with directories.
     * @return The MIME type.
     */
    public String getMimeTypeFromFileName(final String fileName) {
        String mimeType = null;
        final int dot = extensionStart(fileName);
        if (dot >= 0) {
            mimeType = getMimeType(fileName.substring(dot));
        }
        return mimeType != null ? mimeType : getMimeType(DEFAULT_EXTENSION);
    }

    /**
     * Returns the main file extension of a MIME type, with the dot, e.g. ".jpg" for "image/jpeg".
     * Parameters such as "; charset=UTF-8" and case are ignored.
     *
     * @param mimeType The MIME type.
     * @return The extension, or "" when the MIME type is unknown or null, so a file name built
     *         with it simply has no extension.
     */
    public String getFileExtension(final String mimeType) {
        final String extension = mimeTypeToExtension.get(baseType(mimeType));
        return extension == null ? "" : extension;
    }

    /**
     * Replaces the extension of a file name with the main extension of the given MIME type, e.g.
     * "photo.png" and "image/jpeg" give "photo.jpg". A name without extension gets one.
     *
     * @param fileName The file name.
     * @param newMimeType The new MIME type.
     * @return The new file name, or null when fileName is null.
     */
    public String changeFileExtension(final String fileName, final String newMimeType) {
        if (fileName == null) {
            return null;
        }
        return removeFileExtension(fileName) + getFileExtension(newMimeType);
    }

    /**
     * Removes the extension (from the last dot of the last path element on) of a file name, e.g.
     * "SearchScenario/a.b.kmz" gives "SearchScenario/a.b". A name without extension is returned
     * unchanged.
     *
     * @param fileName The file name.
     * @return The name without extension, or null when fileName is null.
     */
    public String removeFileExtension(final String fileName) {
        final int dot = extensionStart(fileName);
        return dot >= 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Tells whether the MIME table knows the given MIME type. Parameters such as
     * "; charset=UTF-8" and case are ignored, so "application/json;charset=UTF-8" is valid, while
     * an application specific type such as "application/interface" is not.
     *
     * @param mimeType The MIME type.
     * @return true if the type is known.
     */
    public boolean isValidMimeType(final String mimeType) {
        return mimeTypeToExtension.containsKey(baseType(mimeType));
    }

    /**
     * Builds the metadata of a message put back together from the given messages (e.g. the parts
     * of a split message): the entries that all messages have with equal values, except the ones
     * that describe a single part (message ID, "parentMessageID", "childMessageIndex",
     * "numChildrenCreated", "parentMetadata", "fileName", "MIME_Type", "payloadSize"). When all
     * messages name the same parent ID, the result gets that ID as its message ID. Values are
     * deep copies.
     *
     * @param messages The messages.
     * @return The metadata; empty when no messages are given.
     */
    public Map<String, Object> createParentMetadata(final Message... messages) {
        final Map<String, Object> parentMetadata = new HashMap<>();
        if (messages == null || messages.length == 0) {
            return parentMetadata;
        }
        for (final Map.Entry<String, Object> entry : messages[0].getMetadataDeepCopy().entrySet()) {
            if (NON_PARENT_KEYS.contains(entry.getKey())) {
                continue;
            }
            if (isCommon(entry.getKey(), messages)) {
                parentMetadata.put(entry.getKey(), entry.getValue());
            }
        }

        // A split message's parts all carry the parent's ID as a String.
        final Object parentID = messages[0].getMetadata(Message.PARENT_MESSAGE_ID_KEY);
        if (parentID instanceof String && isCommon(Message.PARENT_MESSAGE_ID_KEY, messages)) {
            try {
                parentMetadata.put(Message.MESSAGE_ID_KEY, UUID.fromString((String) parentID));
            } catch (IllegalArgumentException e) {
                // Not a UUID: the combined message gets a new ID.
            }
        }
        return parentMetadata;
    }

    /**
     * Tells whether all messages have the given key with equal values (arrays compared by content).
     */
    private static boolean isCommon(final String key, final Message[] messages) {
        final Object value = messages[0].getMetadata(key);
        for (int i = 1; i < messages.length; ++i) {
            if (!messages[i].containsMetadata(key) || !Objects.deepEquals(value, messages[i].getMetadata(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The MIME type without parameters, trimmed and in lower case; null stays null.
     */
    private static String baseType(final String mimeType) {
        if (mimeType == null) {
            return null;
        }
        final int semicolon = mimeType.indexOf(';');
        final String base = semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType;
        return base.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Index of the dot that starts the extension of a file name, or -1 when the last path element
     * has no dot (or the name is null).
     */
    private static int extensionStart(final String fileName) {
        if (fileName == null) {
            return -1;
        }
        final int dot = fileName.lastIndexOf('.');
        final int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return dot > separator ? dot : -1;
    }
}
