// Stand-in for the permission providers (content://com.oplusos.provider.PermissionProvider, method
// setOplusPermission, and content://com.coloros.provider.PermissionProvider, method setOppoPermission) that
// BlackListManager asks to set an app's permission: it keeps the state it is set and answers queries from it.
package com.oplusos.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionProvider extends ContentProvider {
    private final Map<String, Integer> states = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!"setOplusPermission".equals(method) && !"setOppoPermission".equals(method)) {
            return null;
        }
        states.put(extras.getString("packageName") + "|" + extras.getString("permission"), extras.getInt("state"));
        return new Bundle();
    }

    /** One row per package and permission set: packageName, permission, state. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"packageName", "permission", "state"});
        for (Map.Entry<String, Integer> entry : states.entrySet()) {
            String[] key = entry.getKey().split("\\|", 2);
            cursor.addRow(new Object[]{key[0], key[1], entry.getValue()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
