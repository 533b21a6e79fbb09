package org.jboss.security.xacml.factories;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jboss.security.xacml.interfaces.XACMLPolicy;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Stand-in for JBoss XACML's policy factory (outside code that no registry serves): reads a
 * XACML 2.0 policy set (or a single policy) from XML; {@link XacmlPolicyDocument} evaluates it.
 */
public class PolicyFactory {

    private PolicyFactory() {
    }

    public static XACMLPolicy createPolicySet(InputStream policyStream)
            throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(policyStream).getDocumentElement();
        if (!"PolicySet".equals(root.getLocalName()) && !"Policy".equals(root.getLocalName())) {
            throw new SAXException("Not a XACML policy set or policy: " + root.getLocalName());
        }
        return new XacmlPolicyDocument(root);
    }
}
