/*
 * Records microphone audio as AAC in an MPEG-4 file at one fixed cache path, so each recording
 * overwrites the last. rec starts capture, stop ends it and resets the recorder for the next rec,
 * and release frees it for good.
 */
package com.calredor.meow.utils;

import android.media.MediaRecorder;

import java.io.File;

public class RecordManager {

    private String mFilename;
    private MediaRecorder mRecorder;
    private boolean mIsRecording;

    public RecordManager() {
        mFilename = FileManager.getCacheDir() + "/tmp-sound-record.m4a";
        mRecorder = new MediaRecorder();
    }

    /**
     * The path is returned even when setup fails; isRecording tells whether capture actually
     * began.
     */
    public String rec() {
        try {
            mRecorder.setOutputFile(mFilename);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.prepare();
            mRecorder.start();
            mIsRecording = true;
        } catch (Exception e) {
            Debug.log(this, "sound: prepare:" + e);
        }
        return mFilename;
    }

    public void stop(){
        try{
            mRecorder.stop();
        } catch (Exception e) {
            Debug.error(e);
        }
        // Reset runs even if stop threw, putting the recorder back in the idle state so rec can
        // configure it again.
        mRecorder.reset();
        mIsRecording = false;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void release() {
        // Stop throws if nothing was captured. It is caught, as in stop(), so release still runs.
        if (mIsRecording) try {
            mRecorder.stop();
        } catch (Exception e) {
            Debug.error(e);
        }
        mRecorder.release();
        mRecorder = null;
    }

    public File getSoundFile() {
        return new File(mFilename);
    }
}
