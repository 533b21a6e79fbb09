package org.jboss.security.xacml.core.model.context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for JBoss XACML's request-context request (outside code that no registry serves):
 * the subjects, resources, action and environment of a XACML 2.0 request.
 */
public class RequestType {

    private final List<SubjectType> subject = new ArrayList<>();
    private final List<ResourceType> resource = new ArrayList<>();
    private ActionType action;
    private EnvironmentType environment;

    /** The live list of subjects; callers add to it. */
    public List<SubjectType> getSubject() {
        return subject;
    }

    /** The live list of resources; callers add to it. */
    public List<ResourceType> getResource() {
        return resource;
    }

    public ActionType getAction() {
        return action;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public EnvironmentType getEnvironment() {
        return environment;
    }

    public void setEnvironment(EnvironmentType environment) {
        this.environment = environment;
    }
}
