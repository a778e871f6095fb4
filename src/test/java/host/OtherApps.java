/*
 * Registers every outside app and service the app talks to through one call, then delivers textual
 * events to them. deliver turns an event string into a call on the app-switch manager or the
 * osense client and prints how many listeners the call reached.
 */
package host;

import android.os.Bundle;
import com.oplus.app.OplusAppSwitchManager;
import com.oplus.osense.OsenseResEventClient;
import com.oplus.osense.eventinfo.OsenseEventResult;

/** The start's other apps and system services: registers their stand-ins and delivers their events. */
public final class OtherApps {
    private OtherApps() {
    }

    public static void register() {
        EventApps.register();
        RenneniaApps.register();
        SampleApps.register();
        AttestApps.register();
    }

    /**
     * Delivers one event as the system would: appEnter:PKG, appExit:PKG, activityEnter:ACTIVITY,
     * activityExit:ACTIVITY (to the app-switch observers whose config lists it), or
     * osense:EVENT_TYPE:STATE[:extras as in -Dextras] (to the osense callbacks).
     */
    public static void deliver(String event) {
        // The split limit of 4 lets osense extras contain colons: "osense:3:1:a=b:c" gives the
        // parts osense, 3, 1 and "a=b:c", and "appEnter:com.x" gives part[1] as com.x.
        String[] part = event.split(":", 4);
        OplusAppSwitchManager apps = OplusAppSwitchManager.getInstance();
        int reached;
        switch (part[0]) {
            case "appEnter": reached = apps.deliverAppEnter(part[1]); break;
            case "appExit": reached = apps.deliverAppExit(part[1]); break;
            case "activityEnter": reached = apps.deliverActivityEnter(part[1]); break;
            case "activityExit": reached = apps.deliverActivityExit(part[1]); break;
            case "osense":
                // Without a fourth part an empty string is passed as the extras text; non-numeric
                // event type or state fields throw NumberFormatException.
                Bundle extras = SecurityHost.extras(part.length > 3 ? part[3] : "");
                reached = OsenseResEventClient.getInstance().deliverEventResult(new OsenseEventResult(
                        Integer.parseInt(part[1]), Integer.parseInt(part[2]), extras));
                break;
            default: throw new IllegalArgumentException("unknown event " + event);
        }
        // reached is the count that the delivering call returned, printed so that whoever reads
        // the output can see whether anyone listened.
        System.out.println("DELIVERED " + event + " to " + reached);
    }
}
