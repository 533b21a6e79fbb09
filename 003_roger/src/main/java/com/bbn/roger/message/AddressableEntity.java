package com.bbn.roger.message;

import java.util.Objects;

/**
 * An endpoint a message can come from or be sent to, such as a java.net.URI, a network identity
 * or a call sign. The wrapped entity decides which registry (and so which network plug-in) handles
 * the endpoint.
 *
 * @param <T> Class of the wrapped entity
 */
public class AddressableEntity<T> {
    /**
     * The wrapped entity.
     */
    private final T entity;

    /**
     * Wraps the given entity.
     *
     * @param entity The entity to wrap.
     */
    public AddressableEntity(final T entity) {
        this.entity = entity;
    }

    /**
     * Returns the wrapped entity.
     *
     * @return The wrapped entity.
     */
    public T getEntity() {
        return entity;
    }

    /**
     * Returns the fully qualified class name of the wrapped entity, e.g. "java.net.URI". This is
     * the key under which network registries are looked up.
     *
     * @return The entity's class name, or null when the entity is null.
     */
    public String getType() {
        return entity == null ? null : entity.getClass().getName();
    }

    /**
     * Two entities are equal when they are of the same class (so a Group never equals a plain
     * AddressableEntity) and wrap equal entities.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        return Objects.equals(entity, ((AddressableEntity<?>) other).entity);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entity);
    }

    /**
     * Returns the string form of the wrapped entity, e.g. "tcp://10.0.0.1:4242" for a URI. Data
     * stores and the serializer keep this form.
     */
    @Override
    public String toString() {
        return String.valueOf(entity);
    }
}
