/*
 * Drives SweetDreamsActivity's two tabs, mostly the mum's voice fragment. It covers recording a
 * WAV clip and playing it, a clip that fails to prepare, picking a file from the library, the
 * storage permission request, recording without external storage and the preview volume. Results
 * are checked in shared preferences and in MyApp's fields. Sounds go through Robolectric's shadow
 * MediaPlayer, which needs media info registered for a data source before it will take it. Tests
 * that start playback pause the activity at the end, which stops the player.
 */
package com.eldalix.android.babymonitoralarm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.activity.SweetDreamsActivity;
import com.eldalix.android.babymonitoralarm.dialog.MessageDialog;
import com.eldalix.android.babymonitoralarm.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

/** Mum's voice and sweet dreams, opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class SweetDreamsActivityTest {

    /**
     * Builds the activity with an explicit intent and runs it to resumed; it returns the
     * controller so tests can pause it.
     */
    private static ActivityController<SweetDreamsActivity> open() {
        return Robolectric.buildActivity(SweetDreamsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SweetDreamsActivity.class)).setup();
    }

    /**
     * Finds the mum's voice tab among the attached fragments, and fails the test if there is none.
     */
    private static MumsVoiceFragment mumsVoice(SweetDreamsActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof MumsVoiceFragment) return (MumsVoiceFragment) f;
        }
        throw new AssertionError("no mum's voice tab");
    }

    @Test
    public void recordAClipThenPlayIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SweetDreamsActivity> c = open();
        SweetDreamsActivity a = c.get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Mum's voice", pager.getAdapter().getPageTitle(0));
        assertEquals("Sweet dreams", pager.getAdapter().getPageTitle(1));

        MumsVoiceFragment tab = mumsVoice(a);
        // The recording goes to mumsvoice.wav in MyApp.dataDir. Its media info (5000 ms long, no
        // preparation delay) is registered in advance so the later play can prepare it.
        String path = new File(MyApp.dataDir, "mumsvoice.wav").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        tab.getView().findViewById(R.id.btnRecord).performClick();
        // Runs the static recorder's periodic callback four times, as the audio record would
        // between start and stop, so that audio samples reach the file.
        for (int i = 0; i < 4; i++) {
            AbstractVoiceSettingsFragment.recorder.onPeriodicNotification(null);
        }
        // The second click stops recording and saves the clip as the mum's voice.
        tab.getView().findViewById(R.id.btnRecord).performClick();

        assertEquals(path, PreferenceManager.getDefaultSharedPreferences(a).getString("prefPathToMumsVoice", ""));
        assertEquals(path, MyApp.pathToMumsVoice);
        // The file starts with the RIFF tag and is longer than the 44-byte WAV header, so audio
        // data was written after it.
        try (RandomAccessFile wav = new RandomAccessFile(path, "r")) {
            byte[] riff = new byte[4];
            wav.readFully(riff);
            assertEquals("RIFF", new String(riff, "US-ASCII"));
            assertTrue(wav.length() > 44);
        }
        assertTrue(tab.getView().findViewById(R.id.btnPlay).isEnabled());

        tab.getView().findViewById(R.id.btnPlay).performClick();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // The label counts down: the 5000 ms clip less 2000 ms of play leaves 3 s, shown as 0:03.
        assertEquals("0:03", ((TextView) tab.getView().findViewById(R.id.txtDurationValue)).getText().toString());
        c.pause(); // stops playback, clearing the shared player
    }

    @Test
    public void clipThatCannotBePreparedIsNotPlayed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // 64 zero bytes give a file that exists but is not real audio.
        File clip = new File(app.getFilesDir(), "clip.wav");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);
        }
        // loadPreferences copies the stored path into MyApp before the activity opens, so the tab
        // finds a clip and enables Play.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefPathToMumsVoice", clip.getPath()).commit();
        ((MyApp) app).loadPreferences();
        DataSource source = DataSource.toDataSource(clip.getPath());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<SweetDreamsActivity> c = open();
        View tab = mumsVoice(c.get()).getView();
        assertTrue(tab.findViewById(R.id.btnPlay).isEnabled());
        ShadowMediaPlayer.addException(source, new IOException("not a sound")); // the file changed since
        tab.findViewById(R.id.btnPlay).performClick();
        // Failed preparation leaves the tab idle: Record is enabled again and Play keeps its
        // label.
        assertTrue(tab.findViewById(R.id.btnRecord).isEnabled());
        assertEquals("Play", ((TextView) tab.findViewById(R.id.btnPlay)).getText().toString());
        c.pause();
    }

    @Test
    public void pickFromTheLibraryKeepsOnlyAReadableFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SweetDreamsActivity a = open().get();
        MumsVoiceFragment tab = mumsVoice(a);
        File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.wav");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[64]);
        }
        // The first pick is a readable file and is kept. The second names a file that does not
        // exist, and the earlier choice must survive it.
        Uri[] picks = {Uri.fromFile(song), Uri.fromFile(new File(song.getParent(), "missing.wav"))};
        for (Uri pick : picks) {
            tab.getView().findViewById(R.id.btnLibrary).performClick();
            // The library button opens a chooser, and its result carries the picked URI back.
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pick));
        }
        assertEquals(song.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(a).getString("prefPathToMumsVoice", ""));
        assertEquals(song.getAbsolutePath(), MyApp.pathToMumsVoice);
    }

    @Test
    public void selectMusicAsksForStorageThenOpensThePicker() {
        // Only the SMS permissions are granted, so storage reading is still missing when Library
        // is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        SweetDreamsActivity a = open().get();
        mumsVoice(a).getView().findViewById(R.id.btnLibrary).performClick();
        // Robolectric records the permission request as an activity started for result under code
        // 555.
        assertEquals(555, shadowOf(a).getNextStartedActivityForResult().requestCode); // the request, no picker
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting the permission and reporting the result under the same code 555 goes on to open
        // the chooser.
        a.onRequestPermissionsResult(555, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void recordingWithoutStorageShowsMessageDialog() {
        // With external storage removed, Record shows a MessageDialog tagged "dialog" instead of
        // recording.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SweetDreamsActivity a = open().get();
        mumsVoice(a).getView().findViewById(R.id.btnRecord).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        assertNotNull((MessageDialog) a.getSupportFragmentManager().findFragmentByTag("dialog"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void previewsAtTheSetVolumeAndPutsItBack() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("prefVolume", 60).commit();
        ActivityController<SweetDreamsActivity> c = open();
        // Opening sets the music stream to 60 percent of its maximum by integer division; a
        // maximum of 15 would give 9.
        assertEquals(max * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        c.pause();
        // Pausing restores the volume found before opening.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
