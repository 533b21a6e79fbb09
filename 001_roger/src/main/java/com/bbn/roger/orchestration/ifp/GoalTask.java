/*
 * Wraps a non-null plugin goal as a policy task and sets the inherited terminal flag when the goal
 * is one of seven sending, queueing, disposal, sync or API-call goals. BranchAction reads that
 * flag to require that a terminal task comes last on its branch.
 */
package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

public class GoalTask<T> extends InfoFlowPolicyTask {

    private final PluginGoal goal;

    public GoalTask(final PluginGoal goal) throws RogerInstantiationException {
        if (goal == null) {
            throw new RogerInstantiationException("Goal task cannot be null!");
        }
        this.goal = goal;
        // Any goal not listed here leaves the task non-terminal.
        terminal = PluginGoal.SEND.equals(goal)
                || PluginGoal.RETRY_SEND.equals(goal)
                || PluginGoal.QUEUE_IT_UP.equals(goal)
                || PluginGoal.MESSAGE_DISPOSAL.equals(goal)
                || PluginGoal.MESSAGE_SYNC.equals(goal)
                || PluginGoal.API_CALL.equals(goal)
                || PluginGoal.SEND_RECEIVE.equals(goal);
    }

    /**
     * This simply returns the {@link PluginGoal}
     *
     * @return A non-null {@link PluginGoal}
     */
    public PluginGoal getGoal() {
        return goal;
    }

    @Override
    public String toString() {
        return "InfoFlowPolicyTask:GoalTask with goal="
                + this.goal.toString();
    }
}
