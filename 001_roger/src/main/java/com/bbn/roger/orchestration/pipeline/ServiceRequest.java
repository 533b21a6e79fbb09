/*
 * Bundles a list of InfoFlowPolicyTask objects with the ServiceRequestOperator that combines them,
 * and fixes at construction whether they must run in order. The three constructors differ in how
 * the list is supplied: taken as given, built from varargs, or made from a single task with
 * AND_ORDERED as the operator.
 */
package com.bbn.roger.orchestration.pipeline;

import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of info flow policy tasks combined by a ServiceRequestOperator.
 */
public class ServiceRequest {
    private List<InfoFlowPolicyTask> ifpTasks;
    private final ServiceRequestOperator operation;
    /**
     * Set once from the operator; true for AND_ORDERED and TRANSACTION, false for AND_UNORDERED,
     * OR and PARALLEL.
     */
    private final boolean ordered;


    public ServiceRequest(ServiceRequestOperator operation, List<InfoFlowPolicyTask> tasks) {
        // The caller's list is kept by reference, so later changes to it show up here.
        this.ifpTasks = tasks;
        this.operation = operation;
        this.ordered = operation == ServiceRequestOperator.AND_ORDERED ||operation == ServiceRequestOperator.TRANSACTION;
    }

    public ServiceRequest(ServiceRequestOperator operation, InfoFlowPolicyTask... tasks) throws RogerInstantiationException {
        this.operation = operation;
        this.ifpTasks = new ArrayList<>();
        for(InfoFlowPolicyTask task : tasks) {
            ifpTasks.add(task);
        }
        this.ordered = operation == ServiceRequestOperator.AND_ORDERED ||operation == ServiceRequestOperator.TRANSACTION;

    }

    public ServiceRequest(InfoFlowPolicyTask task) {
        this.ifpTasks = new ArrayList<>(1);
        ifpTasks.add(task);
        // A lone task is treated as an ordered AND, so isOrdered returns true.
        this.ordered = true;
        this.operation = ServiceRequestOperator.AND_ORDERED;
    }

    /**
     * For logging and diagnostic message
     */
    @Override
    public String toString() {
        // Initial capacity 100 only sizes the buffer; longer output makes it grow.
        StringBuffer strBuffer = new StringBuffer(100);
        strBuffer.append("ServiceRequest (").append(operation.toString()).append(") with ")
                .append(ifpTasks.size()).append(" tasks: ");
        for (InfoFlowPolicyTask task : ifpTasks) {
            strBuffer.append("\n\t").append(task.toString());
        }

        return strBuffer.toString();
    }

    public List<InfoFlowPolicyTask> getIfpTasks() {
        return ifpTasks;
    }


    public void setIfpTasks(List<InfoFlowPolicyTask> ifpTasks) {
        this.ifpTasks = ifpTasks;
    }

    /**
     * @return whether the tasks must be processed in order
     */
    public boolean isOrdered() {
        return ordered;
    }

    public ServiceRequestOperator getOperation() {
        return operation;
    }
}
