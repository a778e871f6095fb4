package quatedor;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** Adapter for java.sql.Time. Although this class appears stateless, it is not. */
final class SqlTimeTypeAdapter extends TypeAdapter<Time> {
  /**
   * Returns null unless getRawType() is exactly java.sql.Time, so other types fall through to other
   * factories.
   */
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      return typeToken.getRawType() == Time.class ? (TypeAdapter<T>) new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * SimpleDateFormat is not thread-safe; every use must synchronize on this adapter.
   */
  private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeTypeAdapter() {
  }

  @Override public void write(JsonWriter out, Time value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }

    String timeString;
    // Formatting is serialized because the shared format object is not thread-safe.
    synchronized (this) {
      timeString = format.format(value);
    }
    out.value(timeString);
  }

  /** Reads what write writes: null, or a string in this adapter's format. */
  @Override public Time read(JsonReader in) throws IOException {
    java.util.Date parsed = SqlDateTypes.readFormatted(in, format, this, "Time");
    return parsed == null ? null : new Time(parsed.getTime());
  }
}
