/*
 * Runs SecureDataProcessor.process on hand-built events and reads back the "result" string it
 * writes for each data id. The time rules keep only events whose detail time is strictly after the
 * cutoff from setLastTimestamp. The screen rules also require the named component or package to be
 * installed in Robolectric's package manager. The processor is called directly, with no sampling
 * thread.
 */
package app.risk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import host.SampleApps;
import securityguard.SecurityEventLoader;
import securityguard.SecurityEventLoader.EventData;

@RunWith(RobolectricTestRunner.class)
public class SecureDataProcessorTest {
    private final SortedMap<Integer, JSONObject> results = new TreeMap<>();
    /**
     * Built at field initialisation, so each test gets a new processor and map.
     */
    private final SecureDataProcessor processor = new SecureDataProcessor(results);

    @Before
    public void setUp() {
        SampleApps.resetSdk();
    }

    private static EventData ev(String identify, String detail, String extend) {
        return new EventData(0, identify, detail, extend, null);
    }

    /**
     * getString throws JSONException when no result was written.
     */
    private String process(int dataId, EventData... events) throws Exception {
        processor.process(dataId, Arrays.asList(events));
        return results.get(dataId).getString("result");
    }

    @Test
    public void eventRulesAndTheLastTimestamp() throws Exception {
        // An identify of "0" gives false, and a null identify gives true.
        assertEquals("false", process(1001, ev("0", "1", null)));
        assertEquals("true", process(1001, ev(null, "1", null)));
        // From here on, only details after 100 count.
        processor.setLastTimestamp(100);
        // dangerous link: only extend "0", strictly after the cutoff; one bad time empties it
        assertEquals("150", process(2002, ev("x", "100", "0"), ev("x", "150", "0"), ev("x", "200", "1")));
        // One detail that is no number empties the whole result, not just its own entry.
        assertEquals("", process(2002, ev("x", "150", "0"), ev("x", "bad", "0")));
        // suspicious call: every detail after the cutoff
        assertEquals("150,200", process(2001, ev("x", "90", "0"), ev("x", "150", "1"), ev("x", "200", null)));
        // contact leak: risk apps after the cutoff, once each
        List<String> riskApps = SecurityEventLoader.getInstance().getRiskApps();
        riskApps.add("a.risk");
        // b.safe is not a risk app, and the two a.risk events give one name.
        assertEquals("a.risk", process(4001, ev("a.risk", "150", null), ev("b.safe", "160", null), ev("a.risk", "170", null)));
        // 90 is not after 100.
        assertEquals("", process(4001, ev("a.risk", "90", null)));
        riskApps.clear();
        // With the risk list emptied, 4002 finds no risk app.
        assertEquals("", process(4002, ev("a.risk", "150", null)));
        processor.process(9999, null);
        // An unknown id writes nothing, even when the list is null.
        assertFalse(results.containsKey(9999));
    }

    @Test
    public void screenRulesCheckInstalledApps() throws Exception {
        ComponentName service = new ComponentName("com.example.acc", "com.example.acc.Svc");
        // Registers the component so the package manager resolves it as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(SampleApps.packageInfo("com.example.share"));
        // Only the installed component survives, reported in the short form package/.class.
        assertEquals("com.example.acc/.Svc", process(1002, ev("true", "1", "com.example.acc/.Svc"), ev("true", "2", "com.example.gone/.Svc")));
        assertEquals("", process(1002, ev("false", "1", "com.example.acc/.Svc")));
        // The package that is not installed is dropped.
        assertEquals("com.example.share", process(1003, ev("true", "1", "com.example.share"), ev("true", "1", "com.example.gone")));
        assertEquals("", process(1003, ev(null, "1", "com.example.share"))); // a null first identify throws: ""
    }
}
