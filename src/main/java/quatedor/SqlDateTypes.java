package quatedor;

import com.google.gson.TypeAdapterFactory;

/**
 * Type adapters for more specific date types (e.g. java.sql.Timestamp).
 */
public final class SqlDateTypes {

  public static final boolean SQL_DATE_SUPPORTED;

  public static p.d_2<? extends java.util.Date> SQL_DATE_TYPE;

  public static p.d_2<? extends java.util.Date> SQL_TIMESTAMP_TYPE;

  public static TypeAdapterFactory DATE_FACTORY;

  public static TypeAdapterFactory TIMESTAMP_FACTORY;

  public static TypeAdapterFactory TIME_FACTORY;

  static {
    // Probes for java.sql at class init; where it is absent, every field below is null, so callers
    // must check SQL_DATE_SUPPORTED first.
    boolean sqlDateSupported = false;

    try {
      Class.forName("java.sql.Date");
      sqlDateSupported = true;
    } catch (ClassNotFoundException e) {
    }

    SQL_DATE_SUPPORTED = sqlDateSupported;

    if (SQL_DATE_SUPPORTED) {
      SQL_DATE_TYPE = new p.d_2<java.sql.Date>(java.sql.Date.class) {};
      SQL_TIMESTAMP_TYPE = new p.d_2<java.sql.Timestamp>(java.sql.Timestamp.class) {};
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
}
