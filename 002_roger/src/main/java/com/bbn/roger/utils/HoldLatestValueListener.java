/*
 * Records the most recent value reported for each key path by store change notifications, keyed by
 * the path's string form.
 */
package com.bbn.roger.utils;

import com.bbn.roger.storage.CommonStoreListener;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HoldLatestValueListener implements CommonStoreListener {
    private final ConcurrentMap<String, Object> latestValues = new ConcurrentHashMap<>();

    @Override
    public void valueChanged(Object value, String... key) {
        // A path like {"a","b"} becomes "[a, b]", so later changes to the same path overwrite
        // earlier ones.
        latestValues.put(Arrays.toString(key), value);
    }

    public Map<String, Object> getAllValues() {
        // Returns the live concurrent map, not a snapshot.
        return latestValues;
    }

    @Override
    public boolean registerForSubKeys() {
        return true;
    }
}
