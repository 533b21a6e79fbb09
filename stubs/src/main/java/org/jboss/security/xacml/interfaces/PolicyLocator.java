package org.jboss.security.xacml.interfaces;

import java.util.Set;

/**
 * Stand-in for JBoss XACML's policy locator (outside code that no registry serves): where a PDP
 * finds the policies it evaluates a request against.
 */
public interface PolicyLocator {

    /** @return the policies this locator makes available to the PDP */
    Set<XACMLPolicy> getPolicies();
}
