/*
 * Drives DataProcessorInner through dispatchDataId with hand-built events and reads the "result"
 * it writes under each data id into the shared sorted map. Every dispatch runs on the sampling
 * thread. Events from earlier dispatches in a test still count for later ones, as the six-hour
 * contact-leak rule shows. Setup resets the SDK state and marks a.risk as a risk app, which the
 * leak and float-window rules match on.
 */
package app.monitor;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;

import host.SampleApps;
import securityguard.SecurityEventLoader;
import securityguard.SecurityEventLoader.EventData;

@RunWith(RobolectricTestRunner.class)
public class DataProcessorInnerTest {
    /**
     * The processor writes one JSONObject per data id here, and the tests read its "result" field.
     */
    private final SortedMap<Integer, JSONObject> results = new TreeMap<>();
    private DataProcessorInner processor;
    /**
     * Epoch milliseconds as text, fixed once per test instance, which is the form events carry
     * their time in, so every event dated now falls inside the six-hour windows.
     */
    private final String now = String.valueOf(System.currentTimeMillis());

    @Before
    public void setUp() throws Exception {
        SampleApps.resetSdk();
        processor = SampleApps.onSampleThread(() -> new DataProcessorInner(RuntimeEnvironment.getApplication(), results));
        // The risk-app list belongs to the loader's singleton; events from a.risk count in the
        // leak and float-window rules only because of this entry.
        SecurityEventLoader.getInstance().getRiskApps().add("a.risk");
    }

    private static EventData ev(String identify, String detail, String extend) {
        return new EventData(0, identify, detail, extend, null);
    }

    /** Dispatches on the sampling thread (the DAO refuses the main thread) and returns the id's result. */
    private String dispatch(int dataId, EventData... events) throws Exception {
        return SampleApps.onSampleThread(() -> {
            processor.dispatchDataId(dataId, Arrays.asList(events));
            // optString with a null fallback turns a missing "result" into null, so the assertion
            // fails on the value, while a missing entry for the id still throws here.
            return results.get(dataId).optString("result", null);
        });
    }

    @Test
    public void callForwardingMinorAndLeakCodes() throws Exception {
        assertEquals("3", dispatch(1001, ev("1", now, "00000")));
        assertEquals("4", dispatch(1001, ev("1", now, "00001")));
        assertEquals("0", dispatch(1001, ev("0", now, "00001")));
        assertEquals("0", dispatch(1001, ev("1", now, "0"))); // extend too short: default
        assertEquals("2", dispatch(3001, ev("x", now, "0.3")));
        assertEquals("1", dispatch(3001, ev("x", now, "0.45")));
        // A dispatch with no events still writes a result, here 3.
        assertEquals("3", dispatch(3001));
        // contact leak: 10..99 is "2", under 10 "3"; the lowest code of the last six hours wins
        assertEquals("2", dispatch(4001, ev("a.risk", now, "15")));
        // On its own, 5 would rank 3, but the 15 stored by the dispatch before keeps 2 as the
        // lowest code.
        assertEquals("2", dispatch(4001, ev("a.risk", now, "5")));
        // b.notrisk is not in the risk list, so its 500 does not count and 2 stays.
        assertEquals("2", dispatch(4001, ev("b.notrisk", now, "500")));
        // 100 lies past the 10..99 band and gives 1, which is lower than the stored 2, so it wins.
        assertEquals("1", dispatch(4001, ev("a.risk", now, "100")));
        // photo leak keeps the extend number; one that is no number stores the default
        assertEquals("0", dispatch(4002, ev("a.risk", now, "many")));
        assertEquals("7", dispatch(4002, ev("a.risk", now, "7")));
    }

    @Test
    public void detectionsReportTheirAgeInHours() throws Exception {
        // Five hours and one minute back, so the extra minute carries the age past five whole
        // hours and the expected report is 6.
        String fiveHoursAgo = String.valueOf(System.currentTimeMillis() - 5 * 3600_000L - 60_000L);
        assertEquals("0", dispatch(2002));
        assertEquals("6", dispatch(2002, ev("x", fiveHoursAgo, "0"), ev("x", now, "1")));
        assertEquals("0", dispatch(2001));
        // A detection from now reports 1, not 0, even with a null extend.
        assertEquals("1", dispatch(2001, ev("x", now, null)));
        // accessibility: a system prefix is no risk, another package is
        assertEquals("0", dispatch(1002, ev("true", now, "com.oplus.helper/.S")));
        assertEquals("1", dispatch(1002, ev("true", now, "com.example.spy/.S")));
        // float window: a started window of a risk app within six hours
        assertEquals("true", dispatch(1005, ev("3", now, "a.risk")));
    }
}
