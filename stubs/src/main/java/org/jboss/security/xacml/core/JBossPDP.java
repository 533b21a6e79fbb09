package org.jboss.security.xacml.core;

import java.util.HashSet;
import java.util.Set;

import org.jboss.security.xacml.interfaces.PolicyLocator;
import org.jboss.security.xacml.interfaces.RequestContext;
import org.jboss.security.xacml.interfaces.ResponseContext;
import org.jboss.security.xacml.interfaces.XACMLPolicy;

/**
 * Stand-in for JBoss XACML's policy decision point (outside code that no registry serves).
 * It evaluates a request against the policies its locators make available (or, with no
 * locators, the policies it was given). When several policies apply, a deny from any of them
 * wins, then an indeterminate result, then a permit; with none applicable the decision is
 * not applicable.
 */
public class JBossPDP {

    private Set<XACMLPolicy> policies = new HashSet<>();
    private Set<PolicyLocator> locators = new HashSet<>();

    public void setPolicies(Set<XACMLPolicy> policies) {
        this.policies = policies;
    }

    public void setLocators(Set<PolicyLocator> locators) {
        this.locators = locators;
    }

    public ResponseContext evaluate(RequestContext request) {
        Set<XACMLPolicy> located = new HashSet<>();
        for (PolicyLocator locator : locators) {
            located.addAll(locator.getPolicies());
        }
        if (locators.isEmpty()) {
            located.addAll(policies);
        }
        boolean permit = false;
        boolean indeterminate = false;
        for (XACMLPolicy policy : located) {
            int decision = policy.evaluate(request.getRequest());
            if (decision == ResponseContext.DECISION_DENY) {
                return () -> ResponseContext.DECISION_DENY;
            }
            indeterminate |= decision == ResponseContext.DECISION_INDETERMINATE;
            permit |= decision == ResponseContext.DECISION_PERMIT;
        }
        final int decision = indeterminate ? ResponseContext.DECISION_INDETERMINATE
                : permit ? ResponseContext.DECISION_PERMIT : ResponseContext.DECISION_NOT_APPLICABLE;
        return () -> decision;
    }
}
