package com.bbn.roger.message;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that also records the class name of its elements, so it can be carried through the
 * serializer (a plain java.util.List has no serialization plug-in). A message's provenance events
 * are kept in one of these.
 *
 * @param <E> Class of the elements
 */
public class ListWrapper<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    /**
     * Fully qualified class name of the elements.
     */
    private final String elementType;

    /**
     * Builds an empty list.
     *
     * @param elementType Fully qualified class name of the elements.
     */
    public ListWrapper(final String elementType) {
        super();
        this.elementType = elementType;
    }

    /**
     * Builds a list holding the given items, in their iteration order.
     *
     * @param elementType Fully qualified class name of the elements.
     * @param items The items; they are copied into this list.
     */
    public ListWrapper(final String elementType, final Collection<? extends E> items) {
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
