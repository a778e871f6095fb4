/*
 * Checks RandomSource.Companion: bounded ints fall in [0, bound), floats in [0, 1), and a bound of
 * 0 throws IllegalArgumentException. It also checks that the companion comes back from Java
 * serialisation as the very same instance.
 */
package random;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RandomSourceTest {
    @Test
    public void drawsStayInRange() {
        // Two hundred draws make a value outside the range likely to show up.
        for (int i = 0; i < 200; i++) {
            int n = RandomSource.Companion.nextIntBounded(7);
            float f = RandomSource.Companion.nextFloat();
            assertTrue(n >= 0 && n < 7 && f >= 0f && f < 1f);
        }
        RandomSource.Companion.nextInt();
        assertThrows(IllegalArgumentException.class, () -> RandomSource.Companion.nextIntBounded(0));
    }

    @Test
    public void serialisedFormReadsBackAsTheSameCompanion() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(RandomSource.Companion);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // assertSame requires reading the object back to yield the existing companion, not an
            // equal copy.
            assertSame(RandomSource.Companion, in.readObject());
        }
    }
}
