package app.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

/**
 * A MatrixCursor that carries a copy of a Bundle as its extras.
 */
public class ExtrasCursor extends MatrixCursor {

    private Bundle extras;

    /** The default columns returned by this cursor. */
    public static final String[] DEFAULT_COLUMNS = new String[] { "col" };

    /**
     * Constructor.
     *
     * @param columnNames
     * The names of the columns.
     * @param extras the extras corresponding to the cursor.
     */
    public ExtrasCursor(String[] columnNames, Bundle extras) {
        super(columnNames);
        // Copies the Bundle, so later changes by the caller do not show in getExtras.
        this.extras = new Bundle(extras);
    }


    public static ExtrasCursor create(Bundle extras) {
        // One column named "col" and no rows until the caller adds them.
        return new ExtrasCursor(ExtrasCursor.DEFAULT_COLUMNS, extras);
    }

    public static Bundle getExtrasOf(Cursor cursor) {
        // A null cursor yields null rather than an exception.
        return cursor == null ? null : cursor.getExtras();
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }
}
