package com.torsalia.urbani.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

public class RealPathUtil {

    /**
     * The file path behind a file or content uri. Picker documents on external storage and in the
     * media store are resolved to their files. A provider that gives no path, such as a
     * FileProvider, yields its display name instead, which is enough for the last segment. Null
     * when nothing is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }

        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids look like "primary:Download/a.pdf" or "image:42".
            String[] idParts = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && idParts.length == 2
                    && "primary".equalsIgnoreCase(idParts[0])) {
                path = Environment.getExternalStorageDirectory() + "/" + idParts[1];
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && idParts.length == 2) {
                Uri contentUri = "image".equals(idParts[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(idParts[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(idParts[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Files.getContentUri("external");
                path = getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{idParts[1]});
            }
        }
        if (TextUtils.isEmpty(path)) {
            path = getDataColumn(context, uri, null, null);
        }
        if (TextUtils.isEmpty(path)) {
            try {
                path = FileUtils.getFileName(context, uri);
            } catch (RuntimeException e) {
                Logger.w(e);
            }
        }
        return path;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // Providers without the column may throw instead of leaving it out.
            Logger.w(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
