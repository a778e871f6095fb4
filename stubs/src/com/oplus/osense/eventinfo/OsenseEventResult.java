// Stand-in for the vendor framework's com.oplus.osense.eventinfo.OsenseEventResult (not served by any
// registry): one scene change of an event type, with its state and extra data.
package com.oplus.osense.eventinfo;

import android.os.Bundle;

public class OsenseEventResult {
    private final int eventType;
    private final int eventStateType;
    private final Bundle extraData;

    public OsenseEventResult(int eventType, int eventStateType, Bundle extraData) {
        this.eventType = eventType;
        this.eventStateType = eventStateType;
        this.extraData = extraData;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventStateType() {
        return eventStateType;
    }

    public Bundle getExtraData() {
        return extraData;
    }
}
