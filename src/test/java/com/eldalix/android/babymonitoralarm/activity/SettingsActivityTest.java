/*
 * Exercises SettingsActivity as a host for PreferencesFragment screens. tap finds a preference on
 * the fragment now shown and clicks it through the root adapter, and press clicks a button on the
 * latest AlertDialog. Each step idles the main looper, so posted fragment switches and dialogs are
 * in place before the next check. Contacts serves both the picked-contact row and the
 * number-to-name lookup, which lets the phone number dialog run end to end. The tests cover
 * sub-screen navigation and titles, list summaries, the number dialog, a result arriving before
 * resume, the volume slider, and the permission and policy prompts.
 */
package com.eldalix.android.babymonitoralarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.SeekBar;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.fragment.PreferencesFragment;
import com.eldalix.android.babymonitoralarm.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen and its sub-screens, opened as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The contacts provider: one phone row for a picked contact, one name for a number lookup. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers by URI. A PhoneLookup filter URI gets a name cursor, and any other URI, such as
         * a picked data row, gets a single phone number.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name"});
                // Only this number has a name; any other lookup returns an empty cursor.
                if (uri.getLastPathSegment().equals("+420777123456")) c.addRow(new Object[] {1, "Mum"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[] {"+420777123456"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private SettingsActivity open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Runs pending fragment transactions first, so a screen switched by the last tap is the one
     * returned.
     */
    private static PreferencesFragment shown(SettingsActivity a) {
        a.getSupportFragmentManager().executePendingTransactions();
        return (PreferencesFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a row of the shown screen, as its ListView does. */
    private static void tap(SettingsActivity a, String key) {
        PreferencesFragment f = shown(a);
        PreferenceScreen screen = f.getPreferenceScreen();
        Preference p = f.findPreference(key);
        // The root adapter flattens the screen's rows, so the preference's position is found by
        // identity before the click.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == p) {
                screen.onItemClick(null, null, i, 0);
                // Lets the click's posted work, such as a fragment switch or a dialog, run before
                // returning.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // The key is not a row of the screen now shown, for example a key that lives on a
        // sub-screen not yet opened.
        throw new AssertionError(key);
    }

    /**
     * Clicks the given button of the newest AlertDialog and lets its handlers run.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void subScreensOpenAndBackReturnsWithTitles() {
        SettingsActivity a = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        // Each entry holds the row to tap, the expected action bar title and a preference expected
        // on that sub-screen.
        String[][] screens = {{"screenAudio", "Audio", "prefVolume"}, {"screenSms", "Remote control by SMS", "prefSMSEnabled"},
                {"screenAlarm", "Alarm timing", "prefTimeLeaveRoom"}};
        for (String[] s : screens) {
            tap(a, s[0]);
            assertTrue(shown(a).findPreference(s[2]) != null);
            assertEquals(s[1], a.getSupportActionBar().getTitle());
            a.onBackPressed();
            // prefPhoneNumber marks the root screen, and the title goes back to Settings.
            assertTrue(shown(a).findPreference("prefPhoneNumber") != null);
            assertEquals("Settings", a.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void listSummariesShowTheChosenEntry() {
        // Times are stored in milliseconds as strings; 30000 maps to the entry "30 seconds".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefTimeCallToParent", "30000").commit();
        SettingsActivity a = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        tap(a, "screenAlarm");
        ListPreference call = (ListPreference) shown(a).findPreference("prefTimeCallToParent");
        assertEquals("30 seconds", call.getSummary());
        // Picks item 3 of the open time list, whose entry the summary then shows as "1 minute".
        tap(a, "prefTimeLeaveRoom");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        assertEquals("1 minute", shown(a).findPreference("prefTimeLeaveRoom").getSummary());
        // A value outside the entries is refused and the summary stays.
        assertFalse(call.getOnPreferenceChangeListener().onPreferenceChange(call, "7"));
        assertEquals("30 seconds", call.getSummary());
    }

    @Test
    public void numberDialogFromExtraTakesContactAndShowsItsName() {
        // Grants contact reading and registers Contacts under the contacts authority; it then
        // backs both the pick and the name lookup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The editPhoneNumber extra opens the number dialog as soon as the screen starts.
        SettingsActivity a = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("editPhoneNumber", true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.selectContact).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picked data URI, which Contacts answers with the number the dialog then
        // saves.
        shadowOf(a).receiveResult(pick, SettingsActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("+420777123456", PreferenceManager.getDefaultSharedPreferences(a).getString("prefPhoneNumber", ""));
        assertEquals("+420777123456", MyApp.phoneNumber);
        // The summary appends the name from the PhoneLookup branch in brackets.
        assertEquals("+420777123456 [Mum]", shown(a).findPreference("prefPhoneNumber").getSummary().toString());
    }

    @Test
    public void pickDeliveredToARecreatedScreenBeforeResume() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Bundle saved = new Bundle();
        // Saves state and destroys the first activity, then rebuilds it from the bundle through
        // create, start and postCreate only. The pick result therefore arrives before resume, and
        // the root screen must still be shown afterwards.
        c.saveInstanceState(saved).pause().stop().destroy();
        c = Robolectric.buildActivity(SettingsActivity.class, intent).create(saved).start().postCreate(saved);
        c.get().onActivityResult(50, SettingsActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        c.resume();
        assertTrue(shown(c.get()).findPreference("prefPhoneNumber") != null);
    }

    @Test
    public void volumeSliderStoresItsPercent() {
        SettingsActivity a = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        tap(a, "screenAudio");
        tap(a, "prefVolume");
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar)).setProgress(60);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(a).getInt("prefVolume", 0));
        // The stored int 60 appears in the summary with a space before the percent sign.
        assertEquals("60 %", shown(a).findPreference("prefVolume").getSummary().toString());
    }

    @Test
    public void smsSwitchAsksPermissionAndDenialTurnsItOff() {
        SettingsActivity a = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        tap(a, "screenSms");
        // Tapping the switch turns it on at once and asks for SMS permissions under request code
        // 444.
        tap(a, "prefSMSEnabled");
        SwitchPreference sms = (SwitchPreference) shown(a).findPreference("prefSMSEnabled");
        assertTrue(sms.isChecked());
        assertEquals(444, shadowOf(a).getLastRequestedPermission().requestCode);
        // With both permissions denied, the switch and the stored value go back to off; the read's
        // default of true shows that false was actually written.
        a.onRequestPermissionsResult(444, new String[] {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(sms.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("prefSMSEnabled", true));
    }

    @Test
    public void ringerSilentSwitchAsksNotificationPolicyAccess() {
        SettingsActivity a = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        // Turning this switch on first shows an explanation dialog; confirming it opens the system
        // notification policy access screen.
        tap(a, "prefAllowRingerSilent");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
