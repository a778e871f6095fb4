/*
 * Adapts java.sql.Timestamp by delegating in both directions to the java.util.Date adapter that
 * the Gson instance already has. The factory answers only for the exact Timestamp class, and looks
 * up that Date adapter at creation time. A Timestamp is written as a Date and read back by
 * wrapping the Date's milliseconds. Precision finer than a millisecond is lost: nanos of 123456789
 * come back as 123000000.
 */
package quatedor;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

class SqlTimestampTypeAdapter extends TypeAdapter<Timestamp> {
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      if (typeToken.getRawType() != Timestamp.class) {
        return null;
      }

      // Looked up once per create call, so the adapter follows whatever java.util.Date adapter
      // this Gson instance was configured with.
      final TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
      return (TypeAdapter<T>) new SqlTimestampTypeAdapter(dateTypeAdapter);
    }
  };

  private final TypeAdapter<Date> dateAdapter;

  private SqlTimestampTypeAdapter(TypeAdapter<Date> dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override public void write(JsonWriter out, Timestamp value) throws IOException {
    dateAdapter.write(out, value);
  }

  /** Reads through the same java.util.Date adapter that write uses. */
  @Override public Timestamp read(JsonReader in) throws IOException {
    // A JSON null from the Date adapter passes through as a null Timestamp.
    Date date = dateAdapter.read(in);
    return date == null ? null : new Timestamp(date.getTime());
  }
}
