package com.bbn.roger.plugin.core.io.parsing;

import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This decoder will decode messages of the Iridium DirectIP protocol. As the decoder
 * reads in messages, it will fill portions of a {@link Message} objects metadata with
 * useful data from the header. The payload itself will be anything after the header/payload tags,
 * and it is up to some other task to parse the payload.
 *
 * This decoder doesn't use CorruptMessageException. If the packet needs to be discarded, this implementation
 * will just trash the incoming ByteBuf.
 */
public final class DirectIPDecoder extends ByteToMessageDecoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(DirectIPDecoder.class);

    private static final String DIRECTIP_ATTR_FLAG = "directip";

    //Metadata keys that this decoder will fill in for the Message object
    private static final String SESSION_TIME = "session_time";
    private static final String REVISION = "revision";
    private static final String IMEI = "imei";
    private static final String CDR = "cdr";
    private static final String STATUS = "status";
    private static final String MOMSN = "momsn";
    private static final String MTMSN = "mtmsn";

    //All of the auxiliary data defined in the DirectIP protocol and its lengths
    private static final int IMEI_LENGTH = 15;

    private static final int MO_HEADER_TRUE_LENGTH = 34;
    private static final int MO_HEADER_LENGTH = 28;

    private static final int MO_LOCATION_LENGTH = 11;


    private static final int MO_HEADER = 0x01;
    private static final int MO_PAYLOAD = 0x02;
    private static final int MO_LOCATION = 0x03;
    private static final int MO_PAYLOAD_HEADER_LENGTH = 3; //payload tag is always 1 byte + 2 byte short

    //DirectIP MO Status codes
    private static final int OK = 0;
    private static final int TRANSFER_OK = 1;
    private static final int UNACCEPTABLE = 2; //The location was not reported due to quality issues...allow to pass on
    private static final int SESSION_TIMEOUT = 10;
    private static final int TOO_LARGE = 12;
    private static final int RF_LINK_LOSS = 13;
    private static final int ANOMALY = 14;
    private static final int GSS_PROHIBITED = 15;

    public DirectIPDecoder(Map<String, Object> configParams) {

    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        //before doing anything, wait until the whole packet is in: at least a DirectIP header, and the
        //3 bytes of revision and overall message length plus that many bytes
        if (in.readableBytes() < MO_HEADER_TRUE_LENGTH
                || in.readableBytes() < 3 + in.getUnsignedShort(in.readerIndex() + 1)) {
            LOGGER.debug("Incoming DirectIP packet is not complete yet, waiting for more data");
            return;
        }

        //parse out information from MO Header
        byte protocolRevision = in.readByte();
        //skip over the overall message length, already checked above
        in.readShort();
        //next byte is the MO Header tag
        if (in.readByte() != MO_HEADER) {
            LOGGER.error("Incoming DirectIP data does not match a correct MO Header, discarding!");
            discard(in);
            return;
        }
        //next part is the header length. For iridium its 28, so lets clarify that
        if (in.readShort() != MO_HEADER_LENGTH) {
            LOGGER.error("Incoming DirectIP data does not match a correct MO Header length, discarding!");
            discard(in);
            return;
        }
        //The following is the real header data, store in metadata as we parse it
        long cdrReference = in.readUnsignedInt();

        //Ascii char array, so lets just quickly read it in as a long
        StringBuilder imeiReader = new StringBuilder();
        for (int i = 0; i < IMEI_LENGTH; i++) {
            imeiReader.append((char) in.readByte());
        }
        long imei = Long.parseLong(imeiReader.toString().trim());
        byte status = in.readByte();
        int momsn = in.readUnsignedShort();
        int mtmsn = in.readUnsignedShort();
        long sessionTime = TimeUnit.SECONDS.toMillis(in.readUnsignedInt()); //store as a millisecond long for easy conversion to a Date

        //If the status indicates any error, we should log it and discard this packet right now
        switch (status) {
            case OK:
                break;
            case TRANSFER_OK:
                LOGGER.info("DirectIP MOStatus indicated transfer was successful");
                break;
            case UNACCEPTABLE:
                LOGGER.error("DirectIP MOStatus indicated transfer was successful, reported location was unacceptable quality");
                break;
            case SESSION_TIMEOUT:
                LOGGER.error("DirectIP MOStatus indicated SBD session timed out before session completion");
                discard(in);
                return;
            case TOO_LARGE:
                LOGGER.error("DirectIP MOStatus indicated message being transferred is too large to be transferred in a single SBD session");
                discard(in);
                return;
            case RF_LINK_LOSS:
                LOGGER.error("DirectIP MOStatus indicated link loss occurred during the SBD session");
                discard(in);
                return;
            case ANOMALY:
                LOGGER.error("DirectIP MOStatus indicated an IMEI protocol anomaly occurred during SBD session");
                discard(in);
                return;
            case GSS_PROHIBITED:
                LOGGER.error("DirectIP MOStatus indicated that IMEI is prohibited from accessing the GSS");
                discard(in);
                return;
            default:
                LOGGER.error("Undefined status code for header: " + status);
                discard(in);
                return;
        }

        //Next bit of information is the tag and tag length. Depending on what the tag declares, we handle the next bit of data differently.
        int tag;
        short tagLength;
        byte[] payload = null; //the actual payload, if it exists in this packet.
        while (in.readableBytes() > 0) {
            //We need to have at least 3 bytes to read in the tag and tag length
            if (in.readableBytes() < MO_PAYLOAD_HEADER_LENGTH) {
                LOGGER.error("Incoming DirectIP packet declares more data, but not enough to properly read, discarding!");
                discard(in);
                return;
            }

            //get the tag and tag length
            tag = in.readByte();
            tagLength = in.readShort();
            if (tag == MO_LOCATION) {
                //If this packet defines a location, it isn't a payload, so just skip it
                if (tagLength != MO_LOCATION_LENGTH || in.readableBytes() < MO_LOCATION_LENGTH) {
                    LOGGER.error("MO Location declared by DirectIP packet, but length is incorrect, discarding!");
                    discard(in);
                    return;
                }
                in.skipBytes(MO_LOCATION_LENGTH);
                continue;
            } else if (tag != MO_PAYLOAD) {
                //We only expect payloads or locations, so if its something else, we should discard it
                LOGGER.error("Unknown DirectIP data tag: " + tag + ", discarding packet!");
                discard(in);
                return;
            }

            //at this point we know the tag is a payload tag, read in the bytes
            if (in.readableBytes() < tagLength) {
                LOGGER.error("MO Payload length is more than the readable bytes, discarding!");
                discard(in);
                return;
            }
            payload = new byte[tagLength];
            in.readBytes(payload);
        }

        //once we have all of the readable bytes, we can check if the payload exists. If so we can forward it, otherwise log and drop the packet.
        if (payload == null || payload.length == 0) {
            LOGGER.error("Received a valid DirectIP packet, but it did not contain any payload data!");
            in.discardReadBytes();
            return;
        }

        //build the message and pass it on
        Message message = new Message();
        message.setMetadataValue(SESSION_TIME, sessionTime);
        message.setMetadataValue(REVISION, protocolRevision);
        message.setMetadataValue(IMEI, imei);
        message.setMetadataValue(CDR, cdrReference);
        message.setMetadataValue(STATUS, status); //can be useful to know okay vs okay but unacceptable
        message.setMetadataValue(MOMSN, momsn);
        message.setMetadataValue(MTMSN, mtmsn);
        message.setPayload(new ByteArrayPayload(payload));
        out.add(message);
    }

    private void discard(ByteBuf in) {
        in.skipBytes(in.readableBytes());
        in.discardReadBytes();
    }
}
