/*
 * Plays and stops incoming-call alerting. One mode loops the system default ringtone on the ring
 * stream with a repeating vibration. The other loops a bundled "ringtone.ogg" and polls
 * SettingsTunnel.playRBT every 100 ms, stopping when it returns 0. startRinging and stopRinging
 * are synchronized and keyed on player, so a second start while one is active does nothing.
 * useCustomTone should stay unchanged between start and stop, because stop only cancels the poll
 * timer when it is true.
 */
package com.welnelin.app.dialer.call;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.service.RegisterService;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.SettingsTunnel;

public class Ringer {
    private MediaPlayer player = null;
    private Vibrator vibrator = null;
    private Context context;
    private boolean ringerEnabled = false;
    private boolean useCustomTone = false;
    private Timer rbtTimer;

    public Ringer(Context context) {
        this.context = context;
    }


    private void startVibration() {
        // The pattern is no delay, then 1 s on and 1 s off, repeated from index 0 until cancel().
        long[] pattern = { 0, 1000, 1000, 1000, 1000 };
        vibrator  = (Vibrator)context.getSystemService(
                Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, 0);
    }

    private void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void startRbtChecker(){
        AppLog.logDebug(5, "Ringer","startRBTChecker");

        // A new Timer is created per start, and stopRbtChecker cancels only the latest one. The
        // fixed-rate poll starts immediately.
        rbtTimer = new Timer();

        rbtTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int value = SettingsTunnel.playRBT();
                AppLog.logDebug(5, "Ringer","playRBT:" + value);
                if(value == 0){
                    // This runs on the timer thread. stopRinging then cancels this same timer,
                    // which Timer allows from inside a task.
                    stopRinging();
                }
            }
        }, 0, 100);

    }

    private void stopRbtChecker(){
        AppLog.logDebug(5, "Ringer","stopRBTChecker");

        try {
            if(rbtTimer != null) {
                rbtTimer.cancel();
            }
        }catch (Exception ex){
            AppLog.logWarning(5, "Ringer", ex);
        }
    }

    synchronized void startRinging() {
            if (player == null) {
                AppLog.logDebug(5, "Ringer", "playig tone");

                try {
                    player = new MediaPlayer();
                    if (useCustomTone) {
                        AssetFileDescriptor afd = context.getAssets().openFd("ringtone.ogg");
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                    } else {
                        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        player.setDataSource(context, defaultRingtoneUri);
                    }

                    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    if (!useCustomTone) {
                        // In default mode, a ring volume of 0 leaves the player created but never
                        // started. Only the vibration then runs, and the player stays non-null
                        // until stopRinging releases it.
                        int volLevel = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                        if (volLevel != 0) {
                            player.setAudioStreamType(AudioManager.STREAM_RING);
                            player.setLooping(true);
                            player.prepare();
                            player.start();
                        }
                    } else {
                        // The custom tone plays only when RegisterService.registerEnabled is set.
                        // It forces the ring stream to volume 4, with flag 0 so no volume UI is
                        // shown.
                        if (RegisterService.registerEnabled == true) {
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
                            player.setAudioStreamType(AudioManager.STREAM_RING);
                            player.setLooping(true);
                            player.prepare();
                            player.start();

                            startRbtChecker();
                        }
                    }
                } catch (Exception ex) {
                    AppLog.logWarning(5, "Ringer", ex);
                    // The half-built player is released and cleared so the next startRinging can
                    // try again. In default mode, the vibration still starts.
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                }
                if (!useCustomTone)
                    startVibration();
            }
    }

    public void setRingerEnabled(boolean enabled) {
        ringerEnabled = enabled;
    }

    synchronized void stopRinging() {
        if (player != null) {
            AppLog.logDebug(5, "Ringer", "stoping player");

            try {
                player.stop();
            } catch (Exception ex) {
                AppLog.logWarning(5, "Ringer", ex);
            } finally {
                // Release happens in finally, so a failed stop() still frees the player.
                player.release();
                player = null;
            }
        }
        stopVibration();

        // The poll timer exists only in custom-tone mode.
        if(useCustomTone) {
            stopRbtChecker();
        }
    }

    public void setUseCustomTone(boolean enabled) {
        useCustomTone = enabled;
    }

    public boolean isRingerEnabled() {
        return ringerEnabled;
    }

    public boolean isUseCustomTone() {
        return useCustomTone;
    }
}
