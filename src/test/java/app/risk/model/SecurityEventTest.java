/*
 * Checks that a SecurityEvent built from call details writes them into its JSON content and
 * initial data, and that a blank event reads the same values back from those two strings alone. It
 * also checks that parsing is lenient: a missing key ends content parsing early, and initial data
 * that isn't JSON leaves the fields as they were.
 */
package app.risk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityEventTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void contentRoundTripsThroughParseContent() throws Exception {
        // The parsed fields compared below trace these arguments: "10086" as from, false as the
        // cipher flag, "fraud" as detail, 7 as extend and "app" as the initial appendix, while
        // category comes out as 1.
        SecurityEvent event = new SecurityEvent(context, 2, "10086", "Bank", false, "fraud", 7, 1,
                "id", "det", "ext", "app");
        // A pending status (not 0) makes the event its own source.
        assertEquals(event.getLocalId(), event.getSrcLocalId());
        assertEquals(1, (int) event.getCategory());
        assertEquals("Suspicious call", new JSONObject(event.getContent()).getString("name"));

        SecurityEvent stored = new SecurityEvent();
        stored.setContent(event.getContent());
        stored.setInitialData(event.getInitialData());
        // Both parses must run before the combined check: content supplies from, the cipher flag,
        // detail and extend, and together the parses restore the source id, which must equal the
        // first event's localId.
        SecurityEvent.Companion.parseContent(stored);
        stored.parseInitialData();
        assertEquals("10086|false|fraud|7|" + event.getLocalId() + "|app", stored.getFrom() + "|" + stored.isFromCipher()
                + "|" + stored.getDetail() + "|" + stored.getExtend() + "|" + stored.getSrcLocalId() + "|"
                + stored.getInitialAppendix());
        // A null event yields null rather than an exception.
        assertNull(SecurityEvent.Companion.parseContent(null));
    }

    @Test
    public void parseStopsAtTheFirstMissingKeyAndBadInitialDataChangesNothing() {
        SecurityEvent event = new SecurityEvent();
        // The content has no detail key, so detail stays empty and extend keeps its default of 10.
        event.setContent("{\"name\":\"n\",\"from\":\"f\",\"description\":\"d\"}");
        // Initial data that is not JSON must leave initialIdentify at the value set next.
        event.setInitialData("not json");
        event.setInitialIdentify("kept");
        SecurityEvent.Companion.parseContent(event);
        event.parseInitialData();
        assertEquals("n|f||10|kept", event.getName() + "|" + event.getFrom() + "|" + event.getDetail() + "|"
                + event.getExtend() + "|" + event.getInitialIdentify());
    }
}
