/*
 * Ways a ServiceRequest combines tasks; AND_ORDERED and TRANSACTION make it ordered.
 */
package com.bbn.roger.orchestration.pipeline;

public enum ServiceRequestOperator {
    AND_ORDERED,
    AND_UNORDERED,
    OR,
    PARALLEL,
    TRANSACTION
}
