/*
 * Lets the user pick an audio clip through a content chooser, record one with WavRecorder, or play
 * the selected clip, and stores the choice in default SharedPreferences and a MyApp field picked
 * by voiceType. toggleRecording and togglePlayback branch on playState, and the start and stop
 * methods update the buttons, animations and layout to match. While the duration labels are shown,
 * progressUpdater reposts itself every 100 ms; showDescriptionLayout and resetRecordState cancel
 * it. refreshSelectedMusic opens the clip in a separate MediaPlayer to read its length, and that
 * length sets the label and whether play is enabled. onPause stops recording and playback and
 * restores the volume, and onResume refreshes the views.
 */
package com.eldalix.android.babymonitoralarm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldalix.android.babymonitoralarm.MonitorController;
import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.audio.WavRecorder;
import com.eldalix.android.babymonitoralarm.dialog.MessageDialog;
import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.util.AppVersion;
import com.eldalix.android.babymonitoralarm.util.PermissionHelper;
import com.eldalix.android.babymonitoralarm.util.TimeFormatter;

import java.io.File;

/**
 * Shared screen for choosing, recording and playing one voice clip. Subclasses set
 * defaultDescriptionRes, filePath, fileName and voiceType in their onCreate(Bundle) override. filePath
 * must be non-null whenever refreshSelectedMusic or togglePlayback runs, because both pass it to
 * new File.
 */
public abstract class AbstractVoiceSettingsFragment extends Fragment {
    /**
     * Name handed to WavRecorder.startRecording for new takes. It is set by the subclass and
     * differs from filePath, which is the currently selected clip.
     */
    String fileName;
    int voiceType;
    /**
     * Static, so one player is shared by every instance of this class and its subclasses.
     * stopPlayback releases it and sets it to null, and startPlayback reuses it after reset when
     * it is still set.
     */
    static MediaPlayer player;
    /**
     * Static like player. startRecording sets it, and stopRecording clears it whether or not the
     * take was saved.
     */
    static WavRecorder recorder;
    String filePath;
    // 0 = idle, 1 = playing, 2 = recording
    int playState;
    /**
     * String resource id that refreshSelectedMusic always puts back into descriptionView.
     */
    int defaultDescriptionRes;
    /**
     * Bound to the thread that constructs the fragment, so progressUpdater and its reposts run
     * there.
     */
    Handler handler = new Handler();
    /**
     * The animated stop drawable currently running on the record or play button, kept so the stop
     * methods can halt it.
     */
    AnimationDrawable animation;

    Button recordButton;

    /**
     * Shows remaining play time or elapsed recording time. For example, a 30000 ms clip at
     * position 12000 shows the formatted 18000 ms, and while recording it shows the current time
     * minus recorder.getStartTime().
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playState == 1 && player != null) {
                durationLabelView.setText(R.string.sweet_dreams_playing);
                durationValueView.setText(TimeFormatter.formatDuration(player.getDuration() - player.getCurrentPosition()));
            }

            if (playState == 2 && recorder != null) {
                durationLabelView.setText(R.string.sweet_dreams_recording);
                durationValueView.setText(TimeFormatter.formatDuration(System.currentTimeMillis() - recorder.getStartTime()));
            }

            // Reposts whatever the playState, so the loop ends only through
            // handler.removeCallbacks.
            handler.postDelayed(progressUpdater, 100);

        }
    };

    Button playButton;
    Button libraryButton;
    TextView selectedMusicView;
    TextView descriptionView;
    TextView durationLabelView;
    TextView durationValueView;
    LinearLayout descriptionBox;

    /**
     * Request code 2 is the one onActivityResult checks before it accepts a picked clip.
     */
    private void openMusicPicker() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");

        Intent i = Intent.createChooser(intent, getString(R.string.sweet_dreams_select_music));
        startActivityForResult(i, 2);


    }

    /**
     * Restores the play icon and description and enables all three buttons. It then measures the
     * clip with a throwaway MediaPlayer. A missing, unreadable or unpreparable file leaves
     * duration at -1, which disables play and hides the clip label.
     */
    private void refreshSelectedMusic() {
        playButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_play), null, null);

        descriptionView.setText(defaultDescriptionRes);

        File f = new File(filePath);

        recordButton.setEnabled(true);
        libraryButton.setEnabled(true);
        playButton.setEnabled(true);

        String fileName = getFileName(filePath);

        long duration = -1;
        if (f.isFile()) {
            if (f.canRead()) {
                MediaPlayer measuringPlayer = new MediaPlayer();
                try {
                    measuringPlayer.setDataSource(filePath);
                    measuringPlayer.prepare();
                    long measured = measuringPlayer.getDuration();
                    // Only this local player is reset and released; the shared static player is
                    // left alone.
                    measuringPlayer.reset();
                    measuringPlayer.release();
                    duration = measured;
                } catch (Exception e) {
                    measuringPlayer.release();
                }
            }
        }

        // A length of zero is treated the same as having no clip.
        if (duration <= 0) {
            playButton.setEnabled(false);
            selectedMusicView.setVisibility(View.GONE);
        } else {
            selectedMusicView.setVisibility(View.VISIBLE);

            String durationText = " (" + TimeFormatter.formatDuration(duration) + ")";

            // Both recording names show the same standard string plus the duration in parentheses.
            // Any other name is shown as is, so "/music/song.mp3" shows "song.mp3 (" plus the
            // formatted length and ")".
            if (fileName.equals("mumsvoice.wav")) {
                selectedMusicView.setText(getString(R.string.sweet_dreams_standard_mums_voice_audio) + durationText);
            } else if(fileName.equals("sweetdreams.wav")){
                selectedMusicView.setText(getString(R.string.sweet_dreams_standard_mums_voice_audio) + durationText);
            }else{
                selectedMusicView.setText(fileName + durationText);
            }

        }
    }

    /**
     * The take is saved, and becomes the selected clip, only when the recorder is initialized. The
     * recorder reference and the animation are cleared in every case.
     */
    private void stopRecording() {

        if (recorder != null) {
            // When the recorder is not initialized, nothing is saved and playState is left as it
            // was.
            if (recorder.getRecordState() == AudioRecord.STATE_INITIALIZED) {

                recorder.saveRecording();
                recorder.stopMonitoring();

                // playState returns to 0 only on this branch, so callers such as toggleRecording
                // also set it themselves.
                playState = 0;

                // Makes the new recording the selected clip and updates filePath through
                // saveMusicPath.
                saveMusicPath(recorder.getFilePath());
            }
        }

        recorder = null;

        if (animation != null) {
            animation.stop();
        }

        animation = null;
    }

    /**
     * Stops any recording, which saves it, and stops the progress loop. It then puts back the
     * record icon and the description layout, and measures the clip again so a new take shows its
     * length. It also clears the keep-screen-on flag that startRecording set.
     */
    private void resetRecordState() {
        if (recorder != null) {
            stopRecording();
        }

        handler.removeCallbacks(progressUpdater);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_record), null, null);
        showDescriptionLayout();

        refreshSelectedMusic();

        descriptionView.setKeepScreenOn(false);
    }

    /**
     * Does nothing when there is no player. Otherwise it releases the player and returns the
     * buttons and layout to idle. The play button keeps its enabled state.
     */
    private void stopPlayback() {
        if (player != null) {
            player.stop();
            player.release();

            player = null;
            playState = 0;

            showDescriptionLayout();

            if (animation != null) {
                animation.stop();
            }

            recordButton.setEnabled(true);
            libraryButton.setEnabled(true);

            playButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_play), null, null);
            playButton.setText(R.string.sweet_dreams_btn_play);
        }
    }

    /**
     * Swaps the description text for the duration labels and starts the progressUpdater loop.
     */
    private void showPlaybackLayout() {
        descriptionBox.setGravity(Gravity.CENTER);
        descriptionView.setVisibility(View.GONE);

        durationLabelView.setVisibility(View.VISIBLE);
        durationValueView.setVisibility(View.VISIBLE);

        handler.post(progressUpdater);
    }

    /**
     * Reverses showPlaybackLayout, including cancelling every posted progressUpdater.
     */
    private void showDescriptionLayout() {
        descriptionBox.setGravity(Gravity.NO_GRAVITY);
        descriptionView.setVisibility(View.VISIBLE);

        durationLabelView.setVisibility(View.GONE);
        durationValueView.setVisibility(View.GONE);

        handler.removeCallbacks(progressUpdater);
    }

    /**
     * "mumsVoice" maps to 1 and any other string maps to 2, matching the voiceType values the
     * subclasses set. A null type throws NullPointerException.
     */
    public static Bundle argumentsFor(String type) {
        Bundle bundle = new Bundle();
        bundle.putInt("voiceType", type.equals("mumsVoice") ? 1 : 2);
        return bundle;
    }

    /**
     * Returns the text after the last slash. The only call passes filePath, so
     * "/sdcard/mumsvoice.wav" gives "mumsvoice.wav".
     */
    private String getFileName(String path) {
        return path.substring(filePath.lastIndexOf("/") + 1);
    }

    private void startRecording(String fileName) {
        descriptionView.setKeepScreenOn(true);
        Activity activity = getActivity();

        // Returns before touching the recorder when the fragment has no activity, but the
        // keep-screen-on flag set above stays on.
        if (activity == null) {
            return;
        }

        // An earlier recorder is stopped first, and stopRecording saves its take when the recorder
        // is initialized.
        if (recorder != null) {
            stopRecording();
        }

        recorder = new WavRecorder(activity);
        recorder.startRecording(fileName, 2);
        playState = 2;

        handler.post(progressUpdater);

        // The large animated stop drawable replaces the record icon; stopRecording halts it later.
        animation = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_btn_stop_big);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(null, animation, null, null);
        animation.start();
    }

    /**
     * Reuses the static player after reset, or creates one. If setDataSource or prepare fails, the
     * player is released and set to null, so the next call starts clean and the UI stays idle.
     */
    private void startPlayback(String path) {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }

        try {
            player.setVolume(1, 1);
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            // A clip that cannot be prepared is not started.
            player.release();
            player = null;
            return;
        }

        player.start();
        // When the clip ends, stopPlayback releases the player and restores the idle buttons and
        // layout.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayback();
                showDescriptionLayout();
            }
        });

        showPlaybackLayout();

        // Set to 1 only after start has been reached, so a failed prepare never marks the screen
        // as playing.
        playState = 1;
        recordButton.setEnabled(false);

        libraryButton.setEnabled(false);
        animation = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_btn_stop);
        playButton.setCompoundDrawablesWithIntrinsicBounds(null, animation, null, null);
        playButton.setText(R.string.sweet_dreams_btn_stop);
        animation.start();
    }

    /**
     * Writes the path to default SharedPreferences. The key comes from voiceType: 1 selects the
     * mums key and any other value the sweet dreams key. The same path goes into the matching
     * MyApp static, and filePath is updated so later refreshes and playback use it. commit writes
     * synchronously.
     */
    private void saveMusicPath(String path) {
        // Needs an attached activity; getActivity() being null here throws NullPointerException.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();

        String voiceTypeKey;

        if (voiceType == 1) {
            MyApp.pathToMumsVoice = path;
            voiceTypeKey = "prefPathToMumsVoice";
        } else {
            MyApp.pathToSweetDreams = path;
            voiceTypeKey = "prefPathToSweetDreams";
        }

        editor.putString(voiceTypeKey, path);
        filePath = path;

        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views must be bound before refreshSelectedMusic below, because it touches each of
        // them.
        View v = inflater.inflate(R.layout.voice_settings_fragment, container, false);
        recordButton = (Button) v.findViewById(R.id.btnRecord);
        playButton = (Button) v.findViewById(R.id.btnPlay);
        libraryButton = (Button) v.findViewById(R.id.btnLibrary);
        selectedMusicView = (TextView) v.findViewById(R.id.selectedMusicFromLibrary);
        descriptionView = (TextView) v.findViewById(R.id.description);

        durationLabelView = (TextView) v.findViewById(R.id.txtDurationLabel);
        durationValueView = (TextView) v.findViewById(R.id.txtDurationValue);
        descriptionBox = (LinearLayout) v.findViewById(R.id.boxDescription);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        libraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker at once when permission 555 is held, or after it is granted. A
                // denial does nothing.
                if (PermissionHelper.hasPermission(555, getActivity())) {
                    openMusicPicker();
                } else {
                    PermissionHelper.requestPermissions(getActivity(), 555, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            openMusicPicker();
                        }

                        @Override
                        public void onPermissionDenied() {

                        }
                    });
                }
            }
        });

        refreshSelectedMusic();

        return v;
    }

    /**
     * Resolves a content URI to a file path by reading the DATA column of the first row.
     * managedQuery ties the cursor to the activity lifecycle. A missing column or a null cursor
     * throws, and onActivityResult catches that.
     */
    public String getPathFromUri(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(columnIndex);
    }

    /**
     * Stops recording and playback and returns to idle. onPause() calls this below.
     */
    public void stopRecordingAndPlayback() {
        resetRecordState();
        stopPlayback();
        // Forces idle even when neither stop call changed playState.
        playState = 0;
    }

    /**
     * Acts only on the picker's request code 2 with RESULT_OK and non-null data. It first treats
     * the URI path as a file path, then falls back to the media store. Only a readable regular
     * file replaces the selection, and the views are not refreshed here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {

                if (data == null){
                    return;
                }

                Uri uri = data.getData();
                // This local filePath shadows the field; saveMusicPath copies the accepted value
                // into the field.
                String filePath;
                File file = new File(uri.getPath());

                if (file.exists()) {
                    filePath = uri.getPath();
                } else {
                    filePath = null;

                    try {
                        filePath = getPathFromUri(uri);
                        // A null path from getPathFromUri makes new File throw
                        // NullPointerException, which the catch below turns into file = null.
                        file = new File(filePath);
                    } catch (Exception e) {
                        Log.e("AbstractVoiceSettingsFragment", String.valueOf(e.getMessage()));
                        file = null;
                    }
                }

                if (file != null && file.canRead() && file.isFile()) {
                    saveMusicPath(filePath);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding lets PermissionHelper call the callbacks that were passed to
        // requestPermissions.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Removes any existing "dialog" fragment before showing a new one, so only one is ever tagged
     * "dialog". The transaction goes on the back stack, so Back reverses it.
     */
    void showStorageNotReadyDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        MessageDialog newFragment = MessageDialog.newInstance(
                R.string.dialog_external_storage_not_ready_title, R.string.dialog_external_storage_not_ready_text);
        newFragment.show(ft, "dialog");
    }

    /**
     * Stops the clip while it is playing. Otherwise it starts filePath when that file is readable,
     * and an unreadable file leaves everything unchanged.
     */
    public void togglePlayback() {
        if (player != null && player.isPlaying()) {
            stopPlayback();
        } else {
            File file = new File(filePath);

            if (file.canRead()) {
                startPlayback(filePath);
            }
        }
    }

    /**
     * Checks external storage first. In state 0 or 1 it stops playback, makes sure permission 111
     * is held, then records under fileName and locks the other buttons. In state 2 it stops and
     * saves the take and returns to idle.
     */
    public void toggleRecording() {

        if (!AppVersion.isExternalStorageReady()){
            showStorageNotReadyDialog();
            return;
        }

        switch (playState) {
            case 0:
            case 1:

                stopPlayback();

                if (!PermissionHelper.hasPermission(111, getActivity())) {
                    PermissionHelper.requestPermissions(getActivity(), 111, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            // Skips re-entering if recording started while the permission dialog
                            // was up, because re-entering in state 2 would stop that recording.
                            if (playState != 2) { //recording is not started
                                toggleRecording();
                            }
                        }

                        @Override
                        public void onPermissionDenied() {

                        }
                    });
                    return;
                }

                // Records under the subclass's fixed fileName, not under the selected filePath.
                startRecording(fileName);

                showPlaybackLayout();
                recordButton.setText(R.string.sweet_dreams_btn_stop);
                playButton.setEnabled(false);
                libraryButton.setEnabled(false);
                break;
            case 2:
                // Saves the take through stopRecording and refreshes the clip label.
                resetRecordState();
                showDescriptionLayout();
                playState = 0;
                refreshSelectedMusic();
                recordButton.setText(R.string.sweet_dreams_btn_record);
                playState = 0;
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Anything other than STATE_STOPPED returns before refreshSelectedMusic, so the views keep
        // their last state.
        super.onResume();
        // The refresh runs only when there is no controller or its state is STATE_STOPPED. In any
        // other state the method returns before refreshSelectedMusic.
        if (MyApp.getMonitorState() == MonitorController.STATE_STOPPED) {
            // Both tabs resume together; only the shown one saves the volume, or the second save
            // would keep the first one's preview volume as the one to restore.
            if (getUserVisibleHint()) MyApp.deviceSettings.saveAndApplyVolume();
        } else {
            return;
        }

        refreshSelectedMusic();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recording and playback stop before the playback volume is restored.
        stopRecordingAndPlayback();

        MyApp.deviceSettings.restoreVolume();
    }
}
