package com.bbn.roger.message;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A set that also records the class name of its elements, so it can be carried through the
 * serializer (a plain java.util.Set has no serialization plug-in). A message's destinations are
 * kept in one of these, under the metadata key "destinations".
 *
 * @param <E> Class of the elements
 */
public class SetWrapper<E> extends LinkedHashSet<E> {
    private static final long serialVersionUID = 1L;

    /**
     * Fully qualified class name of the elements.
     */
    private final String elementType;

    /**
     * Builds an empty set.
     *
     * @param elementType Fully qualified class name of the elements.
     */
    public SetWrapper(final String elementType) {
        super();
        this.elementType = elementType;
    }

    /**
     * Builds a set holding the given items. Iteration follows the order the items were added in.
     *
     * @param elementType Fully qualified class name of the elements.
     * @param items The items; they are copied into this set.
     */
    public SetWrapper(final String elementType, final Collection<? extends E> items) {
        super(items);
        this.elementType = elementType;
    }

    /**
     * Returns the fully qualified class name of the elements.
     *
     * @return The element class name.
     */
    public String getElementType() {
        return elementType;
    }
}
