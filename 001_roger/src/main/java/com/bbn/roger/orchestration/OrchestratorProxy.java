/*
 * Forwards each plugin-facing message call unchanged to a wrapped InternalOrchestrator, so plugins
 * can submit messages without reaching start, stop, shutdown or registerQueue.
 */
package com.bbn.roger.orchestration;

import com.bbn.roger.message.Message;

/**
 * Proxy for the orchestrator methods used by plugins.
 * 
 *
 */
public class OrchestratorProxy implements Orchestrator {

    /**
     * Set once by the constructor with no null check, so a null orchestrator only fails on the
     * first forwarded call.
     */
    private final InternalOrchestrator orchestrator;

    public OrchestratorProxy(final InternalOrchestrator orchestrator) {
        this.orchestrator = orchestrator;
    }

    @Override
    public void messageReceived(final Message message) {
        this.orchestrator.messageReceived(message);
    }

    @Override
    public void messageGenerated(final Message message, final GeneratedMessageAction generatedMessageAction) {
        this.orchestrator.messageGenerated(message, generatedMessageAction);
    }
    
    @Override
    public void messageGenerated(final Message message) {
        this.orchestrator.messageGenerated(message);
    }
}
