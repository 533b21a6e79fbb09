package com.bbn.roger.bridge;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;

import java.util.List;

public interface DisruptionTolerancePrioritizer
{
    /**
     * Both queries share one shape: a single destination plus a count limit on the list returned
     * for it.
     */
    List<Message> getSmallMessagesForDest(final AddressableEntity addressableEntity, int maxCount);

    List<Message> getHighPriorityMessagesForDest(final AddressableEntity addressableEntity, int maxCount);

    /**
     * Initiate a DTN reconnect for a destination that may be reachable again.
     * @param dest the addressable entity that we think might be reachable
     */
    void triggerReconnectForDest(AddressableEntity dest);
}
