/*
 * Plays an alert sound, a vibration or both each time play() is called, choosing by the AlertMode
 * given to initialize(). initialize() first frees anything held from an earlier call, then stores
 * the audio and vibrator services, mode and vibration length through configure(). It then builds a
 * sound pool and loads the sound resource into it. play() reads this shared state and picks
 * playSound(), vibrate() or both. release() clears the services and frees the pool and the media
 * player.
 */
package com.zennolor.lightid.sdk.embedded.internal.feedback;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;

import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

/**
 * @category AlertPlayer
 * AlertPlayer オプションによって指定された設定を実現するクラス
 */
public class AlertPlayer {

    private static final String tag = "f";

    /**
     * NONE plays the sound but never vibrates, MANNER_MODE_ONLY plays the sound unless the device
     * counts as silent and otherwise vibrates, and ALWAYS does both.
     */
    public enum AlertMode {
        NONE,
        MANNER_MODE_ONLY,
        ALWAYS
    }

    /**
     * mediaPlayerオブジェクト
     */
    private MediaPlayer mediaPlayer;
    /**
     * soundPoolオブジェクト
     */
    private SoundPool soundPool;
    /**
     * soundPoolのサウンドID
     */
    private int soundId = -1;
    /**
     * audioManagerオブジェクト
     */
    private AudioManager audioManager;
    /**
     * vibratorオブジェクト
     */
    private Vibrator vibrator;
    /**
     * alertMode設定
     */
    private AlertMode alertMode;
    /**
     * 振動時間(ミリ秒)
     */
    private long vibrationMillis;

    /**
     * Below API 21 the older constructor ties the pool to the music stream; from 21 on, media
     * usage attributes are set instead. Both limit how many streams play at once to max, which
     * initialize() sets to 6.
     */
    private SoundPool createSoundPool(int max) {
        if (Build.VERSION.SDK_INT < 21) {
            return new SoundPool(max, AudioManager.STREAM_MUSIC, 0);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            return new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(max).build();
        }
    }

    /**
     * This fills audioManager and vibrator, which isSilentMode() and vibrate() read and release()
     * sets back to null.
     */
    private void configure(Context context, AlertMode alertMode, long vibrationMillis) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.alertMode = alertMode;
        this.vibrationMillis = vibrationMillis;
    }

    private void vibrate() {
        try {
            // A failure is only logged, so play() still finishes when vibration fails.
            vibrator.vibrate(vibrationMillis);
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    /**
     * Silent means the system stream volume ratio is 0 and the ringer is in vibrate mode. For
     * example, volume 0 of 7 with a normal ringer is not silent. A max volume of 0 also gives a
     * ratio of 0.
     */
    private boolean isSilentMode() {
        boolean isSilentMode = false;
        float curVol = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        float volume = 0;
        if (maxVol > 0) {
            volume = curVol / maxVol;
        }
        if (volume == 0) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                isSilentMode = true;
            }
        }
        return isSilentMode;
    }

    private void playSound() {
        try {
            // soundId stays -1 after release() and takes the id from load() otherwise. The play
            // call uses full left and right volume, priority 0, no loop and a normal rate. Without
            // a usable pool sound, the media player is started, and any exception from either path
            // is only logged.
            if (soundPool != null && soundId > 0) {
                soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            } else {
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    /**
     * 音もしくは振動の再生を行います。
     */
    public void play() {
        // NONE still makes a sound; only ALWAYS and silent-mode MANNER_MODE_ONLY vibrate.
        if (AlertMode.NONE.equals(alertMode)) {
            playSound();
        } else if (AlertMode.MANNER_MODE_ONLY.equals(alertMode)) {
            if (!isSilentMode()) {
                playSound();
            } else {
                vibrate();
            }
        } else if (AlertMode.ALWAYS.equals(alertMode)) {
            playSound();
            vibrate();
        }
    }

    /**
     * 音もしくは振動再生の準備を行います。
     *
     * @param context 再生を行うアプリケーションのコンテキスト
     * @param soundId 再生対象の音のリソースID
     * @param alertMode 音と振動を再生するかの設定
     * @param vibrationMillis 再生する振動の時間(ミリ秒)
     */
    public void initialize(Context context, int soundId, AlertMode alertMode, long vibrationMillis) {
        // A player initialized before gives back its sound pool and media player first.
        release();
        configure(context, alertMode, vibrationMillis);
        // With no media player kept, playSound() relies on the pool and its loaded id.
        mediaPlayer = null;
        soundPool = createSoundPool(6);
        // The loaded sound gets priority 1, and the returned id replaces the resource id passed
        // in.
        this.soundId = soundPool.load(context, soundId, 1);
    }

    /**
     * The null checks mean a second call, or a call before initialize(), only clears the service
     * fields.
     */
    public void release() {
        audioManager = null;
        vibrator = null;
        if (null != soundPool) {
            soundPool.unload(soundId);
            soundPool.release();
            soundId = -1;
            soundPool = null;
        }
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
