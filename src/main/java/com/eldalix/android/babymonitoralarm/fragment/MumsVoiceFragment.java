/*
 * Sets the shared voice screen to voiceType 1, with recordings named mumsvoice.wav and the
 * starting clip read from MyApp.pathToMumsVoice when the fragment is created.
 */
package com.eldalix.android.babymonitoralarm.fragment;

import android.os.Bundle;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.full.R;

public class MumsVoiceFragment extends AbstractVoiceSettingsFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultDescriptionRes = R.string.sweet_dreams_mums_voice_text_nothing;
        filePath = MyApp.pathToMumsVoice;
        fileName = "mumsvoice.wav"; //mums
        voiceType = 1;
    }
}
