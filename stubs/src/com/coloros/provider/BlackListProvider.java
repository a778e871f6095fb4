// Stand-in for the phone's black list provider (content://com.coloros.provider.BlackListProvider/bl_list) that
// BlackListManager writes to: it keeps the rows inserted and answers queries from them.
package com.coloros.provider;

import android.content.ContentValues;

import standin.MemoryTableProvider;

public class BlackListProvider extends MemoryTableProvider {
    public BlackListProvider() {
        super("_id", "number", "block_type", "list_type");
    }

    @Override
    protected Object[] row(long id, ContentValues values) {
        return new Object[]{id, values.getAsString("number"), values.getAsInteger("block_type"),
                values.getAsInteger("list_type")};
    }
}
