/*
 * Runs security event instructions end to end through the receiver and checks every store they
 * change. Each test stores an event through SecurityEventProvider's call method and broadcasts an
 * instruction that names the event's localId. It then drains the main looper and polls the stores
 * that handling writes to. Those stores are the events table, the black list, permission and
 * family callback providers that EventApps registers, the broadcasts the application sent, and the
 * posted notifications. setUp has to register those providers before anything is sent, and
 * tearDown closes the application's stores through SecurityStores after each test.
 */
package com.oplus.securityguard.communicate.instruction;

import static com.oplus.securityguard.data.EventTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.broadcast.SecurityStores;
import com.oplus.securityguard.data.SecurityEventProvider;
import host.EventApps;

import java.util.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstructionReceiverTest {
    /**
     * This action carries the newer form of instruction: an implicit broadcast with localId and
     * instructionId extras and no component set.
     */
    private static final String ACTION = "com.oplus.familyguard.action.ACTION_HANDLE_SECURITY_EVENT_INSTRUCTION";
    /**
     * Callback rows are written to the family provider's event_callback table, and each test reads
     * the result of an instruction back from there.
     */
    private static final Uri CALLBACKS = Uri.parse("content://" + EventApps.FAMILY + "/event_callback");
    private Application app;
    private SecurityEventProvider provider;

    @Before
    public void setUp() {
        EventApps.register();
        app = RuntimeEnvironment.getApplication();
        // Inserts are accepted from any caller, so an arbitrary calling package is enough here.
        provider = provider("com.example.any");
    }

    @After
    public void tearDown() {
        SecurityStores.closeStores(app);
    }

    @Test
    public void instructionProcessesTheStoredEvent() throws Exception {
        // Newer form: a call event puts its number on the black list.
        String callId = insert("type", 2, "identify", "10086", "detail", "Fake bank");
        send(new Intent(ACTION).putExtra("localId", callId).putExtra("instructionId", "ins-1"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Handling finishes off the main thread, so the test polls for the notification and treats
        // it as the sign that the checks below can read settled data.
        await("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        // The first type 2 row must end at status 2, with a content JSON whose srcLocalId names
        // the event stored above.
        ContentValues done = rows(EVENTS, "type=2").get(0);
        assertEquals(2, (int) done.getAsInteger("status"));
        assertEquals(callId, new JSONObject(done.getAsString("content")).getString("srcLocalId"));
        ContentValues blocked = rows(Uri.parse("content://" + EventApps.BLACK_LIST + "/bl_list"), null).get(0);
        // Number and block_type are joined so that one assertion checks both; the blocked number
        // is the event's identify value.
        assertEquals("10086|3", blocked.getAsString("number") + "|" + blocked.getAsString("block_type"));
        // The black list app is told through a broadcast addressed to the receiver component that
        // EventApps registered; get() fails the test if no such broadcast was sent.
        Intent change = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> EventApps.BLACK_LIST_RECEIVER.equals(i.getComponent())).findFirst().get();
        assertEquals(Collections.singletonList("10086"), change.getStringArrayListExtra("number_list"));
        ContentValues callback = rows(CALLBACKS, null).get(0);
        // The expected callback holds the instructionId from the Intent, the handled row's
        // localId, the original event's id as srcLocalId, and eventResult 1 (the failure test
        // expects 0).
        assertEquals("ins-1|" + done.getAsString("localId") + "|" + callId + "|1", callback.getAsString("instructionId")
                + "|" + callback.getAsString("localId") + "|" + callback.getAsString("srcLocalId") + "|"
                + callback.getAsString("eventResult"));
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The notification text carries the event's detail value, here "Fake bank".
        assertEquals("Calls blocked by a family member for Fake bank",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("See more", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        // Older form (type 7 JSON, explicit): a SEND_SMS event sets the app's permission.
        String smsId = insert("type", 8, "identify", "com.example.sms", "extend", "1");
        // The older form nests JSON: the data field is itself a JSON string holding the localId,
        // and the numeric id 42 comes back later as the callback's instructionId "42".
        JSONObject instruction = new JSONObject().put("type", 7).put("id", 42)
                .put("data", new JSONObject().put("localId", smsId).toString());
        send(new Intent().setComponent(new ComponentName(app, InstructionReceiver.class))
                .putExtra("type", 7).putExtra("instruction", instruction.toString()));
        Uri permissions = Uri.parse("content://" + EventApps.PERMISSION);
        await("permission set", () -> rows(permissions, null).size() == 1);
        ContentValues permission = rows(permissions, null).get(0);
        assertEquals("com.example.sms|android.permission.SEND_SMS|1", permission.getAsString("packageName") + "|"
                + permission.getAsString("permission") + "|" + permission.getAsString("state"));
        // Each effect of the older form is awaited separately, because the work completes off the
        // main thread and no single visible step marks its end.
        await("sms event done", () -> rows(EVENTS, "type=8 AND status=2").size() == 1);
        await("callback 42", () -> rows(CALLBACKS, null).stream()
                .anyMatch(r -> "42".equals(r.getAsString("instructionId"))));
    }

    @Test
    public void unknownLocalIdOrUnhandledTypeSendsTheFailureCallback() throws Exception {
        // A localId that matches no stored event still produces a callback, with eventResult 0 and
        // no localId; getAsString yields null for that column, which gives "null" in the joined
        // string.
        send(new Intent(ACTION).putExtra("localId", "missing").putExtra("instructionId", "ins-9"));
        await("failure callback", () -> rows(CALLBACKS, null).size() == 1);
        ContentValues failed = rows(CALLBACKS, null).get(0);
        assertEquals("ins-9|0|null", failed.getAsString("instructionId") + "|" + failed.getAsString("eventResult")
                + "|" + failed.getAsString("localId"));
        // A type no rule handles (13) is reported as failed and stays pending.
        String otherId = insert("type", 13, "identify", "com.example.app");
        send(new Intent(ACTION).putExtra("localId", otherId).putExtra("instructionId", "ins-10"));
        await("second callback", () -> rows(CALLBACKS, null).size() == 2);
        ContentValues unhandled = rows(CALLBACKS, null).get(1);
        assertEquals("ins-10|0", unhandled.getAsString("instructionId") + "|" + unhandled.getAsString("eventResult"));
        // The unhandled event keeps status 0 instead of moving to 2, so it stays pending.
        assertEquals(0, (int) rows(EVENTS, "localId=?", otherId).get(0).getAsInteger("status"));
        // Neither failure posts a notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    /**
     * Takes key/value pairs for extras and returns the first stored localId; a single identify
     * entry gives one id.
     */
    private String insert(Object... keyValues) throws Exception {
        return call(provider, "insertSecurityEventReturnId", extras(keyValues)).getStringArrayList("result").get(0);
    }

    /**
     * Robolectric holds the broadcast on the main looper, and idling it runs onReceive before the
     * test goes on.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
