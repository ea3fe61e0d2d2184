/*
 * Plays one audio file through a single MediaPlayer and shows its progress on an optional
 * ProgressBar. Call setSound before play; play resets the player, loads the file and prepares it
 * asynchronously, then onPrepared starts playback and starts a task that polls the position every
 * 50 ms through the Handler. release must be the last call, since every other method uses the
 * player it sets to null.
 */
package com.calredor.meow.utils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;

/*
* Class for playback sound
* */
public class PlayManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private File mSound;
    private MediaPlayer mPlayer;
    private ProgressBar mProgressBar;
    private Handler mHandler = new Handler();


    /**
     * Progress is in milliseconds because the bar's max is the duration; for a 3000 ms sound at
     * 1500 ms the bar is half full. Once playback ends the bar is filled and the task stops
     * reposting itself.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (!mPlayer.isPlaying()) {
                mProgressBar.setProgress(mProgressBar.getMax());
            } else {
                mProgressBar.setProgress(mPlayer.getCurrentPosition());
                mHandler.postDelayed(this, 50);
            }
        }
    };

    public PlayManager(ProgressBar progressBar) {
        mProgressBar = progressBar;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
    }

    /*
    * Start play sound
    * */
    public boolean play() {
        boolean canPlay = false;
        try {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            // Reset returns the player to the idle state, where setDataSource may be called again.
            mPlayer.reset();
            FileInputStream fis = new FileInputStream(mSound);
            try {
                mPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            // True only means preparation began, and playback starts later in onPrepared. A null
            // sound or a missing file throws, is logged, and gives false.
            mPlayer.prepareAsync();
            canPlay = true;
        } catch (Exception e) {
            Debug.error("Sound play error", e);
        }

        return canPlay;
    }

    public void stop(){
        mPlayer.stop();
        mPlayer.reset();
    }

    public void release() {
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        mPlayer.release();
        mPlayer = null;
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    /*
    * Set a listener for the end of the playback
    * */
    public void setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        mPlayer.setOnCompletionListener(completionListener);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mPlayer.start();
        if (mProgressBar != null) {
            mProgressBar.setMax(mPlayer.getDuration());
            mHandler.postDelayed(mUpdateTimeTask, 50);
        }
    }

    /**
     * Returning false makes MediaPlayer also call the completion listener.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // TODO: обрабатывать ошибку
        return false;
    }

    public void setSound(File sound) {
        mSound = sound;
    }
}
