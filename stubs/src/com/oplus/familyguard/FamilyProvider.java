// Stand-in for com.oplus.familyguard's provider (content://com.oplus.familyguard.familyprovider), the family guard
// app FamilyGuardUtil reports security events to: it keeps the events it is sent and the callbacks it is given.
package com.oplus.familyguard;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.MemoryTableProvider;

public class FamilyProvider extends MemoryTableProvider {
    private final Map<String, Bundle> events = new LinkedHashMap<>();
    private final List<Bundle> callbacks = new ArrayList<>();

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        int status;
        switch (method) {
            case "method_insert_security_event":
                events.put(extras.getString("localId"), extras);
                status = 1;
                break;
            case "method_update_security_event":
                // A processed event comes back under a new localId, its old one in srcLocalId.
                Bundle old = events.remove(extras.getString("srcLocalId"));
                if (old == null) old = events.remove(extras.getString("localId"));
                events.put(extras.getString("localId"), extras);
                status = old == null ? 0 : 1;
                break;
            case "method_delete_security_event":
                status = 0;
                ArrayList<String> ids = extras.getStringArrayList("localIdList");
                if (ids != null) {
                    for (String id : ids) {
                        if (events.remove(id) != null) status++;
                    }
                }
                break;
            case "method_handle_event_callback":
                callbacks.add(extras);
                status = 1;
                break;
            default:
                return null;
        }
        Bundle result = new Bundle();
        result.putInt("method_operation_status", status);
        return result;
    }

    /** .../security_event gives the events held, .../event_callback the callbacks, one column per key given. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<Bundle> rows = "event_callback".equals(uri.getLastPathSegment())
                ? callbacks : new ArrayList<>(events.values());
        List<String> columns = new ArrayList<>();
        for (Bundle row : rows) {
            for (String key : row.keySet()) {
                if (!columns.contains(key)) columns.add(key);
            }
        }
        List<Object[]> table = new ArrayList<>();
        for (Bundle row : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                Object value = row.get(columns.get(i));
                values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
            }
            table.add(values);
        }
        return cursor(columns.toArray(new String[0]), table);
    }
}
