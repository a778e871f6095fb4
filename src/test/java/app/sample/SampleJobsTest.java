/*
 * Exercises the sample pipeline under Robolectric. Listener events are inserted through a
 * registered provider, the sample table is filled past its limit, and SampleManager answers
 * queries from what is left. A second test checks what application start leaves behind: the
 * context holder, the loaded security-check lists and the cold-start counter and date in
 * preferences. setUp resets and re-registers the host apps before each test, so SDK and
 * registration state never carry over between tests.
 */
package app.sample;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.oplus.datamap.storage.SampleDatabase;
import com.oplus.secstatuschecks.SecurityChecks;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import app.prefs2.SharedPreferencesUtil;
import app.sample2.SampleInfo;
import db.sampleinfo.SampleInfoDao;
import host.SampleApps;
import util.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class SampleJobsTest {
    private Application app;

    @Before
    public void setUp() {
        SampleApps.resetSdk();
        SampleApps.register();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Inserts one listener row (type id, current time, result, extend) through the content
     * resolver at the DEEPTHINKER authority, the same path an outside publisher takes.
     */
    private void listenerEvent(int typeId, String result, String extend) {
        ContentValues values = new ContentValues();
        values.put("typeId", typeId);
        values.put("timeStamp", System.currentTimeMillis());
        values.put("result", result);
        values.put("extend", extend);
        app.getContentResolver().insert(Uri.parse("content://" + SampleApps.DEEPTHINKER), values);
    }

    @Test
    public void querySampleAnswersForTheIdAfterPruningAFullTable() throws Exception {
        shadowOf(app.getPackageManager()).installPackage(SampleApps.packageInfo("com.example.share"));
        // Both events have type 1003, but the answer asserted below names only the package
        // installed above.
        listenerEvent(1003, "true", "com.example.share");
        listenerEvent(1003, "true", "com.example.uninstalled");
        // Fourteen ids cycle through 5001 rows, so each id gets 357 or 358 rows, and each row's
        // time stamp is its loop index.
        int[] sampleIds = {1001, 1002, 1003, 1004, 1005, 2001, 2002, 3001, 4001, 4002, 4003, 4004, 5001, 5002};
        SampleDatabase db = SampleDatabase.getInstance(app);
        SampleInfoDao dao = db.getSampleDao();
        // The inserts and the query both run on the sample thread. The transaction commits all
        // 5001 rows before querySample looks at the table.
        String result = SampleApps.onSampleThread(() -> {
            db.runInTransaction(() -> {
                for (int i = 0; i < 5001; i++) {
                    SampleInfo info = new SampleInfo();
                    info.setDataId(sampleIds[i % sampleIds.length]);
                    info.setTimeStamp(i);
                    dao.insert(info);
                }
            });
            return SampleManager.getInstance(app).querySample(1003, 0);
        });
        JSONObject entry = new JSONObject(result);
        assertEquals(1003, entry.getInt("dataId"));
        assertEquals("com.example.share", entry.getString("result"));
        // the full table kept only the latest row of each sample id
        assertEquals(14, (int) SampleApps.onSampleThread(dao::getCount));
        SampleInfo kept = SampleApps.onSampleThread(() -> dao.getLatestByDataId(1001));
        // Id 1001 sits at index 0, so its rows have times 0, 14, 28 and so on. The last of these
        // below 5001 is 357 × 14 = 4998.
        assertEquals(4998, kept.getTimeStamp());
        // RiskMonitor does not collect 1006
        assertNull(SampleApps.onSampleThread(() -> SampleManager.getInstance(app).querySample(1006, 0)));
    }

    @Test
    public void appStartKeepsContextLoadsChecksAndCountsColdStarts() {
        // the application's start has already run SdkHelper.initSdk once
        assertSame(app, AppContextHolder.getContext());
        // The private static map is read by reflection. Its key being present shows that the start
        // path ran SecurityChecks.init.
        Map<String, ?> blacklists = ReflectionHelpers.getStaticField(SecurityChecks.class, "blacklists");
        assertTrue(blacklists.containsKey("HookFrameworkPackages"));
        assertEquals(1, SharedPreferencesUtil.getColdRecord(app));
        SdkHelper.initSdk(app);
        assertEquals(2, SharedPreferencesUtil.getColdRecord(app));
        // a new day reports the day's count and starts again at 1
        SharedPreferencesUtil.putColdRusDate(app, "2000-01-01");
        // Clearing the log first means the cold_all match below can only come from this initSdk
        // call.
        ShadowLog.clear();
        SdkHelper.initSdk(app);
        assertEquals(1, SharedPreferencesUtil.getColdRecord(app));
        assertNotEquals("2000-01-01", SharedPreferencesUtil.getColdRusDate(app));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("cold_all") && l.msg.contains("\"cold_record_key\":2")));
    }
}
