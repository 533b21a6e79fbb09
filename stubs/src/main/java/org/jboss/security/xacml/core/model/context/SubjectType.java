package org.jboss.security.xacml.core.model.context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for JBoss XACML's request-context subject element (outside code that no registry serves):
 * the attributes of the subject of a XACML 2.0 request.
 */
public class SubjectType {

    private final List<AttributeType> attribute = new ArrayList<>();

    /** The live list of attributes; callers add to it. */
    public List<AttributeType> getAttribute() {
        return attribute;
    }
}
