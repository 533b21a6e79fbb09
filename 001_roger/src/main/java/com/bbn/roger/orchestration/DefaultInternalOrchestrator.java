package com.bbn.roger.orchestration;

import com.bbn.roger.message.Message;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.ifp.InformationFlowPolicy;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;
import com.bbn.roger.plugin.pipeline.QueuePlugin;
import com.bbn.roger.reporting.MessageStatus;
import com.bbn.roger.reporting.ReportingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class acts as the message scheduler for the Gateway. Messages are generated and received by
 * plugins and inserted to the queue. Worker threads (contained in WorkerGroup objects) are
 * constantly polling the queue for new Messages, which they then process.
 * 
 *
 */
public class DefaultInternalOrchestrator implements InternalOrchestrator {

	// Metadata key identifying the stream a message belongs to
	public static final String STREAM_UUID = "streamUUID";
	
    private final QueuePlugin defaultQueue;
    private final List<WorkerGroup> workerGroups = new ArrayList<>();
    private final InformationFlowPolicy ifp;
    private final ReportingManager reportingManager;
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultInternalOrchestrator.class);
    /**
     * started is read and written only while holding the workerGroups lock, so registerQueue knows
     * whether to start a group it adds.
     */
    private boolean started = false;
    /**
     * Every worker group, including those added by registerQueue, gets this many pool threads.
     */
    private static final int DEFAULT_NUMBER_OF_THREADS = 10;

    /**
     * Constructs a {@link DefaultInternalOrchestrator} based on a given {@link PluginDescriptor},
     * {@link InformationFlowPolicy} and {@link ReportingManager}.
     * 
     * @param queuePluginDesc The {@link PluginDescriptor} of the queue plugin to instantiate.
     * @param ifp The information flow policy to be used by the orchestrator.
     * @param reportingManager The reporting manager to be used by the orchestrator.
     * @throws InstantiationException If there is a problem creating the queue in the
     *         {@link PluginDescriptor}.
     * @throws RogerInstantiationException If there is a problem configuring or initializing the
     *         created queue.
     * @throws IllegalAccessException If there is a problem creating the queue in the
     *         {@link PluginDescriptor}.
     */
    public DefaultInternalOrchestrator(PluginDescriptor queuePluginDesc, InformationFlowPolicy ifp, 
            ReportingManager reportingManager) throws 
    	InstantiationException, RogerInstantiationException, IllegalAccessException {
        this.ifp = ifp;
        // The queue is configured with an empty map and a null second argument, then initialized.
        // A configuration failure is rethrown with the original as its cause.
        this.defaultQueue = (QueuePlugin) queuePluginDesc.newInstance();
        try {
            this.defaultQueue.configure(new HashMap<>(), null);
        } catch (InsufficientConfigurationException e) {
            // initCause returns Throwable, so the cast is needed to throw the declared type.
            throw (RogerInstantiationException) new RogerInstantiationException(
            		"Orchestrator queue threw insufficientConfigurationException").initCause(e);
        }
        this.defaultQueue.initialize();
        // The default group takes from and puts into the same queue. Messages cycle through
        // pipeline segments until a Worker stops requeuing them.
        final WorkerGroup defaultWorkerGroup =
                new WorkerGroup("Default Queue worker group", defaultQueue, defaultQueue,
                        DEFAULT_NUMBER_OF_THREADS);

        LOGGER.info("Number of worker threads: {}", DEFAULT_NUMBER_OF_THREADS);
        this.workerGroups.add(defaultWorkerGroup);
        // reportingManager may be null. Both enqueue paths then skip tracking.
        this.reportingManager = reportingManager;
    }

    
    /**
     * Called by a plugin such as a network communication plugin in order to insert a {@link Message}
     * into the entire pipeline created from the {@link InformationFlowPolicy}. In general, this
     * should be called by a network communication plugin.
     * 
     * @param message The Message to be processed by ROGER.
     * @throws NullPointerException if the specified message argument is null.
     */
    @Override
    public void messageReceived(@Nonnull Message message) {
        Objects.requireNonNull(message, "Message argument cannot be null");
        try {
            // Stream messages log only their UUID instead of the whole message.
            if (LOGGER.isDebugEnabled()) {
            	if (message.getMetadata(STREAM_UUID) == null) {
            		LOGGER.debug("Message received: {}", message);
            	} else {
            		LOGGER.debug("Message received for streamUUID {}", message.getMetadata(STREAM_UUID));
            	}

            }

            if (message.getSource() == null) {
                // there is really no reason for a null source field to happen when this method is
                // mainly called by
                // NetworkCommunication plugins should know where messages came from
                LOGGER.warn(
                        "Message received was called with a null source field. Because this method is "
                                + "mainly called by Network Communication Plugins (which should know where "
                                + "the message came from), a null source field is usually a mistake. "
                                + "Setting the source field to an empty marker...");
                // The source is filled in before tracking and enqueuing, so later stages never see
                // a null source.
                message.setSource(RogerConnection.getEmptyMarker());
            }
            if (reportingManager != null) {
                reportingManager.trackMessage(message, MessageStatus.NEW);
            }
            // If put fails, the message is logged and dropped. The caller gets no exception, even
            // though the message was already tracked as NEW.
            this.defaultQueue.put(message);
        } catch (final QueueInteractionException e) {
            LOGGER.error(
                    "Exception occurred upon receiving message {}, while trying "
                            + "to add message to queue",
                    message.getMessageID(), e);
        }
    }

    /**
     * Called by plugins in order to add a new Message to the queue. Messages are marked with which
     * part of the IFP that they will next be inserted into, depending on the type of generated
     * message. In general, this should not be called by network communication plugins, but rather
     * by other plugins that create new content.
     * 
     * @param message The message to be processed by ROGER.
     * @param action What the message will do next.
     */
    @Override
    public void messageGenerated(final @Nonnull Message message, GeneratedMessageAction action) {

        // Argument validation
        Objects.requireNonNull(message, "Message argument cannot be null");
        // End argument validation

        if (LOGGER.isDebugEnabled()) {
            if (message.getMetadata(STREAM_UUID) == null) {
                LOGGER.debug("Message generated: {}", message.toString());
            } else {
                LOGGER.debug("Message generated for streamUUID {}", message.getMetadata(STREAM_UUID));
            }
        }

        if (message.getSource() == null) {
            LOGGER.warn("Message generated was called with a null source field. If this "
                            + "was intentional, consider using RogerConnection.getEmptyMarker() "
                            + "to set the source field. Setting the source field to an empty marker...");
            message.setSource(RogerConnection.getEmptyMarker());
        }
        // action must be non-null. Switching on a null enum throws NullPointerException.
        switch (action) {
            case EXTERNAL_INTERFACE:
                message.setIFPnodeID(this.ifp.getSendNode().getID());
                break;
            case RETRY_SEND:
                message.setIFPnodeID(this.ifp.getRetrySendNode().getID());
                break;
            case PIPELINE_START:
                message.setIFPnodeID(this.ifp.getStartNode().getID());
                break;
            case CONTINUE_FROM_NEXT_NODE:
                // Continuing keeps whatever node ID the message already carries. Neither branch
                // changes it.
                if (message.getIFPnodeID() == null) {
                    LOGGER.error(
                            "Message {} had action {}, but its IFP node is null, so sending to start...",
                            message, action);
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Generated message {} continuing from IFP node with id: {}",
                                message, message.getIFPnodeID());
                    }
                }
                break;
            default:
                // Any enum constant without a case above lands here.
                throw new RuntimeException("Option " + action.toString()
                        + " is not currently supported");
        }
        try {
            if (reportingManager != null) {
                reportingManager.trackMessage(message, MessageStatus.NEW);
            }
            this.defaultQueue.put(message);
        } catch (final QueueInteractionException e) {
            LOGGER.error(
                    "Exception occurred upon processing generated message, while trying "
                            + "to add message to queue",
                    e);
        }
    }
    
    /**
     * Helper method for the messageGenerated(Message, GeneratedMessageAction) method that
     * invokes that method directly with PIPELINE_START as the generated message action.
     */
    @Override
    public void messageGenerated(Message message) {
        this.messageGenerated(message, GeneratedMessageAction.PIPELINE_START);
    }
    
    @Override
    public void start() {
        // start, stop, registerQueue and shutdown all lock workerGroups. A group registered
        // concurrently is therefore either in the list when this loop runs, or started by
        // registerQueue itself.
        synchronized (this.workerGroups) {
            for (final WorkerGroup workerGroup : this.workerGroups) {
                workerGroup.start();
            }
            this.started = true;
        }
        LOGGER.info("Orchestrator started");
    }

    @Override
    public void stop() {
        synchronized (this.workerGroups) {
            for (final WorkerGroup workerGroup : this.workerGroups) {
                workerGroup.stop();
            }
            this.started = false;
        }
    }

    @Override
    public void registerQueue(String queueName, QueuePlugin queue) {
        synchronized (this.workerGroups) {
            // A registered group takes from its own queue but puts processed messages into the
            // default queue.
            final WorkerGroup newWorkerGroup =
                    new WorkerGroup("Worker group for " + queueName, queue, this.defaultQueue,
                            DEFAULT_NUMBER_OF_THREADS);
            if (this.started) {
                newWorkerGroup.start();
            }
            this.workerGroups.add(newWorkerGroup);
            LOGGER.info("Queue {} Registered", queueName);
        }
    }
    
    @Override
    public void shutdown() {
        synchronized (this.workerGroups) {
            if (this.started) {
                // stop() locks workerGroups again. Java monitors are reentrant, so this does not
                // deadlock.
                stop();
            }
            try {
                // The default queue is also cleared again by each group's clear(), as every group
                // uses it as its put queue.
                this.defaultQueue.clear();
            } catch (QueueInteractionException e) {
                LOGGER.warn("Error clearing orchestrator's queue: ", e);
            }
            for (WorkerGroup wGroup : this.workerGroups) {
                wGroup.clear();
            }
            // After shutdown the list is empty, so a later start() starts nothing.
            this.workerGroups.clear();
        }
        LOGGER.info("Orchestrator shutdown");
    }
}
