/*
 * Checks one file or a directory on each scheduled run and hands the contents of at most one file
 * not yet read to the orchestrator, as a message with a byte-array payload. configure stores the
 * path and the orchestrator, and initialize fetches the MetadataUtils used to derive a MIME type
 * from the file name. execute reads through createMessageFromFile, which adds each file's absolute
 * path to readFiles so this instance emits no file twice.
 */
package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.background.AbstractScheduledPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin is a scheduled plugin that reads a file from disk and generates a message with a
 * byte[] payload containing the contents of that file.
 */
@Plugin(
        author = "Jordan Vale",
        description = "Reads a message from a file or multiple messages from a directory")
public class ReadFromFilePlugin extends AbstractScheduledPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadFromFilePlugin.class);
    public static final Set<AttributeDescription> EMPTY_SET = Collections.emptySet();
    private static final Set<AttributeDescription> CONFIGURATION_ATTRS = new HashSet<>();
    public static final String FILE = "file";

    static {
        CONFIGURATION_ATTRS.add(
                new AttributeDescription(
                        FILE,
                        "file to read message from or directory to read messages from",
                        true,
                        String.class,
                        false));
    }

    private File inFile = null;
    /**
     * Absolute paths already turned into messages; this set is held in memory only and grows by
     * one for each file emitted.
     */
    private Set<String> readFiles = new HashSet<>();
    private Orchestrator orchestrator;
    private MetadataUtils metadataUtils;

    /**
     * This method is called once with all the attributes specified for this plugin. This method is
     * responsible for parsing, verifying, and storing configuration values.
     */
    public void configure(
            Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
        // FILE is declared required, and its value is cast to String here.
        String file = (String) configurationOptions.get(FILE);
        inFile = new File(file);
        orchestrator = context.getOrchestrator();
    }

    /**
     * This should set up anything that needs to be initialized for this instance.
     *
     * @throws RogerInstantiationException when something goes wrong
     */
    @Override
    public void initialize() throws RogerInstantiationException {
        try {
            metadataUtils = MetadataUtils.getInstance();
        } catch (IOException e) {
            throw new RogerInstantiationException(e);
        }
    }

    /**
     * Gets any configuration attributes that are required for this plugin. An optional flag is used
     * to determine if an attribute is optional or not.
     */
    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRS;
    }

    @Override
    public void execute() {
        Message message = null;
        // The type of the path is checked on every run, not only once at configure time.
        if (inFile.isDirectory()) {
            // The filter skips paths already emitted, so only new files are candidates.
            File[] files =
                    inFile.listFiles(
                            fileToFilter ->
                                    !readFiles.contains(fileToFilter.getAbsolutePath()));
            for (File file : files) {
                try {
                    message = createMessageFromFile(file);
                    // At most one message is sent per run; a directory holding three new files
                    // needs three runs to emit them all.
                    break; // just load one message
                } catch (IOException e) {
                    // A failed read moves on to the next candidate in the same run, and the failed
                    // file is not marked as read, so it is tried again on a later run.
                    LOGGER.error("Error reading from file: {}", file.getAbsolutePath(), e);
                }
            }
        } else {
            // A single file is emitted once; if it does not exist yet, the check repeats on every
            // run until it appears.
            if (inFile.exists() && !readFiles.contains(inFile.getAbsolutePath())) {
                try {
                    message = createMessageFromFile(inFile);
                } catch (IOException e) {
                    LOGGER.error("Error reading from file: {}", inFile.getAbsolutePath(), e);
                }
            }
        }
        // The message stays null when nothing new was read, and then the orchestrator is not
        // called.
        if (message != null) {
            orchestrator.messageReceived(message);
        }
    }

    private Message createMessageFromFile(File file) throws IOException {
        LOGGER.debug("Reading file: {}", file.getAbsolutePath());
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[bis.available()];
            bis.read(bytes);
            Map<String, Object> metadata = new HashMap<>();
            String filename = file.getName();
            metadata.put("fileName", filename);
            metadata.put("MIME_Type", metadataUtils.getMimeTypeFromFileName(filename));
            // The path is recorded only after the bytes have been read, so a file whose read
            // throws is not marked.
            readFiles.add(file.getAbsolutePath());
            Message message = new Message(metadata, new ByteArrayPayload(bytes));
            // Files have no upstream connection, so the empty marker stands as the source.
            message.setSource(RogerConnection.getEmptyMarker());
            long time = System.currentTimeMillis();
            // The audit record spans one millisecond from the moment the message is built.
            message.recordProvenanceEvent(
                    new PluginExecutionAuditRecord(this.getClass().getSimpleName(), time, time + 1));
            return message;
        }
    }
}
