package com.calmevel.pvp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calmevel.pvp.MainApplication;
import com.calmevel.pvp.network.response.model.MetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's folders on external storage, and the scaled copy made of an image before upload.
 */
public class SDCardUtil {
    private static File dir(String name) {
        File root = MainApplication.getApp().getExternalFilesDir(null);
        File dir = new File(root == null ? MainApplication.getApp().getFilesDir() : root, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Downloaded and sent media, each under its storage key.
     */
    public static File getMessageCache() {
        return dir("message");
    }

    public static File getUploadTopicImageCache() {
        return dir("upload");
    }

    public static File getAudioSaveDir() {
        return dir("audio");
    }

    public static File getVideoSaveDir() {
        return dir("video");
    }

    public static String getFileName() {
        return System.currentTimeMillis() + ".jpg";
    }

    /**
     * Writes source to target as a JPEG within maxWidth x maxHeight (ratio kept) and, lowering
     * the quality, within maxBytes where it can. Returns the copy's size, or null when source is
     * not an image.
     */
    public static MetaData copyImageFile(File source, File target, int maxWidth, int maxHeight, int maxBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        byte[] bytes;
        int quality = 90;
        do {
            bytes = ImageUtil.compressImage(bitmap, quality);
            quality -= 10;
        } while (bytes.length > maxBytes && quality > 0);
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        MetaData metaData = new MetaData();
        metaData.width = String.valueOf(bitmap.getWidth());
        metaData.height = String.valueOf(bitmap.getHeight());
        return metaData;
    }
}
