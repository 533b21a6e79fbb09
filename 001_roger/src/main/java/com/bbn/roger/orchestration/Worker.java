/*
 * Runs one message through the next pipeline segment chosen for it, executing that segment's
 * service requests in order until one returns false. A message that passes every request is put on
 * the queue given to the constructor, where it waits for its next segment. WorkerGroup submits one
 * Worker per message it takes.
 */
package com.bbn.roger.orchestration;

import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.pipeline.IFPFailureTask;
import com.bbn.roger.orchestration.pipeline.PipelineBuilderFactory;
import com.bbn.roger.orchestration.pipeline.PipelineException;
import com.bbn.roger.orchestration.pipeline.PipelineExecutor;
import com.bbn.roger.orchestration.pipeline.PipelineSegment;
import com.bbn.roger.orchestration.pipeline.ServiceRequest;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;
import com.bbn.roger.plugin.pipeline.QueuePlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Worker will process messages over all of their pipeline segments.
 * 
 *
 */
public class Worker implements Runnable {

    private final Message message;
    private final QueuePlugin queue;
    private static final Logger LOGGER = LoggerFactory.getLogger(Worker.class);
    private static final PipelineExecutor PIPELINE_EXE = PipelineExecutor.getInstance();

    public Worker(Message message, QueuePlugin orchestratorQueue) {
        this.message = message;
        this.queue = orchestratorQueue;
    }

    @Override
    public void run() {
        PipelineSegment segment =
                PipelineBuilderFactory.getInstance().getPipelineBuilder().getNextSegment(message);
        // Stays true when the segment has no requests, so such a message is requeued untouched.
        boolean continu = true;
        for (ServiceRequest request : segment.getServiceRequests()) {
            try {
                // A false result means this request stopped the message, which ends the segment
                // and skips the requeue.
                continu = PIPELINE_EXE.process(request, message);
            } catch (PipelineException e) {
                LOGGER.error("Caught exception, generating Pipeline Failure Task {}", e);
                // The failure is handed to an IFPFailureTask; continu keeps its value from the
                // previous request (true if this was the first), so the message may still be
                // requeued.
                try {
                	PIPELINE_EXE.process(new ServiceRequest(new IFPFailureTask(e)), message);
				} catch (PipelineException e1) {
					e1.printStackTrace();
					LOGGER.error("Message generated pipeline exception, "
	                		+ "and generated second pipeline exception processing IFPFailureTask. "
	                		+ "Dropping message on the floor. E0: {}, E1: {}", e, e1);
	                continu = false; // drop the message
				}
            }
        	// Messages carrying a stream id log only that id, never the message body.
        	if (this.message.getMetadata(DefaultInternalOrchestrator.STREAM_UUID) == null) {
	            if (LOGGER.isTraceEnabled()) {
	                LOGGER.trace("PIPELINE Exec processed message and returned {}, request {}. Message:\n{}", continu,
	                        request, message);
	            } else if (LOGGER.isDebugEnabled()) {
	                LOGGER.debug("PIPELINE Exec processed message and returned {}, request {}", continu,
	                        request);
	            }
        	}
        	else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("PIPELINE Exec processed stream message {}", message.getMetadata(DefaultInternalOrchestrator.STREAM_UUID));
        	}
            if (!continu) {
                break;
            }
        }
        // Only messages that every request let continue go back on the queue for their next
        // segment.
        if (continu) {
            try {
                queue.put(message);
            } catch (QueueInteractionException e) {
                LOGGER.error(e.getMessage());
            }
        }
    }
}
