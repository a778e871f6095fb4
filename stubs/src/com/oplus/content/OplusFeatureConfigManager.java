// Stand-in for the vendor framework's com.oplus.content.OplusFeatureConfigManager (not served by any
// registry): answers hasFeature from the device features it holds, which the host adds.
package com.oplus.content;

import java.util.HashSet;
import java.util.Set;

public class OplusFeatureConfigManager {
    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    private final Set<String> features = new HashSet<>();

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean hasFeature(String name) {
        return features.contains(name);
    }

    public synchronized void addFeature(String name) {
        features.add(name);
    }
}
