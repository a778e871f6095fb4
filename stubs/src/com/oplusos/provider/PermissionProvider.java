// Stand-in for the permission providers (content://com.oplusos.provider.PermissionProvider, method
// setOplusPermission, and content://com.coloros.provider.PermissionProvider, method setOppoPermission) that
// BlackListManager asks to set an app's permission: it keeps the state it is set and answers queries from it.
package com.oplusos.provider;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.MemoryTableProvider;

public class PermissionProvider extends MemoryTableProvider {
    private final Map<String, Integer> states = new LinkedHashMap<>();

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
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : states.entrySet()) {
            String[] key = entry.getKey().split("\\|", 2);
            rows.add(new Object[]{key[0], key[1], entry.getValue()});
        }
        return cursor(new String[]{"packageName", "permission", "state"}, rows);
    }
}
