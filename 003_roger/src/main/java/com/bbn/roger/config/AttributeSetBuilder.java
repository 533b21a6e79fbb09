package com.bbn.roger.config;

import java.util.HashSet;
import java.util.Set;

/**
 * Builder for a Set of attributes. Currently does nothing but act as an easier way to
 * define a Set of AttributeDescriptions.
 */
@SuppressWarnings("unused")
public final class AttributeSetBuilder {

    /**
     * Membership is by identity, since AttributeDescription does not override equals.
     */
    private final Set<AttributeDescription> attrSet = new HashSet<>();

    private AttributeSetBuilder() {
        // Builders should be instantiated with newSet
    }

    public static AttributeSetBuilder newSet() {
        return new AttributeSetBuilder();
    }

    public AttributeSetBuilder add(AttributeDescription attrDesc) {
        attrSet.add(attrDesc);
        return this;
    }

    public Set<AttributeDescription> build() {
        // Returns the builder's own set, not a copy, so later add calls also change any set
        // already returned.
        return attrSet;
    }

}
