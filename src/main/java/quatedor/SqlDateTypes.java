/*
 * Probes once, during class initialisation, whether java.sql.Date can be loaded. If it can, the
 * class publishes DateType helpers for SQL Date and Timestamp and the three SQL adapter factories.
 * If it cannot, all of these are null, so callers must check SQL_DATE_SUPPORTED before using them.
 * readFormatted is the read path shared by the Date and Time adapters: it consumes a JSON null, or
 * parses a string and wraps parse failures as JsonSyntaxException.
 */
package quatedor;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;

/**
 * Type adapters for more specific date types (e.g. java.sql.Timestamp).
 */
public final class SqlDateTypes {

  /**
   * Fixed by the probe in the static block; the other fields depend on it.
   */
  public static final boolean SQL_DATE_SUPPORTED;

  /**
   * Its deserialize converts a parsed java.util.Date into java.sql.Date by copying only the
   * millisecond value.
   */
  public static DateType<? extends java.util.Date> SQL_DATE_TYPE;

  public static DateType<? extends java.util.Date> SQL_TIMESTAMP_TYPE;

  public static TypeAdapterFactory DATE_FACTORY;

  public static TypeAdapterFactory TIMESTAMP_FACTORY;

  public static TypeAdapterFactory TIME_FACTORY;

  static {
    boolean sqlDateSupported = false;

    try {
      // On a runtime without java.sql, this throws ClassNotFoundException, which is swallowed so
      // the flag stays false.
      Class.forName("java.sql.Date");
      sqlDateSupported = true;
    } catch (ClassNotFoundException e) {
    }

    SQL_DATE_SUPPORTED = sqlDateSupported;

    if (SQL_DATE_SUPPORTED) {
      SQL_DATE_TYPE = new DateType<java.sql.Date>(java.sql.Date.class) {
        @Override protected java.sql.Date deserialize(java.util.Date date) {
          return new java.sql.Date(date.getTime());
        }
      };
      SQL_TIMESTAMP_TYPE = new DateType<java.sql.Timestamp>(java.sql.Timestamp.class) {
        @Override protected java.sql.Timestamp deserialize(java.util.Date date) {
          return new java.sql.Timestamp(date.getTime());
        }
      };
      DATE_FACTORY = SqlDateTypeAdapter.FACTORY;
      TIME_FACTORY = SqlTimeTypeAdapter.FACTORY;
      TIMESTAMP_FACTORY = SqlTimestampTypeAdapter.FACTORY;
    } else {
      SQL_DATE_TYPE = null;
      SQL_TIMESTAMP_TYPE = null;
      DATE_FACTORY = null;
      TIME_FACTORY = null;
      TIMESTAMP_FACTORY = null;
    }
  }

  /**
   * The read of the SQL Date and Time adapters: null, or a string in their format, parsed while
   * holding the adapter's lock (the format is not thread-safe).
   */
  static java.util.Date readFormatted(JsonReader in, DateFormat format, Object lock, String type)
      throws IOException {
    // nextNull consumes the null token, so the reader is past it when the caller receives null.
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String s = in.nextString();
    try {
      synchronized (lock) {
        return format.parse(s);
      }
    } catch (ParseException e) {
      // The type name only shapes the message; for example, a bad time string reads "Failed
      // parsing 'x' as SQL Time".
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL " + type, e);
    }
  }
}
