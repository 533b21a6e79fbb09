/*
 * Builds Cursor-on-Target XML event strings by taking one of three fixed templates and filling its
 * xxxNAMExxx placeholders with String.replace, one placeholder at a time. Chat,
 * situational-awareness, simple typed-point and point-of-interest events each come from a static
 * factory method. Caller text goes through escapeXml first, and numbers go through
 * Double.toString. The time, start and stale values are stamped at call time by getCurrentDate and
 * getStaleDate. A random id created once when the class loads is the sender id for both chat and
 * situational-awareness events, so those two kinds of event carry the same id.
 */
package com.bbn.roger.osppre;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Creates various CoT messages related to chat
 * 
 */
public class ChatMessageCreator {

    /**
     * Chat template: the event uid joins the sender id and a per-message id with a dot.
     * xxxDATETIMExxx appears three times, and one String.replace call fills all three.
     */
    private static final String COT_CHAT_TEMPLATE = 
            "<event version=\"2.0\" " + 
            "uid=\"xxxSRC_UIDxxx.xxxMSG_UIDxxx\" " +
            "type=\"b-t-f\" " +
            "time=\"xxxDATETIMExxx\" " +
            "start=\"xxxDATETIMExxx\" " + 
            "stale=\"xxxSTALE_DATETIMExxx\" " +
            "how=\"h-g-i-g-o\"><point lat=\"0.0\" lon=\"0.0\" hae=\"0.0\" ce=\"9999999\" le=\"9999999.0\"/><detail><__chat "+
            "parent=\"RootContactGroup\" " +
            "groupOwner=\"false\" " +
            "chatroom=\"xxxSRC_UIDxxx\" " +
            "id=\"xxxSRC_UIDxxx\" " +
            "senderCallsign=\"xxxSENDER_CALLSIGNxxx\"><chatgrp " +
            "uid0=\"xxxDEST_UIDxxx\" " +
            "uid1=\"xxxSRC_UIDxxx\"/></__chat><remarks " +
            "time=\"xxxDATETIMExxx\" " +
            "source=\"xxxSRC_UIDxxx\">xxxMESSAGExxx</remarks></detail></event>";
    
    /**
     * Situational-awareness template, also used for points of interest. Position, speed, type and
     * remarks are placeholders, while the icon set, group, battery and course are fixed.
     */
    private static final String COT_SA_TEMPLATE = 
            "<event version=\"2.0\" " +
            "uid=\"xxxMSG_UIDxxx\" " +
            "type=\"xxxTYPExxx\" " +
            "time=\"xxxDATETIMExxx\" " +
            "start=\"xxxDATETIMExxx\" " +
            "stale=\"xxxSTALE_DATETIMExxx\" " +
            "how=\"m-g\">" +
            "<point lat=\"xxxLATxxx\" lon=\"xxxLONxxx\" hae=\"xxxHAExxx\" ce=\"9999999\" le=\"9999999.0\"/>" +
            "<detail>" +
            "<archive/>" +
            "<usericon iconsetpath=\"COT_MAPPING_2525B/\"/>" +
            "<contact endpoint=\"*:-1:stcp\" callsign=\"xxxSENDER_CALLSIGNxxx\"/>" +
            "<uid nett=\"XX\" Droid=\"xxxSENDER_CALLSIGNxxx\"/>" +
            "<precisionlocation altsrc=\"GPS\" geopointsrc=\"GPS\"/>" +
            "<__group role=\"Team Member\" name=\"Cyan\"/>" +
            "<status battery=\"80\"/><track course=\"0\" speed=\"xxxSPEEDxxx\"/>" +
            "<remarks>xxxDETAILxxx</remarks>" +
            "</detail>" +
            "</event>";
    
    /**
     * Minimal typed-point template with no speed, remarks or group, filled only by
     * createSimpleCoTForType.
     */
    private static final String COT_SIMPLE = 
            "<event version=\"2.0\" " +
            "uid=\"xxxMSG_UIDxxx\" " +
            "type=\"xxxTYPExxx\" " +
            "time=\"xxxDATETIMExxx\" " +
            "start=\"xxxDATETIMExxx\" " +
            "stale=\"xxxSTALE_DATETIMExxx\" " +
            "how=\"m-r\">" +
            "<point lat=\"xxxLATxxx\" lon=\"xxxLONxxx\" hae=\"xxxHAExxx\" ce=\"9999999\" le=\"9999999.0\"/>" +
            "<detail>" +
            "<contact endpoint=\"*:-1:stcp\" callsign=\"xxxSENDER_CALLSIGNxxx\"/>" +
            "<usericon iconsetpath='COT_MAPPING_2525B/'/>" +
            "<uid/>" +
            "</detail>" +
            "</event>";
    
    
    /**
     * CoT type codes placed in the template's type attribute; createCoTSAMessgae always uses
     * TYPE_DEFAULT.
     */
    public static final String TYPE_FRIENDLY_AIR = "a-f-A";
    public static final String TYPE_FRIENDLY_AIR_CSAR = "a-f-A-M-F-H";
    
    public static final String TYPE_UNKNOWN_GROUND = "a-u-G";
    public static final String TYPE_FRIENDLY_GROUND = "a-f-G";
    public static final String TYPE_HOSTILE_GROUND = "a-h-G";
    public static final String TYPE_DEFAULT = "a-f-G-U-C";
    
    
    
    /**
     * Placeholder tokens must match their spelling in the templates exactly, or replace finds
     * nothing and the token stays in the output.
     */
    private static final String MSG_UID = "xxxMSG_UIDxxx";
    private static final String DATETIME = "xxxDATETIMExxx";
    private static final String STALE_DATETIME = "xxxSTALE_DATETIMExxx";
    private static final String DEST_CALLSIGN = "xxxDEST_CALLSIGNxxx";
    private static final String SENDER_CALLSIGN = "xxxSENDER_CALLSIGNxxx";
    private static final String SRC_UID = "xxxSRC_UIDxxx";
    private static final String DEST_UID = "xxxDEST_UIDxxx";
    private static final String MESSAGE = "xxxMESSAGExxx";
    private static final String LAT = "xxxLATxxx";
    private static final String LON = "xxxLONxxx";
    private static final String HAE = "xxxHAExxx";
    private static final String SPEED = "xxxSPEEDxxx";
    private static final String TYPE = "xxxTYPExxx";
    private static final String DETAIL = "xxxDETAILxxx";
    private static final String COURSE = "xxxCOURSExxx";
    
    
    /**
     * Created once per class load, so every chat and situational-awareness event keeps this same
     * sender id for the life of the loaded class.
     */
    private static final String SRC_UID_VALUE = UUID.randomUUID().toString();

    
    /**
     * Each call gets a fresh message id while the source id stays fixed, so the uid comes out as
     * sender-id.random-id. The destination uid fills chatgrp uid0 and the sender id fills uid1.
     * The message is substituted last, so no later replace rescans its text.
     */
    public static String createCoTChatMessage(String destinationCallsign, String senderCallsign, String destUID, String message) {
        String chatMessage = COT_CHAT_TEMPLATE.replace(MSG_UID, UUID.randomUUID().toString());
        chatMessage = chatMessage.replace(DATETIME, getCurrentDate());
        chatMessage = chatMessage.replace(STALE_DATETIME, getStaleDate());
        chatMessage = chatMessage.replace(DEST_CALLSIGN, escapeXml(destinationCallsign));
        chatMessage = chatMessage.replace(SENDER_CALLSIGN, escapeXml(senderCallsign));
        chatMessage = chatMessage.replace(SRC_UID, SRC_UID_VALUE);
        chatMessage = chatMessage.replace(DEST_UID, escapeXml(destUID));
        chatMessage = chatMessage.replace(MESSAGE, escapeXml(message));
        return chatMessage;
    }
    
    public static String createCoTSAMessgae(String senderCallsign) {
        // Reports a position of 0.0, 0.0 with height 0.0 and speed 0.0.
        return createCoTSAMessgae(senderCallsign, 0, 0, 0, 0);
    }
    
    /**
     * The event uid is the fixed sender id rather than a random one, so successive reports share
     * one uid. The remarks are left empty.
     */
    public static String createCoTSAMessgae(String senderCallsign, double latitude, double longitude, double hae, double speed) {
        String saMessage = COT_SA_TEMPLATE.replace(MSG_UID, SRC_UID_VALUE);
        saMessage = saMessage.replace(SENDER_CALLSIGN, escapeXml(senderCallsign));
        saMessage = saMessage.replace(DATETIME, getCurrentDate());
        saMessage = saMessage.replace(STALE_DATETIME, getStaleDate());
        saMessage = saMessage.replace(LAT, Double.toString(latitude));
        saMessage = saMessage.replace(LON, Double.toString(longitude));
        saMessage = saMessage.replace(HAE, Double.toString(hae));
        saMessage = saMessage.replace(SPEED, Double.toString(speed));
        saMessage = saMessage.replace(DETAIL, "");
        // Always the default type.
        saMessage = saMessage.replace(TYPE, TYPE_DEFAULT);
        return saMessage;
    }

    public static String createSimpleCoTForType(String senderCallsign, double latitude, double longitude, double hae, String type, UUID uuid) {
        // A null uuid gets a random id, so repeated calls without one produce unrelated uids,
        // while passing the same uuid keeps the uid stable.
        String uuidStr = uuid == null ? UUID.randomUUID().toString() : uuid.toString();
        return COT_SIMPLE.replace(MSG_UID, uuidStr).replace(SENDER_CALLSIGN, escapeXml(senderCallsign)).replace(DATETIME, getCurrentDate())
                .replace(STALE_DATETIME, getStaleDate()).replace(LAT, Double.toString(latitude)).replace(LON, Double.toString(longitude))
                .replace(HAE, Double.toString(hae)).replace(TYPE, escapeXml(type));
    }

    /**
     * Reuses the situational-awareness template with a uid and type chosen by the caller. Height
     * and speed are fixed at 0.0, and the escaped details go into remarks.
     */
    public static String createCoTPoIMessgae(String senderCallsign, double latitude, double longitude, String type, String uid,
            String details) {
        String poiMessage = COT_SA_TEMPLATE.replace(MSG_UID, escapeXml(uid));
        poiMessage = poiMessage.replace(SENDER_CALLSIGN, escapeXml(senderCallsign));
        poiMessage = poiMessage.replace(DATETIME, getCurrentDate());
        poiMessage = poiMessage.replace(STALE_DATETIME, getStaleDate());
        poiMessage = poiMessage.replace(LAT, Double.toString(latitude));
        poiMessage = poiMessage.replace(LON, Double.toString(longitude));
        poiMessage = poiMessage.replace(HAE, Double.toString(0));
        poiMessage = poiMessage.replace(SPEED, Double.toString(0));
        poiMessage = poiMessage.replace(DETAIL, escapeXml(details));
        poiMessage = poiMessage.replace(TYPE, escapeXml(type));
        return poiMessage;
    }

    /**
     * Replaces the five XML special characters with entities so a value cannot end an attribute or
     * open a tag. For example, A&B "x" becomes A&amp;B &quot;x&quot;. Null comes back as null.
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
     * The stale time is now plus ten calendar days in the default time zone, printed in the same
     * format as getCurrentDate.
     */
    private static String getStaleDate(){
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, 10);
        return ISODateTimeFormat.dateTime().print(c.getTimeInMillis());
    }
    
    private static String getCurrentDate(){
        // Joda's ISO dateTime format gives year-month-day, a T, hours:minutes:seconds.millis and
        // the zone offset, using the JVM's default zone.
        return ISODateTimeFormat.dateTime().print(System.currentTimeMillis());
    }
    
    
    /**
     * Get the cot type given a simple user friendly type, like friendly or hostile
     */
    public static String getCotType(String humanReadableType){
        // Matching ignores case. Null or any other word falls to unknown ground.
        if ("friendly".equalsIgnoreCase(humanReadableType)||"friend".equalsIgnoreCase(humanReadableType)){
            // Both "Friend" and "FRIENDLY" map here.
            return TYPE_FRIENDLY_GROUND;
        }else if ("hostile".equalsIgnoreCase(humanReadableType)||"enemy".equalsIgnoreCase(humanReadableType)){
            // Both "enemy" and "Hostile" map here.
            return TYPE_HOSTILE_GROUND;
        }else {
            return TYPE_UNKNOWN_GROUND;
        }
    }
    
    public static void main(String[] args) {
        // Prints one simple CoT event for a friendly air CSAR point at 32.53, -107.1 with a random
        // uid.
        System.out.println(ChatMessageCreator.createSimpleCoTForType("AVIAN", 32.53, -107.1, 0, ChatMessageCreator.TYPE_FRIENDLY_AIR_CSAR, null));
    }
    
}
