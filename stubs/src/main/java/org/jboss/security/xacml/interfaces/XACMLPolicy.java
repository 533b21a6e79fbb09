package org.jboss.security.xacml.interfaces;

import org.jboss.security.xacml.core.model.context.RequestType;

/**
 * Stand-in for JBoss XACML's policy handle (outside code that no registry serves): a XACML 2.0
 * policy or policy set read from a file, which gives its decision for a request.
 */
public interface XACMLPolicy {

    /**
     * @return the decision of this policy for the request, as a {@link ResponseContext} decision
     *         code (permit, deny, indeterminate or not applicable)
     */
    int evaluate(RequestType request);
}
