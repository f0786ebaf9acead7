/*
 * Callers set the type, the target folder and name, and for video a preview surface, before
 * calling record. stopRecordSave or stopRecordUnSave then ends the recording. record builds a
 * MediaRecorder, opening and unlocking the camera for video. If prepare or start fails, it
 * releases everything. release locks the camera again before releasing it and sets both fields to
 * null, so a later stop has nothing to stop.
 */
package com.calmevel.pvp.utils.media;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

/**
 * Records audio (type 0) or camera video (type 1) into targetDir/targetName.
 */
public class MediaUtils {
    public static final int MEDIA_AUDIO = 0;
    public static final int MEDIA_VIDEO = 1;

    private int recorderType;
    private File targetDir;
    private String targetName;
    private SurfaceView surfaceView;
    private MediaRecorder mediaRecorder;
    private Camera camera;

    /**
     * activity is the screen that records; the recorder needs nothing else from it.
     */
    public MediaUtils(Activity activity) {
    }

    public void setRecorderType(int recorderType) {
        this.recorderType = recorderType;
    }

    public void setTargetDir(File targetDir) {
        this.targetDir = targetDir;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetFilePath() {
        return new File(targetDir, targetName).getPath();
    }

    /**
     * The preview of a video recording.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void record() {
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: sources before the output format, and the format before
        // the encoders and output file.
        if (recorderType == MEDIA_VIDEO) {
            camera = Camera.open();
            // The camera is unlocked so the recorder can use it; release locks it again.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(640, 480);
            // surfaceView must be set before a video recording, because its surface is read here.
            mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        } else {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        }
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(getTargetFilePath());
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
        }
    }

    /**
     * Stops and keeps the file.
     */
    public void stopRecordSave() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        release();
    }

    /**
     * Stops and deletes the file.
     */
    public void stopRecordUnSave() {
        stopRecordSave();
        // The file is deleted only after the recorder is released, when nothing is writing to it
        // any more.
        new File(getTargetFilePath()).delete();
    }

    private void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            camera.lock();
            camera.release();
            camera = null;
        }
    }
}
