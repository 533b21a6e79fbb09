/*
 * Keeps, for each endpoint, the set of endpoints recorded against it by add. When remove drops an
 * endpoint, it reports which related endpoints are left with no remaining link. All methods work
 * on the one HashMap, and get hands out the stored set itself, so changes made through that set
 * show up here.
 */
package com.bbn.roger.disruption_tolerance;

import com.bbn.roger.message.AddressableEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConnectionSynchronizerImpl implements ConnectionSynchronizer{
    //Map from each endpoint to the set of endpoints related to it
    private final Map<AddressableEntity, Set<AddressableEntity>> endpointToRelatedEndpoints;

    public ConnectionSynchronizerImpl() {
        endpointToRelatedEndpoints = new HashMap<>();
    }

    public ConnectionSynchronizerImpl(ConnectionSynchronizerImpl original){
        // Starts with the same entries as original; later puts or removals of keys on either
        // object do not affect the other.
        this.endpointToRelatedEndpoints = new HashMap<>(original.endpointToRelatedEndpoints);
    }

    /**
     * Records source under dest and creates the set on first use; adding the same pair again
     * changes nothing because the set is a HashSet.
     */
    public void add(AddressableEntity dest, AddressableEntity source) {
        if (endpointToRelatedEndpoints.containsKey(dest)) {
            endpointToRelatedEndpoints.get(dest).add(source);
        } else {
            Set<AddressableEntity> dependencies = new HashSet<>();
            dependencies.add(source);
            endpointToRelatedEndpoints.put(dest, dependencies);
        }
    }

    /**
     * Returns the endpoints that lose their last link when dest goes: each source of dest that has
     * no entry of its own, plus each source whose own set becomes empty once dest is taken out.
     * With A->{B} and B->{A}, remove(A) deletes A, empties B's set, deletes B and returns {B}. An
     * unknown dest gives an empty set, never null.
     */
    public Set<AddressableEntity> remove(AddressableEntity dest){
        Set<AddressableEntity> connectionsToRemove = new HashSet<>();
        if(endpointToRelatedEndpoints.containsKey(dest)){
            Set<AddressableEntity> dependencies = endpointToRelatedEndpoints.remove(dest);
            for(AddressableEntity dependency : dependencies){
                if(!endpointToRelatedEndpoints.containsKey(dependency)){
                    connectionsToRemove.add(dependency);
                } else{
                    // Only the reverse link to dest is cut; a source that still lists other
                    // endpoints keeps its entry and is not returned.
                    endpointToRelatedEndpoints.get(dependency).remove(dest);
                    if(endpointToRelatedEndpoints.get(dependency).isEmpty()){
                        endpointToRelatedEndpoints.remove(dependency);
                        connectionsToRemove.add(dependency);
                    }
                }
            }
        }
        return connectionsToRemove;
    }

    public Set<AddressableEntity> get(AddressableEntity addressableEntity){
        // Returns the live stored set, or null when the endpoint has no entry.
        return endpointToRelatedEndpoints.get(addressableEntity);
    }

    public int size(){
        // Counts endpoints that have an entry, not the links between them.
        return endpointToRelatedEndpoints.size();
    }

    /**
     * Writes each key as "key <-- (a, b, )", with every related endpoint followed by a comma and a
     * space.
     */
    @Override public String toString() {
        StringBuilder builder = new StringBuilder(50);
        builder.append("Connection synchronizer map: ");
        for(Map.Entry<AddressableEntity, Set<AddressableEntity>> entry : endpointToRelatedEndpoints.entrySet()){
            builder.append("\n\t").append(entry.getKey().toString()).append(" <-- (");
            for(AddressableEntity endointName : entry.getValue()) {
                builder.append(endointName.toString());
                builder.append(", ");
            }
            builder.append(')');
        }
        return builder.toString();
    }


}
