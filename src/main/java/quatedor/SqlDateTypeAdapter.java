package quatedor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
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
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String s = in.nextString();
    try {
      java.util.Date parsed;
      synchronized (this) {
        parsed = format.parse(s);
      }
      return new Date(parsed.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date", e);
    }
  }
}
