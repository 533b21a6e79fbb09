package org.jboss.security.xacml.interfaces;

/**
 * Stand-in for JBoss XACML's response context (outside code that no registry serves): the
 * decision of a PDP for a request.
 */
public interface ResponseContext {

    int DECISION_PERMIT = 0;
    int DECISION_DENY = 1;
    int DECISION_INDETERMINATE = 2;
    int DECISION_NOT_APPLICABLE = 3;

    /** @return one of the DECISION_ codes; 0 is permit */
    int getDecision();
}
