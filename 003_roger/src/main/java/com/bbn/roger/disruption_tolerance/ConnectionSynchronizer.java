package com.bbn.roger.disruption_tolerance;

import com.bbn.roger.message.AddressableEntity;

import java.util.Set;

/**
 * <p>
 *     A mapping (synchronous map) {@link AddressableEntity} -> Collection(of {@link AddressableEntity}).
 *     Used by a plugin to know which entities are 'dependent' on {@link com.bbn.roger.plugin.exception.TransportException} of a given entity.
 * </p>
 *
 * <b>Rationale</b>: when an entity loses TCP connection, it cannot send a message to all entities that are dependent on
 * this entity (in terms of TCP connection), and thus these entities are not aware there was any loss of connectivity with
 * the disconnected entity. This can lead to a collapse of the whole communication network while its root entity's connection
 * is very far from all other entities for which it houses TCP connections. <br>
 *
 * The rationale of the ConnectionSynchronizer is to keep track of which entity depends on the latter, i.e., which entity
 * would have to be notified that root entity X has lost its connection with their children.
 */
public interface ConnectionSynchronizer {

    /**
     * Adds a new key to the map and binds that new key alone to an {@link AddressableEntity} Collection.
     * Triggers a recursive update of the 'leaf' values: when the key is found in any Collection for a previously
     * registered key, the associated AddressableEntity which the key is hashed by is removed from the value,
     * and substituted by the associated AddressableEntity the key maps itself to.
     *
     * @param key the AddressableEntity key we want to add to the Map.
     *            Should be the dependent entity, which will be notified of connectivity loss with the value entity
     * @param parentEntities the AddressableEntity to which the new key is mapped to
     *                       These parent entities depend on the key entity, i.e., they lose their connection with the parent entities when they lose their connection with the key entity
     */
    void add(AddressableEntity key, AddressableEntity parentEntities);

    /**
     *
     * The reciprocate of {@link ConnectionSynchronizer#add(AddressableEntity, AddressableEntity)}. Removes a key from the map.
     * The returned address entities were parents to the removed entry - they therefore should (and will) notified of
     * connectivity loss with the removed address entity - and therefore should be further removed through recursive calls.
     *
     * @param key the addressble entity to be removed.
     * @return the set of addressable entities to which 'key' was mapped to, i.e. will lose connectivity with key
     *         Is null if this key is not in the map.
     */
    Set<AddressableEntity> remove(AddressableEntity key);

    /**
     * get the set of addressable entities to which 'key' was mapped to
     * @param key the addressable entity key
     * @return the set of addressable entities to which 'key' was mapped to, i.e. will lose connectivity with key
     *         Is null if this key is not in the map.
     */
    Set<AddressableEntity> get(AddressableEntity key);

    /**
     * get number of entries in map
     * @return size of map
     */
    int size();
}
