/*
 * Checks the Gson adapters for java.sql types: Date, Time and Timestamp values survive a round
 * trip through JSON, null is written and read as JSON null, and text in another format is
 * rejected. It also checks that a factory declines types it does not handle, and that
 * SQL_DATE_TYPE built with a pattern yields java.sql.Date.
 */
package quatedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlDateTypesTest {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(SqlDateTypes.DATE_FACTORY)
            .registerTypeAdapterFactory(SqlDateTypes.TIME_FACTORY)
            .registerTypeAdapterFactory(SqlDateTypes.TIMESTAMP_FACTORY)
            .create();

    @Test
    public void writesAndReadsSqlDateTimeAndTimestamp() {
        assertTrue(SqlDateTypes.SQL_DATE_SUPPORTED);
        Date date = Date.valueOf("2024-03-05");
        assertEquals(date, gson.fromJson(gson.toJson(date), Date.class));
        Time time = Time.valueOf("13:45:10");
        assertEquals(time, gson.fromJson(gson.toJson(time), Time.class));
        Timestamp stamp = Timestamp.valueOf("2024-03-05 13:45:10");
        assertEquals(stamp, gson.fromJson(gson.toJson(stamp), Timestamp.class));
        // A null Date is written as the JSON literal null rather than being skipped.
        assertEquals("null", gson.toJson(null, Date.class));
        assertNull(gson.fromJson("null", Time.class));
        assertNull(gson.fromJson("null", Timestamp.class));
    }

    @Test
    public void rejectsOtherTextAndOtherTypes() {
        // Text outside the adapter's format throws JsonSyntaxException instead of yielding null.
        assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"5 March\"", Date.class));
        // Returning null tells Gson this factory does not handle java.util.Date, so another
        // adapter is used for it.
        assertNull(SqlDateTypes.DATE_FACTORY.create(gson, com.google.gson.reflect.TypeToken.get(java.util.Date.class)));
        // The date type turns what a pattern parses into java.sql.Date.
        Gson patterned = new GsonBuilder()
                .registerTypeAdapterFactory(SqlDateTypes.SQL_DATE_TYPE.createAdapterFactory("yyyy-MM-dd")).create();
        assertEquals(Date.valueOf("2024-03-05"), patterned.fromJson("\"2024-03-05\"", Date.class));
    }
}
