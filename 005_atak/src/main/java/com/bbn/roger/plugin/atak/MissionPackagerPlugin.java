/*
 * Turns a message's payload into an ATAK mission package. It writes the bytes as one file inside a
 * zip under a random UUID directory and adds a MANIFEST/manifest.xml that lists that file.
 * `handleMessage` then replaces the payload with the zip bytes and sets payloadSize, MIME_Type,
 * fileName, hash and, if configured, callsign. In server mode it also sets an HTTP request URI
 * that uploads the package to TAK Server's mission upload path. `configure` supplies callsign and
 * mode; `initialize` must run before `handleMessage` or `isApplicableTo`, which both use the zip
 * MIME type it resolves.
 */
package com.bbn.roger.plugin.atak;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.atak.manifest.MissionPackageManifest;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**A plugin that creates an ATAK Mission Package.
 * Currently, it simply takes in the byte contents of the message,
 * assuming they make up a file,
 * and this plug-in adds a manifest and zips the file and the manifest
 * into a 'mission package'.
 *
 * This plugin has two main operation modes, one intended for uploading
 * mission packages to TAK server and the other to push
 * mission packages to ATAK
 *
 */
@Plugin(
        author = "Jordan Example",
        description = "A plugin that creates an ATAK Mission Package."
        + " Currently, it simply takes in the byte contents of the message,"
        + " assuming they make up a file, and this plug-in adds a manifest"
        + " and zips the file and the manifest into a 'mission package'."
        + " This plugin has two main operation modes, one intended for uploading"
        + " mission packages to TAK server and the other to push mission packages"
        + " to ATAK"
)
public class MissionPackagerPlugin implements BasePlugin {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(MissionPackagerPlugin.class);
    /**
     * Lower-case "callsign" here, unlike the store plugin's "Callsign" key.
     */
    public static final String CALLSIGN_ATTR_NAME = "callsign";
    public static final String SEND_TO_SERVER_ATTR_NAME = "sending to server";

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES
        = new HashSet<>();
    private static final Set<AttributeDescription> EMPTY_SET = new HashSet<>();
    private static final Set<AttributeDescription> GENERATED_ATTRS
        = new HashSet<>();
    private static final PluginGoal[] GOALS = {
        PluginGoal.TRANSFORM_DATA_TYPE
    };
    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by every `handleMessage`
     * call on the same plugin object. The pattern gives month-day-hourminutesecond with no
     * separator inside the time.
     */
    private final DateFormat DATE_FORMAT
        = new SimpleDateFormat("MM-dd-HHmmss");

    /**
     * Mode used when the configuration lacks "sending to server": packages are built for upload to
     * TAK Server.
     */
    private static final boolean sendToServerDefault = true;

    static {
        CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                        CALLSIGN_ATTR_NAME,
                        "Call sign, representing"
                        + " 'sending' ATAK device, to use in manifest"
                        + " configuration",
                        false,
                        String.class,
                        false
                )
        );

        CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                        SEND_TO_SERVER_ATTR_NAME,
                        "Should this plugin make mission packages for"
                        + " TAK Server (true), or to be"
                        + " pushed out to ATAKs (false). Default is "
                        + sendToServerDefault,
                        false,
                        Boolean.class,
                        false
                )
        );
        // Declares the MIME_Type attribute that `handleMessage` sets to the zip type on every
        // message it packages.
        GENERATED_ATTRS.add(
                new AttributeDescription(
                        "MIME_Type",
                        "This plugin zips content, making the mimetype that"
                        + " of a zip file",
                        true,
                        String.class,
                        false
                )
        );
    }
    private MetadataUtils metadataUtils;
    private String zipMimeType;
    /**
     * When null, the callsign is left out of generated file names, message metadata and the
     * manifest.
     */
    private String callsign = null;
    private boolean sendToServer = sendToServerDefault;

    /** {@inheritDoc} */
    @Override
    public void configure(
            final Map<String, Object> configurationOptions,
            final PluginContext context
            ) throws InsufficientConfigurationException {

        if (configurationOptions.containsKey(CALLSIGN_ATTR_NAME)) {
            LOGGER.info("Setting callsign to: \'"
                    + CALLSIGN_ATTR_NAME + "\'");
            callsign = (String) configurationOptions.get(
                CALLSIGN_ATTR_NAME);

        }
        if (configurationOptions.containsKey(SEND_TO_SERVER_ATTR_NAME)) {
            // The Boolean is unboxed, so a key present with a null value throws
            // NullPointerException.
            sendToServer = (Boolean) configurationOptions
                    .get(SEND_TO_SERVER_ATTR_NAME);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void initialize() throws RogerInstantiationException {
        // zipMimeType is needed by `handleMessage`, `isApplicableTo` and the renaming of the zip
        // file, so this must complete first. An IOException becomes RogerInstantiationException.
        try {
            metadataUtils = MetadataUtils.getInstance();

            zipMimeType = metadataUtils.getMimeType(".zip");
        } catch (IOException e) {
            throw new RogerInstantiationException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    /** {@inheritDoc} */
    @Override
    public void handleMessage(final Message message)
            throws AbstractPluginException {
        // Builds the zip fully in memory, then rewrites the message in place. An IOException
        // during zipping becomes TransformFailedException and leaves the payload unchanged; the
        // hash and URI are only set after the payload is replaced.
        LOGGER.debug("Handling message with id: {}",
                message.getMessageID());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zipOutput = new ZipOutputStream(baos);

        List<String> contents = new ArrayList<>();
        // Stays "unknown name" only when the message has neither fileName nor MIME_Type, a case
        // `isApplicableTo` excludes.
        String contentFileName = "unknown name";
        String zipFileName;

        try {
            // A supplied fileName takes priority. Otherwise the name is generated from the
            // callsign (if any), the current time and the extension MetadataUtils maps the MIME
            // type to.
            if (message.containsMetadata("fileName")) {
                contentFileName = (String) message.getMetadata(
                    "fileName"
                );
            } else if (message.containsMetadata(
                    "MIME_Type")) {
                String mimeType = (String) message.getMetadata(
                        "MIME_Type");

                if (callsign != null) {
                    contentFileName = callsign
                        + DATE_FORMAT.format(new Date())
                        + metadataUtils.getFileExtension(mimeType);
                } else {
                    contentFileName = DATE_FORMAT.format(new Date())
                        + metadataUtils.getFileExtension(mimeType);
                }
            }

            // A fresh UUID directory gives each package a unique entry path. The same path goes
            // into contents so the manifest lists exactly this file.
            String contentDirectory = UUID.randomUUID().toString() + "/";
            String fullPathToFile = contentDirectory + contentFileName;
            contents.add(fullPathToFile);
            ZipEntry e;

            e = new ZipEntry(fullPathToFile);
            zipOutput.putNextEntry(e);
            zipOutput.write(message.getPayload().getBytes());
            zipOutput.closeEntry();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "Message length: {}",
                        message.getPayload().getBytes().length
                );
            }

            // The package name is the content name with its extension swapped for the zip type's,
            // and is used for both the manifest and the fileName metadata.
            zipFileName = metadataUtils.changeFileExtension(
                    contentFileName, zipMimeType);

            String manifest = createManifest(zipFileName, contents);
            e = new ZipEntry("MANIFEST/manifest.xml");
            zipOutput.putNextEntry(e);
            // The manifest is written as UTF-8 after the content entry. `finish()` and `close()`
            // must complete before baos is read so the zip's central directory is included.
            zipOutput.write(manifest.getBytes("UTF8"));
            zipOutput.closeEntry();
            zipOutput.finish();

            zipOutput.flush();
            zipOutput.close();
        } catch (IOException e) {
            throw new TransformFailedException(
                    "IO Exception while creating Mission Package",
                    e);
        }

        // The original payload is replaced here, so earlier payload reads in this method saw the
        // unzipped bytes.
        byte[] newPayload = baos.toByteArray();
        message.setPayload(
                new ByteArrayPayload(newPayload)
        );

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "Message zip size: {}",
                    message.getPayload().getBytes().length
            );
        }
        message.setMetadataValue(
                "payloadSize",
                newPayload.length
        );
        message.setMetadataValue(
                "MIME_Type",
                zipMimeType
        );
        message.setMetadataValue(
                "fileName",
                zipFileName
        );

        if (callsign != null) {
            message.setMetadataValue(
                    "callsign",
                    callsign
            );
        }

        try {
            // The hash covers the whole zip output, manifest included, not just the content file.
            String hash = AtakUtils.sha256(baos.toByteArray());
            message.setMetadataValue(
                    "hash",
                    hash
            );

            // Only in server mode does the message get a request URI. The hash is lower-cased and
            // the file name URL-encoded as UTF-8 so both survive as query parameters.
            if (sendToServer) {
                //NOTE: this hash is of the whole payload
                message.setMetadataValue(
                    HttpRequestMetadata.HTTP_REQUEST_URI.toString(),
                    "/Marti/sync/missionupload"
                    + "?hash=" + hash.toLowerCase()
                    + "&filename=" + URLEncoder.encode(zipFileName, StandardCharsets.UTF_8));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new TransformFailedException("Could not construct URI",
                            e
            );
        }

    }

    /** {@inheritDoc} */
    @Override
    public boolean isApplicableTo(final Message message)
            throws MalformedMetadataException {
        // Selects messages that name a file, or that carry a MIME type other than zip. A message
        // with only a zip MIME_Type is left alone.
        return message.containsMetadata("fileName")
            || 
                (message.containsMetadata("MIME_Type")
                        && !zipMimeType.equals(
                                message.getMetadata(
                                    "MIME_Type")));
    }

    /** {@inheritDoc} */
    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return EMPTY_SET;
    }

    /** {@inheritDoc} */
    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return GENERATED_ATTRS;
    }

    /** {@inheritDoc} */
    @Override
    public PluginGoal[] getGoals() {
        return GOALS.clone();
    }
    /** {@inheritDoc} */
    @Override
    public Map<Class<? extends Payload>,
        Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>,
            Class<? extends Payload>> map = new HashMap<>();
            // Declares that incoming payloads of any type are turned into ByteArrayPayload, which
            // is what `handleMessage` sets.
            map.put(Payload.class, ByteArrayPayload.class);
        return map;
    }


    /**
     * Builds a version 2 manifest with a random id, the package name, the optional callsign, and
     * each content path with a false flag. It adds import-on-receive parameters and marshals the
     * result to an XML string. Any exception is logged and yields null.
     */
    private String createManifest(String name, List<String> contents) {
        UUID id = UUID.randomUUID();

        MissionPackageManifest manifest = new MissionPackageManifest();
        manifest.setVersion(2);
        manifest.addId(id);

        manifest.addParameter("name", name);

        if (callsign != null) {
            manifest.addCallsign(callsign);
        }

        for (String content : contents) {
            manifest.addContent(content, false);
        }

        manifest.addParameter("onReceiveImport", true);
        manifest.addParameter("onReceiveAction", "NEW_OSPPRE_MISSION_PACKAGE_INTENT");

        try {
            Document document = AtakUtils.marshallManifest(manifest);
            return AtakUtils.documentToString(document);
        } catch (Exception e) {
            LOGGER.error("Unable to marshall manifest", e);
            return null;
        }
    }
}
