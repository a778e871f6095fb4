// Stand-in for the vendor framework's com.oplus.osense.eventinfo.EventConfig (not served by any registry):
// the event types a callback subscribes to.
package com.oplus.osense.eventinfo;

import java.util.HashSet;
import java.util.Set;

public class EventConfig {
    private final Set<Integer> eventTypes;

    public EventConfig(Set<Integer> eventTypes) {
        this.eventTypes = new HashSet<>(eventTypes);
    }

    public boolean contains(int eventType) {
        return eventTypes.contains(eventType);
    }
}
