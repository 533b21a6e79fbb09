package org.jboss.security.xacml.core.model.context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for JBoss XACML's request-context environment element (outside code that no registry serves):
 * the attributes of the environment of a XACML 2.0 request.
 */
public class EnvironmentType {

    private final List<AttributeType> attribute = new ArrayList<>();

    /** The live list of attributes; callers add to it. */
    public List<AttributeType> getAttribute() {
        return attribute;
    }
}
