package com.bbn.roger.orchestration.pipeline;

import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.ifp.BranchAction;
import com.bbn.roger.orchestration.ifp.IFPDecisionNode;
import com.bbn.roger.orchestration.ifp.InformationFlowPolicy;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Pipeline Segments base on the InformationFlowPolicy provided. Each
 * subgraph branch of the IFP from this node is included into a single segment
 */
public class InfoFlowPolicyPipelineBuilder implements PipelineBuilder {
    /**
     * This IFP is what drives the decisions on what the pipeline segments
     * should be.
     */
    private final InformationFlowPolicy ifp;

    /**
     * Shared marker compared with equals in getNextSegment. It is returned whenever every branch
     * action on a walk is empty.
     */
    private final static PipelineSegment EMPTY_SEGMENT = new PipelineSegment();

    /**
     * Contains the ServiceRequest with one element, IFPFailureTask. This is
     * used to indicate the end of the pipeline.
     */
    public final PipelineSegment terminalSegment;
    private static final Logger LOGGER = LoggerFactory.getLogger(InfoFlowPolicyPipelineBuilder.class);


    public InfoFlowPolicyPipelineBuilder(InformationFlowPolicy ifp) throws RogerInstantiationException {
        this.ifp = ifp;

        // A single request holding an IFPFailureTask, handed out when the message reaches the
        // terminal node or an unknown node ID.
        this.terminalSegment = new PipelineSegment();
        final List<ServiceRequest> requests = new ArrayList<>();
        requests.add(new ServiceRequest(new IFPFailureTask("End of IFP.")));
        this.terminalSegment.add(requests);
    }

    /**
     * Builds a single segment from the request lists of the given branch actions.
     *
     * @param branchActions the architecture structure to build off of
     * @return a pipeline segment with the requests of all given branch actions,
     * or the shared empty segment if every branch action is empty.
     */
    private PipelineSegment buildSegmentFromBAs(List<BranchAction> branchActions) {
        boolean isEmpty = true;

        final PipelineSegment pipeline = new PipelineSegment();
        for (BranchAction action : branchActions) {
            // Stays true only if every action is empty. Requests of empty actions are still added,
            // but the segment is then discarded.
            isEmpty = isEmpty && action.isEmpty();
            pipeline.add(action.getRequestList());
        }

        if (isEmpty)
            return EMPTY_SEGMENT;

        return pipeline;
    }

    /**
     * Builds a segment by walking through the path the message will take. Runs through all IFPDecisionNodes from the given start
     * until a terminal BranchAction is encountered. The aggregate of all the BranchActions on that
     * path are consolidated into the pipeline structure and returned.
     *
     * @param startNode the node to start from.
     * @return a pipeline segment with all of the services, tasks, etc. necessary
     * to proceed with this message
     */
    private PipelineSegment getNextSegment(Message message, IFPDecisionNode startNode) {
        final ArrayList<BranchAction> branchActions = new ArrayList<>();
        BranchAction action = startNode.getBranchAction(message);
        branchActions.add(action);

        IFPDecisionNode next = action.getNextNode();
        // The walk ends at a terminal action or at a node that cannot decide for this message,
        // such as a TerminalNode.
        boolean keepBuilding = !action.isTerminal() && next.canDetermineAction(message);
        LOGGER.trace("Before while loop. Keepbuilding={}\n\taction={}\n\tnext={}\n",keepBuilding, action, next);
        while (keepBuilding) {
            action = next.getBranchAction(message);
            branchActions.add(action);
            next = action.getNextNode();
            keepBuilding = !action.isTerminal() && next.canDetermineAction(message);

            LOGGER.trace("Keepbuilding={}\n\taction={}\n\tnext={}\n",keepBuilding, action, next);
        }

        LOGGER.debug("building pipeline segment from branch actions: {}", branchActions.toString());
        final PipelineSegment returnSegment = buildSegmentFromBAs(branchActions);

        // next is null only after a terminal action, since the loop condition stops before
        // dereferencing it. The message then keeps its old node ID, unless the walk produced only
        // empty actions, in which case it moves to the terminal node.
        if (next != null) {
            // Storing the node ID lets the next call resume the walk where this one stopped.
            message.setIFPnodeID(next.getID());
        } else if (EMPTY_SEGMENT.equals(returnSegment)) {
            message.setIFPnodeID(ifp.getTerminalNode().getID());
        }

        return returnSegment;
    }

    @Override
    public PipelineSegment getNextSegment(Message message) {
        final PipelineSegment nextSegment;

        final UUID nextUUID = message.getIFPnodeID();

        // A null ID means the message has not entered the IFP yet.
        if (nextUUID == null) {
            nextSegment = getNextSegment(message, ifp.getStartNode());
        } else if (nextUUID.equals(ifp.getTerminalNode().getID())) {
            LOGGER.trace("Next UUID is for terminal Node");
            return terminalSegment;
        } else {
            final IFPDecisionNode nextNode = ifp.getNodeMap().get(nextUUID);

            if (nextNode == null) {
                LOGGER.error("Unknown IFP Node. id={}\n\tTerminalNode:{} \n\tIFP Node Map:{}", nextUUID,
                        ifp.getTerminalNode(), ifp.getNodeMap());
                return this.terminalSegment;
            } else {
                nextSegment = getNextSegment(message, nextNode);
            }
        }

        if (EMPTY_SEGMENT.equals(nextSegment)) {
            LOGGER.trace("Found empty segment, getting next segment");
            // Each empty segment costs one recursive call, resuming from the node ID the walk just
            // stored.
            return getNextSegment(message);
        }

        return nextSegment;
    }
}
