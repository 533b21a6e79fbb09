package com.bbn.roger.event;

import java.util.Arrays;

import reactor.bus.selector.HeaderResolver;
import reactor.bus.selector.Selector;

/**
 * This class is an implementation of {@link reactor.bus.selector.Selector} interface and
 * we use it with {@link reactor.bus.EventBus} to match events that contain an hierarchical
 * topic key.
 */
public class HierarchicalSelector implements Selector<String[]> {

    private final String[] predicate;

    /**
     * The array is copied so that later changes to the caller's array do not change what matches.
     */
    public HierarchicalSelector(String... matches) {
        predicate = Arrays.copyOf(matches, matches.length);
    }

    @Override
    public boolean matches(String[] key) {
        // Same prefix rule as BasicEventManager: {"a","b"} matches the key {"a","b","c"} but not
        // {"a"}.
        if (key == null || predicate == null) {
            return false;
        } else if (key.length < predicate.length) {
            return false;
        } else {
            for (int i = 0; i < predicate.length; i++) {
                if (!key[i].equals(predicate[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Object getObject() {
        // A copy is returned so callers cannot change the predicate.
        return Arrays.copyOf(predicate, predicate.length);
    }

    @Override
    public HeaderResolver<String> getHeaderResolver() {
        return null;
    }
}
