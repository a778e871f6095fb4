/*
 * Robolectric tests of FamilyGuardUtil sending security events to the provider that EventApps
 * registers. Sent rows are read back from that provider's security_event table through
 * EventTestSupport. The first test checks which event types are sent and how the operation column
 * is derived. The second checks that without the component permission nothing is inserted.
 */
package app.broadcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import app.risk.model.SecurityEvent;
import com.oplus.securityguard.data.EventTestSupport;
import host.EventApps;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FamilyGuardUtilTest {
    private static final Uri EVENTS = Uri.parse("content://" + EventApps.FAMILY + "/security_event");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void typeSixOperationComesFromTheLowByteAndOnlyTypesUpToEightAreSent() throws Exception {
        EventApps.register();
        FamilyGuardUtil.INSTANCE.insertSecurityEvents(app, Arrays.asList(
                event(6, 0x8302), event(6, 0x8303), event(2, 0x8303), event(9, 1)));
        // Rows are joined in insert order as type:operation with a trailing space, so order
        // matters to the assertion.
        StringBuilder sent = new StringBuilder();
        for (ContentValues row : sent()) {
            sent.append(row.getAsString("eventType")).append(':').append(row.getAsString("operation")).append(' ');
        }
        assertEquals("6:1 6:0 2:33539 ", sent.toString());
    }

    @Test
    public void nothingIsSentWithoutThePermission() throws Exception {
        EventApps.register();
        // Denying the permission makes the app's own permission check fail before any row is
        // written.
        shadowOf(app).denyPermissions("oplus.permission.OPLUS_COMPONENT_SAFE");
        FamilyGuardUtil.INSTANCE.insertSecurityEvent(app, event(2, 0));
        assertTrue(sent().isEmpty());
    }

    private SecurityEvent event(int type, int operation) {
        return new SecurityEvent(app, type, "10086", "", false, "d", operation, 0, "", "", "1", "");
    }

    private static List<ContentValues> sent() throws Exception {
        return EventTestSupport.rows(EVENTS, null);
    }
}
