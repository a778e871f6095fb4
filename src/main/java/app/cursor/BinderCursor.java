/*
 * Wraps an IBinder in the extras Bundle of an empty cursor, so a holder of the cursor can read the
 * binder from getExtras under the key "IBinder".
 */
package app.cursor;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.IBinder;

public class BinderCursor extends MatrixCursor {
    public static final String[] columns = new String[]{"col"};
    private static volatile BinderCursor instance = null;
    private Bundle extras = new Bundle();

    public BinderCursor(String[] columnNames, IBinder iBinder) {
        super(columnNames);
        this.extras.putBinder("IBinder", iBinder);
    }

    /**
     * Double-checked locking on the volatile field means only the first call's binder is stored.
     * Later calls return that same cursor and ignore their argument.
     */
    public static BinderCursor getInstance(IBinder iBinder) {
        if (instance == null) {
            synchronized (BinderCursor.class) {
                if (instance == null) {
                    instance = new BinderCursor(columns, iBinder);
                }
            }
        }
        return instance;
    }

    @Override
    public Bundle getExtras() {
        return this.extras;
    }
}
