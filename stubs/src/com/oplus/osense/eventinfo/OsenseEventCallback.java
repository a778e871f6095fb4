// Stand-in for the vendor framework's com.oplus.osense.eventinfo.OsenseEventCallback (not served by any
// registry): the callback a client registers for scene changes; by itself it does nothing.
package com.oplus.osense.eventinfo;

public abstract class OsenseEventCallback {
    public void onEventSceneChanged(OsenseEventResult result) {
    }
}
