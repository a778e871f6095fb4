// Stand-in for the vendor framework's android.location.OplusLocationManager (not served by any
// registry): verifies a GNSS location against the last one it was given.
package android.location;

public class OplusLocationManager {
    /** The last location that passed verification, shared by all instances as the system service's. */
    private static Location lastLocation;

    /**
     * -200 when there is no location to verify, -2 for a location from a mock provider, -1 when
     * reaching it from the last verified location needs more than speed metres a second, and 0
     * when it passes (it becomes the last verified location).
     */
    public int gnssLocationVerify(Location location, int speed) {
        if (location == null) {
            return -200;
        }
        if (location.isMock()) {
            return -2;
        }
        synchronized (OplusLocationManager.class) {
            Location last = lastLocation;
            if (last != null) {
                long seconds = (location.getTime() - last.getTime()) / 1000;
                float distance = last.distanceTo(location);
                if (distance > (double) speed * Math.max(seconds, 1)) {
                    return -1;
                }
            }
            lastLocation = location;
        }
        return 0;
    }
}
