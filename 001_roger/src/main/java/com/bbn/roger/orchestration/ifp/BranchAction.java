package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.orchestration.pipeline.ServiceRequest;
import com.bbn.roger.orchestration.pipeline.ServiceRequestOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is a container for an {@link IFPDecisionNode} and a set of
 * {@link ServiceRequest} objects.
 *
 * That is, if this branch action is chosen by the evaluation phase of an
 * {@link IFPDecisionNode}, then the dispatch mechanism will run these
 * {@link ServiceRequest}s with the specified operators. Then, after the
 * {@link ServiceRequest} objects finish, the execution will branch off into the
 * next node in the {@link InformationFlowPolicy}.
 */
public class BranchAction {

    /**
     * Not final so that setNextNode can link the following node after construction.
     */
    private IFPDecisionNode next;
    private final boolean terminal;
    private final List<ServiceRequest> requestList;
    private final boolean empty;

    /**
     * @param next
     *            May be null
     * @param requestList
     * @throws IFPException
     *             if the requests contain more than one terminal plugin or the
     *             terminal plugin is not last
     */
    public BranchAction(final IFPDecisionNode next,
            final List<ServiceRequest> requestList)
                    throws IFPException {
        this.next = next;
        boolean isTerminal = false;
        boolean isEmpty = true;

        // Across the whole list, at most one request may hold a terminal plugin, and it must be
        // the last request. With three requests, a terminal plugin in the second one throws.
        for (int index = 0; index < requestList.size(); index++) {
            final ServiceRequest request = requestList.get(index);
            final List<InfoFlowPolicyTask> tasks = request.getIfpTasks();
            if (!tasks.isEmpty()) {
                isEmpty = false;
            }
            // hasTerminalPlugin also validates the tasks inside each request and can throw on its
            // own.
            if (hasTerminalPlugin(request.getOperation(),
                    tasks.toArray(new InfoFlowPolicyTask[tasks.size()]))) {
                if (isTerminal || index != requestList.size() - 1) {
                    throw new IFPException(
                            "Only one terminal plugin is allowed per "
                            + "branch action, and the terminal "
                            + "plugin must be the last task on the branch. "
                            + "Branch action with service requests "
                            + requestList.toString() + " does not meet"
                            + " these criteria.");
                }
                isTerminal = true;
            }
        }

        // The branch is terminal if one of its requests ends in a terminal plugin. Otherwise it is
        // terminal only when the next node is a TerminalNode; a null next is not terminal.
        terminal = isTerminal ? isTerminal : next instanceof TerminalNode;
        this.empty = isEmpty;
        this.requestList = requestList;
    }

    /**
     * Sets the node that follows this branch action.
     *
     * @param next
     */
    protected void setNextNode(final IFPDecisionNode next) {
        this.next = next;
    }

    /**
     * This form is always terminal and skips the plugin checks. NULL_ACTION is built with it.
     */
    public BranchAction(final TerminalNode next, final ServiceRequest request) {
        this.next = next;
        this.terminal = true;
        requestList = new ArrayList<>();
        requestList.add(request);
        empty = request.getIfpTasks().isEmpty();
    }

    /**
     * Verify if a group of tasks are well-formed and return if there are any
     * terminal plugins on any of the {@link InfoFlowPolicyTask}s in this ServiceRequest
     * <p>
     * The task list is considered well-formed as long as the method returns
     * without an exception
     *
     * @param combiner
     * @param taskList
     * @return true iff at any of the tasks are terminal
     * @throws IFPException
     *             if at most one terminal plugin doesn't exist or isn't last, or
     *             if in an OR-SR some plugins are terminal but not all
     */
    public static boolean hasTerminalPlugin(final ServiceRequestOperator combiner,
            final InfoFlowPolicyTask... taskList) throws IFPException {
        // With OR, an empty taskList has no terminal plugin; otherwise element 0 sets the
        // expected value.
        boolean terminal;
        if (ServiceRequestOperator.OR.equals(combiner)) {
            terminal = taskList.length > 0 && taskList[0].terminal;
            for (int index = 1; index < taskList.length; ++index) {
                if (terminal != taskList[index].terminal) {
                    throw new IFPException(
                            "In a Service Reqeust with operation, "
                                    + ServiceRequestOperator.OR.toString()
                                    + ", either all plugins must be terminal, "
                                    + "or none of the plugins may be terminal."
                            + " Request with tasks "
                            + Arrays.toString(taskList)
                            + " does not meet these criteria.");
                }
            }

        } else {
            terminal = false;

            // For any other operator, at most one task may be terminal, and it must be the last
            // one.
            for (int index = 0; index < taskList.length; ++index) {
                final InfoFlowPolicyTask task = taskList[index];
                if (task.isTerminalTask()) {
                    if (terminal || index != taskList.length - 1) {
                        throw new IFPException("Only one terminal plugin is allowed "
                                + "per branch action, and the terminal "
                                + "plugin must be the last task on the branch. "
                                + "Request with tasks "
                                + Arrays.toString(taskList) + " does not meet "
                                + "these criteria.");
                    }
                    terminal = true;
                }
            }
        }
        return terminal;
    }

    public List<ServiceRequest> getRequestList() {
        return requestList;
    }

    /**
     *
     * @return true iff no {@code BranchNode} follows this one in the IFP
     */
    public boolean isTerminal() {
        return terminal;
    }

    /**
     * @return The next node in the IFP. Should never be called if {@code isTerminal()}
     *         returns {@code true}
     */
    public IFPDecisionNode getNextNode() {
        return next;
    }

    @Override
    public String toString() {
        // Empty means no request carried any task; the request list itself may still be non-empty.
        if (isEmpty()) {
            return "Branch Action (empty)";
        }
        return "Branch Action with requestList: " + requestList.toString();
    }

    /**
     * @return true iff this is an empty branch (no {@code ServiceRequest})
     */
    public boolean isEmpty() {
        return empty;
    }

}
