package com.calmevel.pvp.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.calmevel.pvp.MainApplication;

import java.io.ByteArrayOutputStream;

public class ImageUtil {
    /**
     * The bitmap as JPEG bytes at this quality; null without a bitmap.
     */
    public static byte[] compressImage(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * The file behind a picked image: a content Uri's data column, or a file Uri's path.
     */
    public static String getImageAbsolutePath(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = MainApplication.getApp().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }
}
