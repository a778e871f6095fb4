/*
 * Reads a boolean system property through a static reflective call, passing null as the receiver
 * and def as the default. Any reflective failure is rethrown as a HiddenApiException.
 */
package app.compat;

/**
 * API 33 and below: reaches the hidden android.os.SystemProperties by reflection.
 */
public class SystemPropertyReader {
    public static boolean getBoolean(String key, boolean def) throws HiddenApiException {
        try {
            return (Boolean) Class.forName("android.os.SystemProperties")
                    .getMethod("getBoolean", String.class, boolean.class)
                    .invoke(null, key, def);
        } catch (ReflectiveOperationException e) {
            throw new HiddenApiException(e);
        }
    }
}
