package com.bbn.roger.orchestration;

import com.bbn.roger.plugin.pipeline.QueuePlugin;

/**
 * This interface contains methods that should only be called by class that directly interacts 
 * with the Orchestrator.  This is typically, the Gateway that is internal to ROGER.
 * 
 *
 */
public interface InternalOrchestrator extends Orchestrator {

    /**
     * Starts the orchestrator and starts all {@link WorkerGroup}s.
     */
    void start();

    /**
     * Halts the orchestrator and stops all {@link WorkerGroup}s.
     */
    void stop();

    /**
     * Shuts down the orchestrator and stops all {@link WorkerGroup}s and clears all queues.
     */
    void shutdown();

    /**
     * Creates a new {@link WorkerGroup} for the specified {@link QueuePlugin}.
     * 
     * @param queueName The name of the queue.
     * @param queue The {@link QueuePlugin} associated with this queue.
     */
    void registerQueue(String queueName, QueuePlugin queue);

}
