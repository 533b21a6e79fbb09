package com.bbn.roger.osppre.core_interface;

import com.bbn.landsar.utils.StatusUpdateMessage;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.metsci.osppre.api.OsppreApiUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends {@link StatusUpdateMessage}s, as JSON, back to the FINDER client that made a request. The
 * client is the one the status update was made for, or else the source of the request message.
 */
public class FinderUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FinderUtils.class);

    /**
     * Marks the status as an error and sends it to the client of the request.
     */
    public static void generateErrorResponseForClient(Orchestrator orchestrator, StatusUpdateMessage status,
            Message request) {
        status.setState(StatusUpdateMessage.ERROR);
        send(orchestrator, status, request);
    }

    /**
     * Sends the status, marked in progress with the given summary, to its client.
     *
     * @return the status that was sent
     */
    public static StatusUpdateMessage sendInProgressUpdate(Orchestrator orchestrator, String summary,
            StatusUpdateMessage status) {
        status.setState(StatusUpdateMessage.IN_PROGRESS);
        status.setSummary(summary);
        send(orchestrator, status, null);
        return status;
    }

    /**
     * Sends the status, marked done with the given summary, to its client.
     */
    public static void sendDoneUpdate(Orchestrator orchestrator, String summary, StatusUpdateMessage status,
            Message request) {
        status.setState(StatusUpdateMessage.DONE);
        status.setSummary(summary);
        send(orchestrator, status, request);
    }

    private static void send(Orchestrator orchestrator, StatusUpdateMessage status, Message request) {
        AddressableEntity<?> client = (AddressableEntity<?>) status.getClient();
        if (client == null && request != null && request.getSource() != null) {
            client = request.getSource().getPeerId();
        }
        if (client == null) {
            LOGGER.warn("No client to send status update to: {}", status.getSummary());
            return;
        }
        try {
            Message reply = new Message(new StringPayload(OsppreApiUtils.buildObjectMapper().writeValueAsString(status)));
            reply.setSource(RogerConnection.getEmptyMarker());
            reply.addDestination(client);
            orchestrator.messageGenerated(reply, GeneratedMessageAction.EXTERNAL_INTERFACE);
        } catch (JsonProcessingException e) {
            LOGGER.error("Unable to write status update", e);
        }
    }
}
