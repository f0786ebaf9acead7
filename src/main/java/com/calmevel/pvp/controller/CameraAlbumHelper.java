/*
 * Starts the camera or the gallery for a result on the given activity. For the camera, the target
 * file is kept so the caller can read it back through getTempFile after result 4113.
 */
package com.calmevel.pvp.controller;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.calmevel.pvp.utils.SDCardUtil;

import java.io.File;

/**
 * Asks the camera (result 4113, written to the temp file) or the gallery (result 4114, a Uri in
 * the result) for an image.
 */
public class CameraAlbumHelper {
    private final Activity activity;
    private File tempFile;

    public CameraAlbumHelper(Activity activity) {
        this.activity = activity;
    }

    public void getCameraAlbumImage(int size, String action) {
        if ("action_take_photo".equals(action)) {
            // A new file name is made on each camera request, so getTempFile only refers to the
            // latest capture.
            tempFile = new File(SDCardUtil.getUploadTopicImageCache(), SDCardUtil.getFileName());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes through a content Uri from the FileProvider authority, which
            // is the package name plus .files; the write grant lets it do so.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", tempFile));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, 4113);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra("outputX", size);
            intent.putExtra("outputY", size);
            activity.startActivityForResult(intent, 4114);
        }
    }

    public File getTempFile() {
        return tempFile;
    }
}
