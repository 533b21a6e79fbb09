package org.jboss.security.xacml.interfaces;

import java.io.IOException;

import org.jboss.security.xacml.core.model.context.RequestType;

/**
 * Stand-in for JBoss XACML's request context (outside code that no registry serves): holds the
 * XACML request that a PDP evaluates.
 */
public interface RequestContext {

    /**
     * @throws IOException when the request cannot be taken (the stand-in refuses a null request)
     */
    void setRequest(RequestType request) throws IOException;

    RequestType getRequest();
}
