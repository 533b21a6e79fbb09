package org.jboss.security.xacml.factories;

import java.net.URI;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.jboss.security.xacml.core.model.context.AttributeType;

/**
 * Stand-in for JBoss XACML's request attribute factory (outside code that no registry serves):
 * builds request attributes of the XML Schema data types a XACML 2.0 policy names.
 */
public class RequestAttributeFactory {

    static final String XS = "http://www.w3.org/2001/XMLSchema#";

    private RequestAttributeFactory() {
    }

    /** A null value gives an attribute with no value, which no policy match finds. */
    public static AttributeType createStringAttributeType(String attributeId, String issuer, String value) {
        return new AttributeType(attributeId, XS + "string", issuer, value);
    }

    public static AttributeType createIntegerAttributeType(String attributeId, String issuer, int value) {
        return new AttributeType(attributeId, XS + "integer", issuer, Integer.toString(value));
    }

    public static AttributeType createBooleanAttributeType(String attributeId, String issuer, boolean value) {
        return new AttributeType(attributeId, XS + "boolean", issuer, Boolean.toString(value));
    }

    public static AttributeType createAnyURIAttributeType(String attributeId, String issuer, URI value) {
        return new AttributeType(attributeId, XS + "anyURI", issuer, value == null ? null : value.toString());
    }

    public static AttributeType createDoubleAttributeType(String attributeId, String issuer, double value) {
        return new AttributeType(attributeId, XS + "double", issuer, Double.toString(value));
    }

    /** The value is the current date and time. */
    public static AttributeType createDateTimeAttributeType(String attributeId, String issuer) {
        return new AttributeType(attributeId, XS + "dateTime", issuer,
                OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }
}
