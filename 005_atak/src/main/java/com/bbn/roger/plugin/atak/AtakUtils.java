/*
 * Static helpers for the text the ATAK plugins exchange: mission package manifests, CoT "b-f-t-r"
 * fileshare events announcing a downloadable package, the hash-bearing download URL, and SHA-256
 * hex digests. A manifest is either concatenated by hand as an XML string, or marshalled from a
 * JAXB-bound object into a DOM Document that documentToString then serializes. The CoT builders
 * take the package hash either precomputed or from the raw bytes through sha256.
 * createMissionPackageURL builds the query form that getMissionPackageHashFromRequest later parses
 * back. sendCotAnnouncementToOrchestrator wraps a finished CoT string in a Message and hands it to
 * the orchestrator.
 */
package com.bbn.roger.plugin.atak;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.atak.manifest.MissionPackageManifest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class AtakUtils {
    public static final Logger LOGGER = LoggerFactory.getLogger(AtakUtils.class);
    /**
     * Separator shared by createMissionPackageURL and getMissionPackageHashFromRequest, so a URL
     * built by one yields its hash back from the other.
     */
    public static final String QMARK_HASH_EQ = "?hash=";
    // String to get from HTTP request to know that this is an ATAK mission package upload
    public static final String TAK_MP_UPLOAD_URL = "/Marti/sync/missionupload";
    /**
     * Event topic on which CotAnnouncementPlugin listens, expecting each event to be a Set of
     * callsign strings.
     */
    public static final String[] TAK_CONTACT_UPDATE = {"TAK", "contacts"};

    /**
     * Builds the manifest by string concatenation; the package name, callsign and entry names go
     * through escapeXml, while the UUID is inserted as printed. With useUIDForParam each Content
     * wraps a uid Parameter equal to the package UID; otherwise each Content is self-closing. An
     * empty list yields an empty Contents element.
     */
    public static String createManifest(UUID mpUID, String missionPackageName, List<String> nameOfContents,
                                        String sendingCallsign, boolean useUIDForParam) {
        StringBuilder manifest = new StringBuilder();
        manifest.append("<MissionPackageManifest version=\"2\">\n<Configuration>\n");
        manifest.append("<Parameter name=\"uid\" value=\"").append(mpUID.toString()).append("\"/>\n");
        manifest.append("<Parameter name=\"name\" value=\"").append(escapeXml(missionPackageName)).append("\"/>\n");
        manifest.append("<Parameter name=\"onReceiveImport\" value=\"true\"/>\n");
        manifest.append("<Parameter name=\"onReceiveAction\" value=\"NEW_OSPPRE_MISSION_PACKAGE_INTENT\"/>\n");
        // A null callsign leaves the callsign Parameter out entirely rather than writing an empty
        // value.
        if (sendingCallsign != null) {
            manifest.append("<Parameter name=\"callsign\" value=\"").append(escapeXml(sendingCallsign)).append("\"/>\n");
        }
        manifest.append("</Configuration><Contents>");
        for (String content : nameOfContents) {
            // For entry "a.cot" this writes <Content ignore="false" zipEntry="a.cot"> with the
            // nested uid Parameter; the else branch writes <Content ignore="false"
            // zipEntry="a.cot"/>.
            if (useUIDForParam) {
                manifest.append("\n<Content ignore=\"false\" zipEntry=\"").append(escapeXml(content)).append("\">");
                manifest.append("\n<Parameter name=\"uid\" value=\"").append(mpUID.toString()).append("\"/>\n");
                manifest.append("</Content>");
            } else {
                manifest.append("\n<Content ignore=\"false\" zipEntry=\"").append(escapeXml(content)).append("\"/>");
            }
        }
        manifest.append("</Contents>\n</MissionPackageManifest>");
        return manifest.toString();
    }

    /**
     * Keeps the nested per-entry uid Parameter by passing true for useUIDForParam.
     */
    public static String createManifest(UUID mpUID, String missionPackageName, List<String> nameOfContents,
                                        String sendingCallsign) {
        return createManifest(mpUID, missionPackageName, nameOfContents, sendingCallsign, true);
    }

    /**
     * Creates a new JAXB context and an empty DOM Document on every call and marshals the manifest
     * into that Document; pass the result to documentToString for text.
     */
    public static Document marshallManifest(MissionPackageManifest missionPackageManifest)
            throws JAXBException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuild = dbf.newDocumentBuilder();
        JAXBContext jaxbContext = JAXBContext.newInstance(MissionPackageManifest.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        Document newDoc = docBuild.newDocument();
        jaxbMarshaller.marshal(missionPackageManifest, newDoc);
        return newDoc;
    }

    /**
     * Turns a W3C Document to a String
     */
    public static String documentToString(Document xmlDoc) throws TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = tf.newTransformer();
        // default operation is for new line after XML Declaration and two space indentation
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // OutputKeys.INDENT alone leaves the indent width to the implementation; this
        // Apache-namespaced key asks for two spaces on transformers that recognize it.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        DOMSource source = new DOMSource(xmlDoc);
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        t.transform(source, result);
        return sw.toString();
    }

    /**
     * Sends the specified message to our orchestrator, adding the requisite information to the message
     * (destinations, provenance). When this function returns, the message has been fed in to Roger for distribution.
     *
     * @param orchestrator              the orchestrator
     * @param cotMimeType               the mime Type of a CoT message
     * @param messageToSend             the String body of the message to send
     * @param destinations              the set of destinations for this message
     * @param additionalProvenanceEvent name of the plugin to record a provenance event for, or null for none
     */
    public static void sendCotAnnouncementToOrchestrator(Orchestrator orchestrator, String cotMimeType,
                                                         String messageToSend, Set<AddressableEntity<?>> destinations, String additionalProvenanceEvent) {
        // An empty destination set only logs a warning; the message is still built and handed to
        // the orchestrator.
        if (destinations.isEmpty()) {
            LOGGER.warn("Destinations set is empty for CoT Announcement!");
        }
        // The body is encoded as UTF-8, so non-ASCII text is encoded the same on every JVM.
        Message message = new Message(new ByteArrayPayload(messageToSend.getBytes(StandardCharsets.UTF_8)));
        message.setMetadataValue("MIME_Type", cotMimeType);
        message.setDestinations(destinations);
        // Start and end of the audit record share one timestamp, so the recorded plugin execution
        // has zero duration.
        if (additionalProvenanceEvent != null) {
            long time = System.currentTimeMillis();
            message.recordProvenanceEvent(new PluginExecutionAuditRecord(additionalProvenanceEvent, time, time));
        }
        // The source is set to the empty connection marker before the message is passed to
        // messageGenerated as EXTERNAL_INTERFACE.
        message.setSource(RogerConnection.getEmptyMarker());
        orchestrator.messageGenerated(message, GeneratedMessageAction.EXTERNAL_INTERFACE);
    }

    /**
     * Builds a CoT fileshare announcement addressed to the given callsigns. One random UUID serves
     * as both the event uid and the ackrequest uid, time and start are the same instant, and the
     * callsign fills both senderUid and senderCallsign. Unlike the six-argument overload, this
     * form has an XML declaration, double-quoted attributes, no isMissionPackage flag, and a marti
     * block.
     */
    public static String createDownloadCotMessage(String filename, long sizeInBytes, String hash,
                                                  String callsign, String missionPackageURL, TimeZone zone, Set<String> contacts) {
        String uid = UUID.randomUUID().toString();
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(zone);
        // 'Z' is a literal, so the formatter always works in UTC. 'SSS' is zero-padded, so
        // 12:00:00 plus 5 ms prints as "12:00:00.005".
        SimpleDateFormat sdf = new SimpleDateFormat();
        // The 'Z' is a literal, so the formatter always works in UTC. 'SSS' is zero-padded, so
        // 12:00:00 plus 5 ms prints as "12:00:00.005".
        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String time = sdf.format(cal.getTime());
        final String start = time;
        // Stale is 60 minutes after time. For example, time 10:15:00.000Z gives stale 11:15:00.000Z.
        cal.add(Calendar.MINUTE, 60);
        final String staleTime = sdf.format(cal.getTime());
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                "<event version=\"2.0\" uid=\"" + uid + "\" type=\"b-f-t-r\" time=\"" + time + "\" start=\"" + start +
                "\" stale=\"" + staleTime + "\" how=\"h-e\">");
        builder.append("<point lat=\"0.00000000\" lon=\"0.00000000\" hae=\"9999999\" ce=\"9999999\" le=\"9999999\"/>");
        builder.append("<detail>");
        builder.append("<fileshare name=\"" + escapeXml(filename) + "\" filename=\"" + escapeXml(filename) +
                "\" sizeInBytes=\"" + sizeInBytes + "\" sha256=\"" + escapeXml(hash) +
                "\" senderUrl=\"" + escapeXml(missionPackageURL) + "\" senderUid=\"" + escapeXml(callsign) +
                "\" senderCallsign=\"" + escapeXml(callsign) + "\"/>");
        builder.append("<ackrequest ackrequested=\"false\" uid=\"" + uid + "\" tag=\"TEST\"/>");
        builder.append("<marti>");
        // One dest element per callsign, in the set's iteration order; an empty set yields an
        // empty marti element.
        for (String contact : contacts) {
            builder.append("<dest callsign=\"").append(escapeXml(contact)).append("\"/>");
        }
        builder.append("</marti>");
        builder.append("</detail>");
        builder.append("</event>");
        return builder.toString();
    }

    /**
     * Builds the same announcement with single-quoted attributes, no XML declaration, no marti
     * destinations, isMissionPackage='true' on the fileshare, and an empty ackrequest endpoint.
     * Timestamps follow the same UTC format and 60-minute stale rule as the overload above.
     */
    public static String createDownloadCotMessage(String filename, long sizeInBytes, String hash,
                                                  String callsign, String missionPackageURL, TimeZone zone) {
        String uid = UUID.randomUUID().toString();
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(zone);
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String time = sdf.format(cal.getTime());
        final String start = time;
        cal.add(Calendar.MINUTE, 60);
        final String staleTime = sdf.format(cal.getTime());
        StringBuilder builder = new StringBuilder();
        builder.append("<event version='2.0' uid='" + uid + "' type='b-f-t-r' time='" + time + "' start='" + start +
                "' stale='" + staleTime + "' how='h-e'>");
        builder.append("<point lat='0.0' lon='0.0' hae='0.0' ce='9999999' le='9999999' />");
        builder.append("<detail>");
        builder.append("<fileshare name='" + escapeXml(filename) + "' filename='" + escapeXml(filename) +
                "' sizeInBytes='" + sizeInBytes + "' sha256='" + escapeXml(hash) +
                "' senderUrl='" + escapeXml(missionPackageURL) + "' senderUid='" + escapeXml(callsign) +
                "' senderCallsign='" + escapeXml(callsign) + "' isMissionPackage='true'/>");
        builder.append("<ackrequest ackrequested='false' uid='" + uid + "' tag='TEST' endpoint=''/>");
        builder.append("</detail>");
        builder.append("</event>");
        return builder.toString();
    }

    /**
     * Derives size and hash from the package bytes and delegates to the six-argument overload; a
     * 2048-byte package gives sizeInBytes="2048" and a 64-character hex sha256.
     */
    public static String createDownloadCotMessage(String filename, byte[] missionPackageBytes, String callsign,
                                                  String missionPackageURL, TimeZone zone)
            throws NoSuchAlgorithmException {
        long sizeInBytes = missionPackageBytes.length;
        String hash = sha256(missionPackageBytes);
        return createDownloadCotMessage(filename, sizeInBytes, hash, callsign, missionPackageURL, zone);
    }

    /**
     * Replaces the five XML special characters so a value can sit inside single- or double-quoted
     * attributes; for example Tom's "A&B" becomes Tom&apos;s &quot;A&amp;B&quot;. A null value
     * returns null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The hash is appended without URL encoding; endpoint "/Marti/sync/content" and hash "ab12"
     * give "/Marti/sync/content?hash=ab12".
     */
    public static String createMissionPackageURL(String missionPackageEndpoint, String hash) {
        return missionPackageEndpoint + QMARK_HASH_EQ + hash;
    }

    /**
     * Expects a JSON object whose "data" array holds entries with a "callsign" field; the set
     * collapses repeated callsigns.
     */
    public static Set<String> getCallsignsFromContactList(String contactList) throws JsonProcessingException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonTree = mapper.readTree(contactList);
        JsonNode data = jsonTree.get("data");
        Set<String> contacts = new HashSet<>();
        for (int i = 0; i < data.size(); i++) {
            JsonNode entry = data.get(i);
            contacts.add(entry.get("callsign").textValue());
        }
        return contacts;
    }

    /**
     * Gets the part of the request that includes the hash from the client and
     * removes all other details of the request.
     * <p>
     * Request typically looks like:
     * /Marti/sync/content?hash=&lt;hash&gt;...
     *
     * @return the hash, or null if the request contains no hash
     */
    public static String getMissionPackageHashFromRequest(String request) {
        String returnValue = null;
        // Only the first "?hash=" counts. Tracing "/Marti/sync/content?hash=abc&name=x": the start
        // index lands just after "?hash=", leaving "abc&name=x", which is cut at the first '&' to
        // "abc". With no '&' the whole remainder is returned.
        if (request.contains(QMARK_HASH_EQ)) {
            int startHashIndex = request.indexOf(QMARK_HASH_EQ) + QMARK_HASH_EQ.length();
            String startingFromHash = request.substring(startHashIndex);
            if (startingFromHash.contains("&")) {
                int endHashIndex = startingFromHash.indexOf('&');
                returnValue = startingFromHash.substring(0, endHashIndex);
            } else {
                returnValue = startingFromHash;
            }
        } else {
            LOGGER.error("Request {} did not contain {}", request, QMARK_HASH_EQ);
        }
        return returnValue;
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, so always 64 characters.
     */
    public static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(bytes);
        byte[] hash = md.digest();
        md.reset();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff turns the signed byte into 0 to 255; values below 0x10 get a
            // leading zero, so byte 0x0a prints as "0a" rather than "a" and every byte keeps its
            // two-character slot.
            if ((0xff & hash[i]) < 0x10) {
                hexString.append("0" + Integer.toHexString((0xFF & hash[i])));
            } else {
                hexString.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        return hexString.toString();
    }

}
