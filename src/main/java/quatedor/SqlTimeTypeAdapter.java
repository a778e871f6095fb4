package quatedor;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** Adapter for java.sql.Time. Although this class appears stateless, it is not. */
final class SqlTimeTypeAdapter extends TypeAdapter<Time> {
  /**
   * Returns null unless c() is exactly java.sql.Time, so other types fall through to other
   * factories.
   */
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override public <T> TypeAdapter<T> create(Gson gson, s.a_2<T> typeToken) {
      return typeToken.c() == Time.class ? (TypeAdapter<T>) new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * SimpleDateFormat is not thread-safe; every use must synchronize on this adapter.
   */
  private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeTypeAdapter() {
  }

  @Override public void write(t.a_2 out, Time value) throws IOException {
    if (value == null) {
      out.n();
      return;
    }

    String timeString;
    // Formatting is serialized because the shared format object is not thread-safe.
    synchronized (this) {
      timeString = format.format(value);
    }
    out.B(timeString);
  }
}
