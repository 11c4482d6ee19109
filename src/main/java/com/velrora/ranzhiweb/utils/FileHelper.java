package com.velrora.ranzhiweb.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileHelper {

    /**
     * The local file path behind a content Uri, or null when the content resolver has none.
     */
    public static String getPath(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // A provider without the column (index -1), or a query with no rows, gives null
            // instead of an exception.
            return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
        } finally {
            // Runs on every path, including when getString throws.
            cursor.close();
        }
    }
}
