/*
 * Robolectric-run tests of TypeToken: a token captured through an anonymous subclass gives its raw
 * class, and it equals and hashes like any token of the same type, however that token was built.
 * It also prints that type. A token with no type argument on its direct superclass is refused, and
 * so is one built from null.
 */
package typetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypeTokenTest {
    static class Deeper extends TypeToken<String> {
    }

    @Test
    public void rawTypeEqualityAndString() {
        TypeToken<List<String>> token = new TypeToken<List<String>>() {};
        assertEquals(List.class, token.getRawType());
        assertEquals(new TypeToken<List<String>>() {}, token);
        assertEquals(new TypeToken<List<String>>() {}.hashCode(), token.hashCode());
        assertEquals(TypeToken.ofType(token.getType()), token);
        assertNotEquals(new TypeToken<List<Integer>>() {}, token);
        assertEquals(TypeToken.of(String.class), TypeToken.ofType(String.class));
        assertEquals("java.util.List<java.lang.String>", token.toString());
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void rejectsTokensWithoutTheirType() {
        assertThrows(IllegalStateException.class, () -> new TypeToken() {});
        // The anonymous class's direct superclass is Deeper, which has no type arguments, so the
        // String that Deeper fixes one level up does not count.
        assertThrows(IllegalStateException.class, () -> new Deeper() {});
        assertThrows(NullPointerException.class, () -> TypeToken.ofType(null));
    }
}
