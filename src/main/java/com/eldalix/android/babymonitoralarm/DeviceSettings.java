/*
 * Wraps the device-level settings the monitor relies on. Some setters update a static field on
 * MyApp and persist it with a blocking commit to the default SharedPreferences, and the checks
 * report whether the audio files, phone number, airplane mode and GSM network are usable. The
 * save/restore pairs share instance fields, so saveAndApplyVolume must run before restoreVolume,
 * and muteRinger before restoreRinger, on the same instance; otherwise the restore writes the
 * default 0. MonitorController calls the save halves when it is built and the restore halves in
 * stop.
 */
package com.eldalix.android.babymonitoralarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;

public class DeviceSettings {
    /**
     * Music-stream volume captured by saveAndApplyVolume; it stays 0 until that runs.
     */
    private int savedVolume;
    /**
     * Ringer mode captured by muteRinger, and only while MyApp.allowRingerSilent is set.
     */
    private int savedRingerMode;
    Context context;
    AudioManager audioManager;

    public DeviceSettings(Context context) {
        this.context = context;

        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * The static field is updated first, and getLastStopTime reads that field, not the preference;
     * commit writes synchronously before returning.
     */
    public void setLastStopTime(long now) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        MyApp.lastStopTime = now;
        editor.putLong("prefLastStopMonitoringTime", MyApp.lastStopTime);
        editor.commit();
    }

    public void setPhoneNumber(String number) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        MyApp.phoneNumber = number;
        editor.putString("prefPhoneNumber", MyApp.phoneNumber);
        editor.commit();
    }

    /**
     * True only for an existing, readable regular file, so a directory or a missing path gives
     * false. The path is read from MyApp on each call, and a null path makes the File constructor
     * throw NullPointerException.
     */
    public boolean hasMumsVoiceFile() {
        String sPath = MyApp.pathToMumsVoice;
        File f = new File(sPath);
        if (f.isFile() && f.canRead()) {
            return true;
        }
        return false;
    }

    public boolean hasFairyTaleFile() {
        String sPath = MyApp.pathToSweetDreams;
        File f = new File(sPath);
        if (f.isFile() && f.canRead()) {
            return true;
        }
        return false;
    }

    /**
     * MyApp.phoneNumber must be non-null here; any non-empty string counts, with no format check.
     */
    public boolean hasPhoneNumber() {
        if (MyApp.phoneNumber.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * A missing value defaults to 0, which is read as off.
     */
    public boolean isAirplaneModeOn() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Any phone type other than GSM counts as ready at once; a GSM device counts only after it
     * reports a non-empty operator name.
     */
    public boolean isNetworkReady() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // tablet or GSM ready
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM || !TextUtils.isEmpty(tm.getNetworkOperatorName());
    }

    /**
     * Returns a TelephonyManager SIM state for GSM devices and -1 otherwise, so callers must treat
     * -1 as "no SIM state to report".
     */
    public int readSimState() {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager == null) {
                return -1;
            } else {
                return telephonyManager.getSimState();
            }
        } else {
            return -1;
        }
    }

    @SuppressLint("NewApi")
    public void openAirplaneSettings() {
        // Below API 17 the flag is written straight into system settings, forcing airplane mode
        // off without any UI. From API 17 apps can no longer write it, so the settings screen is
        // opened instead.
        if (Build.VERSION.SDK_INT < 17) {

            Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        } else {
            Intent myIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            // Needed because the context may not be an Activity.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
        }
    }

    public void markRatingAsked() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        MyApp.askedForRating = true;
        editor.putBoolean("prefAskedForRating", MyApp.askedForRating);
        editor.commit();
    }

    public void restoreVolume() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Scales the stored percentage onto the stream's own range with integer math. For example, a
     * maximum of 15 and prefVolume 60 gives 15*60/100 = 9, while the default 100 gives the full
     * maximum. The catch covers a prefVolume stored with another type, which leaves 100.
     */
    public void saveAndApplyVolume() {
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int volumePercentage = 100;
        try {
            volumePercentage = prefs.getInt("prefVolume", 100);
        } catch (Exception ex) {

		}
        int proportionalVolume = maxVolume * volumePercentage / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, proportionalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Does nothing while allowRingerSilent is off, so savedRingerMode keeps its earlier value.
     */
    public void muteRinger() {
        if (MyApp.allowRingerSilent) {
            savedRingerMode = audioManager.getRingerMode();
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    /**
     * Must see the same allowRingerSilent value as muteRinger did; if the flag turned on in
     * between, this applies the unsaved default 0.
     */
    public void restoreRinger() {
        if (MyApp.allowRingerSilent) {
            audioManager.setRingerMode(savedRingerMode);
        }

    }

    public long getLastStopTime() {
        return MyApp.lastStopTime;
    }
}
