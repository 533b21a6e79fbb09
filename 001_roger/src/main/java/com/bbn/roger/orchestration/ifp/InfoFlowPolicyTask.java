package com.bbn.roger.orchestration.ifp;

/**
 * The sub tasks of a Service Request in an IFP.<br>
 * {@link InfoFlowPolicyTask}s correspond to their counterpart in the Information Flow Policy
 * XML schema
 *
 */
public class InfoFlowPolicyTask
{

  /**
   * Protected so subclasses can mark themselves terminal; false unless set.
   */
  protected boolean terminal;

  /**
   * Null until setId is called.
   */
  private Integer taskID = null;

  public Integer getId()
  {
    return taskID;
  }

  public void setId(Integer taskID)
  {
    this.taskID = taskID;
  }

  public boolean isTerminalTask()
  {
    return terminal;
  }
}
