/*
 * Maps a content URI to the table it names, so database calls can take their table straight from
 * the request path.
 */
package db;

import android.net.Uri;

import java.util.List;

public final class UriTableParser {
    private UriTableParser() {
    }

    /**
     * The table is the URI's first path segment (content://authority/table/...); null without one.
     */
    public static String getTableName(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? null : segments.get(0);
    }
}
