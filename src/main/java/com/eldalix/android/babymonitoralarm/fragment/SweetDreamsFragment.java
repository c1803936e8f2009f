/*
 * Sets the shared voice screen to voiceType 2, with recordings named sweetdreams.wav and the
 * starting clip read from MyApp.pathToSweetDreams when the fragment is created.
 */
package com.eldalix.android.babymonitoralarm.fragment;

import android.os.Bundle;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.full.R;

public class SweetDreamsFragment extends AbstractVoiceSettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultDescriptionRes = R.string.sweet_dreams_sweet_dreams_text_nothing;
        filePath = MyApp.pathToSweetDreams;
        fileName = "sweetdreams.wav";
        voiceType = 2;
    }

}
