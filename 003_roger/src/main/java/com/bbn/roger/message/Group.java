package com.bbn.roger.message;

/**
 * An AddressableEntity that stands for a group of endpoints rather than a single one. Messages
 * addressed to a group are never sent directly; they are handed to message synchronization.
 *
 * @param <T> Class of the group identifier
 */
public class Group<T> extends AddressableEntity<T> {
    /**
     * Wraps the given group identifier.
     *
     * @param entity The group identifier.
     */
    public Group(final T entity) {
        super(entity);
    }
}
