/*
 * Drives SecurityEventProvider's call methods and its broadcast entry the way other apps would. It
 * checks the rows left in the provider's events and riskApps tables and in the providers that
 * EventApps registers. Inserts and updateEventByLocalId work for any caller. changeSecurityEvent,
 * the function state pair and the risk app methods act only when the calling package is
 * PHONE_MANAGER, and the tests switch the package on the provider's shadow to show both outcomes.
 * Effects that finish off the caller's thread are checked by polling with await.
 */
package com.oplus.securityguard.data;

import static com.oplus.securityguard.data.EventTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import app.broadcast.SecurityStores;
import app.prefs.PreferenceStore;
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
public class SecurityEventProviderTest {
    /**
     * The family guard's copy of each event; tests match its rows to the local ones by localId.
     */
    private static final Uri FAMILY_EVENTS = Uri.parse("content://" + EventApps.FAMILY + "/security_event");
    private static final String PHONE_MANAGER = "com.oplus.phonemanager";

    @Before
    public void setUp() {
        EventApps.register();
    }

    @After
    public void tearDown() {
        SecurityStores.closeStores(RuntimeEnvironment.getApplication());
    }

    @Test
    public void insertAndBroadcastStoreOneEventPerEntryAndSendThemToFamilyGuard() throws Exception {
        SecurityEventProvider p = provider("com.example.any");
        // Type 12 is reported as accepted but stored nowhere, as the type 12 count below shows.
        assertTrue(call(p, "insertSecurityEvent", extras("type", 12, "identify", "x")).getBoolean("result"));
        call(p, "insertSecurityEvent", extras("type", 2, "identify", "10086", "detail", "call"));
        Application app = RuntimeEnvironment.getApplication();
        // On the broadcast path, identify "a;b;c" is split on semicolons into one event per entry.
        // Together with the call event that makes four rows.
        app.sendBroadcast(new Intent("com.coloros.security.BROADCAST_SECURITY").putExtra("type", 4)
                .putExtra("identify", "a;b;c").putExtra("detail", "com.sms").putExtra("extend", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        await("four events", () -> rows(EVENTS, null).size() == 4);
        assertEquals(0, rows(EVENTS, "type=?", "12").size());
        // The content JSON's from field is taken from identify.
        assertEquals("10086", new JSONObject(rows(EVENTS, "type=?", "2").get(0).getAsString("content")).getString("from"));
        Set<String> from = new HashSet<>();
        for (ContentValues sms : rows(EVENTS, "type=?", "4")) {
            from.add(new JSONObject(sms.getAsString("content")).getString("from"));
            // Every split row keeps the unsplit fields in initialData, and appendix defaults to an
            // empty string when the broadcast gives none.
            assertEquals("{\"identify\":\"a;b;c\",\"detail\":\"com.sms\",\"extend\":\"x\",\"appendix\":\"\"}",
                    sms.getAsString("initialData"));
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), from);
        // All four stored events are forwarded to the family provider.
        await("family guard got all four", () -> rows(FAMILY_EVENTS, null).size() == 4);
    }

    @Test
    public void insertReturnIdGivesTheStoredLocalIds() throws Exception {
        SecurityEventProvider p = provider("com.example.any");
        // "95555;95566" gives two ids, one for each semicolon-separated entry.
        ArrayList<String> ids = call(p, "insertSecurityEventReturnId",
                extras("type", 5, "identify", "95555;95566", "detail", "bank")).getStringArrayList("result");
        assertEquals(2, ids.size());
        ids.addAll(call(p, "insertSecurityEventReturnId", extras("type", 3, "identify", "10010"))
                .getStringArrayList("result"));
        // Every returned id names exactly one row.
        for (String id : ids) assertEquals(1, rows(EVENTS, "localId=?", id).size());
        // A type that stores nothing gets a null Bundle back rather than an empty id list.
        assertNull(call(p, "insertSecurityEventReturnId", extras("type", 12, "identify", "x")));
    }

    @Test
    public void changeEventRunsEachMethodForThePhoneManagerOnly() throws Exception {
        SecurityEventProvider p = provider(PHONE_MANAGER);
        // a and b are type 4 events, and callId is the type 2 one.
        String a = insert(p, 4, "a").get(0), b = insert(p, 4, "b").get(0);
        String callId = insert(p, 2, "10086").get(0);
        // For a refused caller the reply lacks the result key, and b survives, which is checked
        // later.
        shadowOf(p).setCallingPackage("com.example.other");
        assertFalse(call(p, "changeSecurityEvent", extras("method", "deleteEventByLocalId", "localId", b))
                .containsKey("result"));
        shadowOf(p).setCallingPackage(PHONE_MANAGER);

        // updateEventStatus takes an event JSON that eventJson builds from the stored row; the new
        // status is mirrored to the family provider.
        change(p, "updateEventStatus", "event", eventJson(a, 0));
        await("a pending", () -> rows(EVENTS, "localId=? AND status=0", a).size() == 1);
        await("family update", () -> rows(FAMILY_EVENTS, null).stream()
                .anyMatch(r -> a.equals(r.getAsString("localId")) && r.getAsInteger("status") == 0));
        // purgeOthers ignores its value; afterwards the pending type 4 event a is expected at
        // status 2.
        change(p, "purgeOthers", "x", null);
        await("pending types 4, 6, 7 done", () -> rows(EVENTS, "localId=? AND status=2", a).size() == 1);
        // A at status 1 is the case that deleteFinishedEvents removes next.
        change(p, "updateEventStatus", "event", eventJson(a, 1));
        await("a finished", () -> rows(EVENTS, "localId=? AND status=1", a).size() == 1);
        change(p, "deleteFinishedEvents", "x", null);
        await("finished deleted", () -> rows(EVENTS, "localId=?", a).isEmpty());
        // deleteEventByLocalId takes one String, while deleteEventByLocalIdList takes an ArrayList
        // under the same localId key, which extras stores with putStringArrayList.
        change(p, "deleteEventByLocalId", "localId", callId);
        await("call event deleted", () -> rows(EVENTS, "localId=?", callId).isEmpty());
        assertEquals("the refused caller deleted nothing", 1, rows(EVENTS, "localId=?", b).size());
        change(p, "deleteEventByLocalIdList", "localId", new ArrayList<>(Arrays.asList(b)));
        // By now a, callId and b are all gone, so the table is empty.
        await("list deleted", () -> rows(EVENTS, null).isEmpty());
        await("family deleted b", () -> rows(FAMILY_EVENTS, null).stream()
                .noneMatch(r -> b.equals(r.getAsString("localId"))));
    }

    @Test
    public void updateEventByLocalIdMergesTheGivenInitialFields() throws Exception {
        SecurityEventProvider p = provider("com.example.any");
        String id = call(p, "insertSecurityEventReturnId", extras("type", 2, "identify", "10086", "detail", "d1",
                "extend", "e1", "appendix", "p1")).getStringArrayList("result").get(0);
        // Given fields replace the stored ones and missing fields keep their value: identify
        // becomes 10010 and appendix becomes p2, while detail d1 and extend e1 stay.
        assertNotNull(call(p, "updateEventByLocalId", extras("localId", id, "identify", "10010", "appendix", "p2")));
        await("initial data updated", () -> new JSONObject(rows(EVENTS, "localId=?", id).get(0)
                .getAsString("initialData")).optString("identify").equals("10010"));
        assertEquals("{\"identify\":\"10010\",\"detail\":\"d1\",\"extend\":\"e1\",\"appendix\":\"p2\"}",
                rows(EVENTS, "localId=?", id).get(0).getAsString("initialData"));
        // Without a localId the call returns null.
        assertNull(call(p, "updateEventByLocalId", extras("identify", "10010")));
    }

    @Test
    public void functionStateRoundTripsForThePhoneManagerOnly() throws Exception {
        SecurityEventProvider p = provider("com.example.other");
        // For another caller, notify does nothing and returns null, while the query still answers
        // and reports false.
        assertNull(call(p, "notifyFunctionStateChanged", extras("agreed", true)));
        assertFalse(call(p, "queryFunctionState", null).getBoolean("agreed"));
        shadowOf(p).setCallingPackage(PHONE_MANAGER);
        // True and then false are both written, so each value is seen overwriting the other. The
        // declare check uses the opposite value as its default, so a missing key fails it.
        for (boolean agreed : new boolean[] {true, false}) {
            call(p, "notifyFunctionStateChanged", extras("agreed", agreed));
            assertEquals(agreed, call(p, "queryFunctionState", null).getBoolean("agreed"));
            // the declared flag follows the user's choice too
            assertEquals(agreed, new PreferenceStore(RuntimeEnvironment.getApplication()).getBoolean("declare", !agreed));
        }
    }

    @Test
    public void riskAppsFollowEachChangeAndTheWholeList() throws Exception {
        SecurityEventProvider p = provider("com.example.other");
        Bundle add = extras("packageName", "com.bad", "isAdd", true, "riskName", "Trojan", "riskDesc", "steals",
                "riskLevel", 3, "certMd5", "abc");
        // Both risk methods return null for a caller other than the phone manager, and nothing is
        // stored.
        assertNull(call(p, "notifyRiskAppChanged", add));
        assertNull(call(p, "notifyAllRiskAppsChanged", null));
        shadowOf(p).setCallingPackage(PHONE_MANAGER);
        // An add stores one riskApps row from the Bundle's fields.
        call(p, "notifyRiskAppChanged", add);
        ContentValues row = rows(RISK_APPS, null).get(0);
        assertEquals("Trojan|3", row.getAsString("riskName") + "|" + row.getAsString("riskLevel"));
        // isAdd false with only the package name removes the row.
        call(p, "notifyRiskAppChanged", extras("packageName", "com.bad", "isAdd", false));
        assertTrue(rows(RISK_APPS, null).isEmpty());

        // com.bad is added again, and the whole-list call then rebuilds riskApps from the
        // InfectedApps rows, so only com.v1 and com.v2 remain.
        call(p, "notifyRiskAppChanged", add);
        Uri infected = Uri.parse("content://" + EventApps.RISK_DATA + "/InfectedApps");
        for (String pkg : new String[] {"com.v1", "com.v2"}) {
            // Each copy keeps the earlier row's risk columns and changes only packageName.
            ContentValues values = new ContentValues(row);
            values.put("packageName", pkg);
            RuntimeEnvironment.getApplication().getContentResolver().insert(infected, values);
        }
        call(p, "notifyAllRiskAppsChanged", null);
        Set<String> pkgs = new HashSet<>();
        rows(RISK_APPS, null).forEach(r -> pkgs.add(r.getAsString("packageName")));
        assertEquals(new HashSet<>(Arrays.asList("com.v1", "com.v2")), pkgs);
    }

    private static List<String> insert(SecurityEventProvider p, int type, String identify) throws Exception {
        return call(p, "insertSecurityEventReturnId", extras("type", type, "identify", identify))
                .getStringArrayList("result");
    }

    private static void change(SecurityEventProvider p, String method, String key, Object value) throws Exception {
        // A null value is stored through putString, and an ArrayList through putStringArrayList;
        // the reply must hold result true.
        assertTrue(call(p, "changeSecurityEvent", extras("method", method, key, value)).getBoolean("result"));
    }

    private static String eventJson(String localId, int status) throws Exception {
        ContentValues row = rows(EVENTS, "localId=?", localId).get(0);
        // _id and type come from the stored row so that the provider matches it; only status is
        // chosen by the caller.
        return new JSONObject().put("id", row.getAsInteger("_id")).put("localId", localId)
                .put("type", row.getAsInteger("type")).put("status", status).toString();
    }
}
