package org.jboss.security.xacml.core.model.context;

/**
 * Stand-in for JBoss XACML's request-context attribute (outside code that no registry serves):
 * one attribute of a subject, resource, action or environment of a XACML 2.0 request, with its
 * id, data type (an XML Schema type URI), issuer (may be null) and value (null means no value).
 */
public class AttributeType {

    private final String attributeId;
    private final String dataType;
    private final String issuer;
    private final String value;

    public AttributeType(String attributeId, String dataType, String issuer, String value) {
        this.attributeId = attributeId;
        this.dataType = dataType;
        this.issuer = issuer;
        this.value = value;
    }

    public String getAttributeId() {
        return attributeId;
    }

    public String getDataType() {
        return dataType;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getValue() {
        return value;
    }
}
