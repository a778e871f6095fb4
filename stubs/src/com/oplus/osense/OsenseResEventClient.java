// Stand-in for the vendor framework's com.oplus.osense.OsenseResEventClient (not served by any registry):
// keeps the registered callbacks with their event configs; the host delivers a scene result, which
// reaches the callbacks subscribed to its event type.
package com.oplus.osense;

import com.oplus.osense.eventinfo.EventConfig;
import com.oplus.osense.eventinfo.OsenseEventCallback;
import com.oplus.osense.eventinfo.OsenseEventResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OsenseResEventClient {
    private static final OsenseResEventClient INSTANCE = new OsenseResEventClient();

    private final Map<OsenseEventCallback, EventConfig> callbacks = new LinkedHashMap<>();

    public static OsenseResEventClient getInstance() {
        return INSTANCE;
    }

    public synchronized void registerEventCallback(OsenseEventCallback callback, EventConfig config) {
        callbacks.put(callback, config);
    }

    public synchronized void unregisterEventCallback(OsenseEventCallback callback) {
        callbacks.remove(callback);
    }

    /** Delivers a scene result; returns how many callbacks it reached. */
    public int deliverEventResult(OsenseEventResult result) {
        List<OsenseEventCallback> targets = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<OsenseEventCallback, EventConfig> entry : callbacks.entrySet()) {
                if (entry.getValue().contains(result.getEventType())) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (OsenseEventCallback callback : targets) {
            callback.onEventSceneChanged(result);
        }
        return targets.size();
    }
}
