/*
 * Robolectric tests of EventUtil's static mapping from an event type and its payload to a
 * category, a display name and an encoded value. Display names come from the test application's
 * string resources.
 */
package app.event2;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventUtilTest {

    @Test
    public void categoryIsTwoOnlyForTheInformationalTypes() {
        // Sweeps -1 through 21 to cover every informational type, its neighbours and out-of-range
        // values, all with a null context.
        for (int type = -1; type <= 21; type++) {
            boolean informational = type == 1 || type == 4 || type == 6 || type == 7 || type == 10 || type == 11;
            assertEquals("type " + type, informational ? 2 : 0, EventUtil.getEventCategory(null, type, "x"));
        }
    }

    @Test
    public void namesFollowTypeAndForNineAndFifteenThePayload() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Fraud message", EventUtil.getEventName(context, 5, null));
        assertEquals("Harassing message", EventUtil.getEventName(context, 9, "1"));
        assertEquals("Harassing call", EventUtil.getEventName(context, 9, "0"));
        assertEquals("Answered suspicious call", EventUtil.getEventName(context, 15, "1"));
        assertEquals("Harassing message received", EventUtil.getEventName(context, 15, "2"));
        // An unnamed type and a null context both give an empty string rather than null.
        assertEquals("", EventUtil.getEventName(context, 12, null));
        assertEquals("", EventUtil.getEventName(null, 5, null));
        // The type 9 payload is parsed as an integer, so non-numeric text throws instead of
        // falling back.
        assertThrows(NumberFormatException.class, () -> EventUtil.getEventName(context, 9, "abc"));
    }

    @Test
    public void valuesParseByTypeAndRiskTypesEncode() {
        assertEquals(7, EventUtil.parseEventValue(8, "7", null));
        // The text NULL gives -1 for type 8 instead of throwing.
        assertEquals(-1, EventUtil.parseEventValue(8, "NULL", null));
        assertEquals(3, EventUtil.parseEventValue(15, "3", null));
        assertEquals(-1, EventUtil.parseEventValue(9, null, null));
        // Types with no value rule, such as 2, give -1 even for numeric text.
        assertEquals(-1, EventUtil.parseEventValue(2, "5", null));
        assertThrows(NumberFormatException.class, () -> EventUtil.parseEventValue(10, "x", null));
        // Type 6: the JSON's riskType is the category, the value is kept only when listed, else 0x7F.
        assertEquals(0x8304, EventUtil.parseEventValue(6, "4", "{\"riskType\":3}"));
        // riskType 1 gives high byte 0x81, and the unlisted value 5 becomes low byte 0x7F.
        assertEquals(0x817F, EventUtil.parseEventValue(6, "5", "{\"riskType\":1}"));
        // Without JSON, the value passes through without encoding.
        assertEquals(50, EventUtil.parseEventValue(6, "50", null));
        assertEquals(-1, EventUtil.parseEventValue(6, "4", "not json"));
        assertEquals(-1, EventUtil.parseEventValue(6, "null", "{\"riskType\":3}"));
        // lowByte recovers the 4 packed into 0x8304.
        assertEquals(4, EventUtil.lowByte(0x8304));
    }
}
