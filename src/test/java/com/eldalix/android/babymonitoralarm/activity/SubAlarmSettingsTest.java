/*
 * Opens SubAlarmSettingsActivity on its own and checks that each timing list's summary is a
 * sentence built from the chosen entry, that a change rewrites it, and that pausing pushes the
 * stored values into MyApp's fields. With the editCallingIntent extra, the activity instead opens
 * the calling service choice at start.
 */
package com.eldalix.android.babymonitoralarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.eldalix.android.babymonitoralarm.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The alarm timing screen. */
@RunWith(RobolectricTestRunner.class)
public class SubAlarmSettingsTest {

    @Test
    public void summariesFollowTheChosenEntries() {
        // Values are milliseconds stored as strings: 30000, 60000, 3000 and 120000 become 30
        // seconds, 1 minute, 3 seconds and 2 minutes in the sentences below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefTimeLeaveRoom", "30000").putString("prefTimeCallToParent", "60000")
                .putString("prefTimeMumsVoice", "3000").putString("prefTimeCallToParentAfterMumsVoice", "120000").commit();
        ActivityController<SubAlarmSettingsActivity> c = Robolectric.buildActivity(SubAlarmSettingsActivity.class).setup();
        SubAlarmSettingsActivity a = c.get();
        // Each preference wraps the entry text in its own sentence.
        assertEquals("Monitoring starts 30 seconds after you press Start", a.findPreference("prefTimeLeaveRoom").getSummary());
        assertEquals("Call the parent after 1 minute of crying", a.findPreference("prefTimeCallToParent").getSummary());
        assertEquals("Play mum's voice after 3 seconds of crying", a.findPreference("prefTimeMumsVoice").getSummary());
        assertEquals("After mum's voice, call the parent after 2 minutes of crying",
                a.findPreference("prefTimeCallToParentAfterMumsVoice").getSummary());
        // A change while shown rewrites the summary; zero has its own text; leaving reloads the app's values.
        ((ListPreference) a.findPreference("prefTimeLeaveRoom")).setValue("0");
        assertEquals("Monitoring starts at once", a.findPreference("prefTimeLeaveRoom").getSummary());
        c.pause();
        // The 0 set while the screen was shown is already stored when pause reloads, and the
        // untouched 60000 comes through as a number.
        assertEquals(0, MyApp.timeLeaveRoom);
        assertEquals(60000, MyApp.timeCallToParent);
    }

    @Test
    public void editCallingIntentOpensTheCallingServiceChoice() {
        // The extra opens the calling service list at once, without a tap.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubAlarmSettingsActivity.class)
                .putExtra("editCallingIntent", true);
        Robolectric.buildActivity(SubAlarmSettingsActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The first entry of the list is the default phone app.
        assertEquals("Default phone app", dialog.getListView().getAdapter().getItem(0).toString());
    }
}
