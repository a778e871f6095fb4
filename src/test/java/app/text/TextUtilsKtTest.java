/*
 * Calls the Kotlin text helpers from Java with their full argument lists, covering search, split,
 * substring, compare, parse and append. Helpers with optional parameters take an int bit mask plus
 * a trailing Object. A set bit makes the matching parameter use its default instead of the passed
 * value. Each pair of calls, one with mask 0 and one with a non-zero mask, therefore shows both
 * the explicit and the default behaviour.
 */
package app.text;

import static app.text.TextUtilsKt.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.http.Function1;

@RunWith(RobolectricTestRunner.class)
public class TextUtilsKtTest {
    @Test
    public void searchAndSplitGiveKotlinResultsAndMaskRestoresDefaults() {
        // With start 2 and case ignored, the search skips the 'B' at 1 and finds the 'b' at 3.
        // Mask 6 resets start and ignoreCase to 0 and false, so the exact 'B' at 1 is found.
        assertEquals(3, charPosition("xBxb", 'B', 2, true, 0, null));
        assertEquals(1, charPosition("xBxb", 'B', 2, true, 6, null));
        // Ignoring case, "AB" at index 1 matches first. Mask 4 restores case-sensitive search,
        // which leaves the lowercase "ab" at 4.
        assertEquals(1, stringPosition("xABxab", "ab", 0, true, 0, null));
        assertEquals(4, stringPosition("xABxab", "ab", 0, true, 4, null));
        // Searching backwards from index 2 finds the 'b' at 1. With mask 2 the start falls back to
        // the last index, and the 'b' at 3 is found.
        assertEquals(1, charPositionFromEnd("abab", 'b', 2, false, 0, null));
        assertEquals(3, charPositionFromEnd("abab", 'b', 0, false, 2, null));
        assertEquals(Arrays.asList("a", "b", "c"),
                splitByChars("a;b,c", new char[]{';', ','}, false, 0, 0, null));
        // A limit of 2 leaves everything after the first delimiter unsplit. Mask 4 restores the
        // default limit of 0, which means no limit.
        assertEquals(Arrays.asList("a", "b;;c"),
                splitByStrings("a;;b;;c", new String[]{";;"}, false, 2, 0, null));
        assertEquals(Arrays.asList("a", "b", "c"),
                splitByStrings("a;;b;;c", new String[]{";;"}, false, 2, 4, null));
        assertEquals("b.c", partAfterChar("a.b.c", '.', "-", 0, null));
        assertEquals("c", partAfterLastChar("a.b.c", '.', "-", 0, null));
        assertEquals("c", partAfterLast("a::b::c", "::", "-", 0, null));
        assertEquals("a", partBefore("a::b", "::", "-", 0, null));
        // Missing delimiter: the fallback, or with bit 1 set the text itself.
        assertEquals("-", partAfter("kv", "=", "-", 0, null));
        assertEquals("kv", partAfter("kv", "=", "-", 2, null));
        assertEquals("x", removeLeading("pre-x", "pre-"));
        assertEquals("a b", trimmed(" a b\t").toString());
        assertTrue(containsText("Hello", "ELL", true));
        // Mask 2 sets ignoreCase back to false, so "ELL" in a different case no longer matches.
        assertFalse(containsTextWithDefaults("Hello", "ELL", true, 2, null));
    }

    @Test
    public void compareParseAndAppendGiveKotlinResults() throws Exception {
        assertTrue(hasSuffix("f.TXT", ".txt", true, 0, null));
        assertFalse(hasSuffix("f.TXT", ".txt", true, 2, null));
        assertTrue(hasPrefix("ABc", "ab", true, 0, null));
        assertTrue(textEquals(null, null, false));
        assertTrue(textEquals("A", "a", true));
        assertFalse(textEqualsWithDefaults("A", "a", true, 2, null));
        // Mask 4 drops ignoreCase, so only the lowercase 'a's are replaced and the 'A' stays.
        assertEquals("bbb", replaceChar("aAa", 'a', 'b', true, 0, null));
        assertEquals("bAb", replaceChar("aAa", 'a', 'b', true, 4, null));
        assertTrue(isBlank(" \t"));
        assertEquals('c', lastChar("abc"));
        assertEquals(Long.valueOf(-12), parseLongOrNull("-12"));
        // A value outside the long range gives null instead of throwing.
        assertNull(parseLongOrNull("99999999999999999999"));

        StringBuilder out = new StringBuilder();
        // Numbers and chars are appended in their string form and null as "null". When a transform
        // is given, it supplies the text, as "<7>" shows.
        appendElement(out, 5, null);
        appendElement(out, 'c', null);
        appendElement(out, null, null);
        appendElement(out, 7, (Function1<Object, CharSequence>) x -> "<" + x + ">");
        assertEquals("5cnull<7>", out.toString());
    }

    @Test
    public void kotlinErrorsReachTheCaller() {
        // The helpers' exceptions reach the Java caller unchanged: an empty string has no last
        // char, and a null receiver is rejected with NullPointerException.
        assertThrows(NoSuchElementException.class, () -> lastChar(""));
        assertThrows(NullPointerException.class, () -> removeLeading(null, "x"));
    }
}
