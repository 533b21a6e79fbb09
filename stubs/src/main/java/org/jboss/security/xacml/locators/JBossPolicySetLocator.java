package org.jboss.security.xacml.locators;

import java.util.Collections;
import java.util.Set;

import org.jboss.security.xacml.interfaces.PolicyLocator;
import org.jboss.security.xacml.interfaces.XACMLPolicy;

/**
 * Stand-in for JBoss XACML's policy-set locator (outside code that no registry serves): makes the
 * policy sets it is given available to a PDP.
 */
public class JBossPolicySetLocator implements PolicyLocator {

    private final Set<XACMLPolicy> policies;

    public JBossPolicySetLocator(Set<XACMLPolicy> policies) {
        this.policies = policies;
    }

    @Override
    public Set<XACMLPolicy> getPolicies() {
        return Collections.unmodifiableSet(policies);
    }
}
