package com.bbn.roger.config;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A class that describes a metadata entry for use in publish-subscribe.
 */
public class AttributeDescription {

    /**
     * No equals or hashCode override, so sets of descriptions compare by identity and two
     * equal-looking descriptions both stay in a Set.
     */
    private final String name;
    private final String description;
    private final boolean required;
    private final boolean transactionMetadata;


    private final Class<?> type;

    /**
     * Creates a simple metadata description.
     *
     * @param name the name of the metadata
     * @param description a description of the metadata
     * @param required if true, then this metadata must be specified by a subscriber
     * @param type the Java class of the metadata attribute
     */
    public  AttributeDescription(String name, String description, boolean required, Class<?> type) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.type = type;
        // This constructor pins transactionMetadata to false; only the five-argument constructor
        // can mark metadata as forwarded per transaction.
        transactionMetadata = false;
    }

    /**
     * Creates a simple metadata description.
     *
     * @param name the name of the metadata
     * @param description a description of the metadata
     * @param required if true, then this metadata must be specified by a subscriber
     * @param type the Java class of the metadata attribute
     * @param transactionMetadata true iff the metadata should be forwarded through
     * 		  Roger (metadata describing a particular transaction)
     */
    public AttributeDescription(String name, String description, boolean required, Class<?> type, boolean transactionMetadata) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.type = type;
        this.transactionMetadata = transactionMetadata;
    }

    /**
     * Returns the name of the attribute.
     *
     * @return the name of the attribute
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a short description of the attribute
     *
     * @return a short description of the attribute
     */
    public String getDescription() {
        return description;
    }

    /**
     * If true, subscribers must use this attribute when subscribing.
     *
     * @return true if the attribute is required when subscribing, false otherwise
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * If true, then this attribute describes a particular transaction and
     * is forwarded through Roger.
     *
     * @return true if this attribute is transaction metadata, false otherwise
     */
    public boolean isTransactionMetadata() {
        return transactionMetadata;
    }

    /**
     * The Java type of the metadata attribute described by this object.
     *
     * @return The Java type of the metadata attribute described by this object
     */
    public Class<?> getObjectClass() {
        return type;
    }

    /**
     * Given a set of bean descriptors, return a Set of the names of elements
     *
     * @param anyMetadata set of elements to take the names for
     * @return a Set of the attribute names for the input attribute descriptions
     */
    public static Set<String> toNames(Set<AttributeDescription> anyMetadata) {
        // LinkedHashSet keeps names in the input set's iteration order. Distinct descriptions
        // sharing a name collapse to one entry. Empty input gives an empty set, and null input
        // throws NullPointerException.
        Set<String> names = new LinkedHashSet<>();
        for (AttributeDescription each : anyMetadata) {
            names.add(each.getName());
        }
        return names;
    }

    /**
     *
     * @return a string representation of the attribute description
     */
    @Override
    public String toString() {
        // transactionMetadata is left out, so two descriptions that differ only in that flag print
        // the same.
        return "<name: " + name + ", desc: " + description + ", type: " + type + ", required: " + required + ">";
    }

}
