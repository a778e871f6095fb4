package quatedor;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** Adapter for java.sql.Date. Although this class appears stateless, it is not. */
final class SqlDateTypeAdapter extends TypeAdapter<Date> {
  /**
   * Returns null unless getRawType() is exactly java.sql.Date, so subclasses and other types fall through
   * to other factories.
   */
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateTypeAdapter() : null;
    }
  };

  /**
   * SimpleDateFormat keeps mutable state and is not thread-safe, so every use below must hold this
   * adapter's lock.
   */
  private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateTypeAdapter() {
  }

  @Override public void write(JsonWriter out, Date value) throws IOException {
    // A null value is written before formatting is reached.
    if (value == null) {
      out.nullValue();
      return;
    }

    String dateString;

    // Formatting is serialized because the shared format object is not thread-safe.
    synchronized (this) {
      dateString = format.format(value);
    }
    out.value(dateString);
  }

  /** Reads what write writes: null, or a string in this adapter's format. */
  @Override public Date read(JsonReader in) throws IOException {
    java.util.Date parsed = SqlDateTypes.readFormatted(in, format, this, "Date");
    return parsed == null ? null : new Date(parsed.getTime());
  }
}
