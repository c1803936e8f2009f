/*
 * Shows settings as preference fragments. onCreate puts the main screen in content_frame, and its
 * audio, SMS and alarm entries replace that frame with their own fragment on the back stack and
 * set the action bar title to the entry's title; an empty back stack puts the settings title back.
 * onResume wires those entries each time. It also turns the ringer switch off while notification
 * policy access is missing on API 23 and later, and an "editPhoneNumber" extra opens the phone
 * number editor once. The SMS switch asks PermissionHelper for code 444 before enabling its three
 * dependent options, and a contact picked with request code 50 is handed to the phone number
 * preference.
 */
package com.eldalix.android.babymonitoralarm.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.customview.PhoneNumberPreference;
import com.eldalix.android.babymonitoralarm.fragment.PreferencesFragment;
import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.util.PermissionHelper;

public class SettingsActivity extends AppCompatActivity {

    private PreferencesFragment mainFragment;
    private PreferencesFragment smsFragment;
    private PreferencesFragment alarmFragment;
    private PreferencesFragment audioFragment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 50 is the contact-pick request code. Only a successful pick is passed to the phone
        // number preference, and only while it is set: a recreated activity delivers the result
        // before onResume, and its dialog is gone.
        if (requestCode == 50) {
            if (resultCode == RESULT_OK && phoneNumberPreference != null) {
                phoneNumberPreference.onContactPicked(this, intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            setContentView(R.layout.settings_activity);

            mainFragment = PreferencesFragment.newInstance(R.layout.fragment_main_settings);
            smsFragment = PreferencesFragment.newInstance(R.layout.settings_sub_remote_sms_activity);
            alarmFragment = PreferencesFragment.newInstance(R.layout.settings_sub_alarm_activity);
            // Huawei devices get their own audio settings layout; every other maker gets the
            // standard one.
            if (Build.MANUFACTURER.equals("HUAWEI")) {
                audioFragment = PreferencesFragment.newInstance(R.layout.settings_sub_audio_activity_huawei);
            } else {
                audioFragment = PreferencesFragment.newInstance(R.layout.settings_sub_audio_activity);
            }
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.activity_title_settings);
            // Not added to the back stack, so back from the main screen leaves the activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mainFragment).commit();
            // The count is 0 only on the main screen, since each sub screen is pushed with
            // addToBackStack.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        showingMainScreen = true;
                        getSupportActionBar().setTitle(R.string.activity_title_settings);
                    } else {
                        showingMainScreen = false;
                    }
                }
            });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like back: it pops a sub screen, or finishes from the main screen. Every item
        // is reported as handled.
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        }

        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    private boolean showingMainScreen = true;

    private PhoneNumberPreference phoneNumberPreference;

    /**
     * Cancel, or leaving the dialog with back or a tap outside, turns the ringer switch back off.
     * Continue opens the system access settings, and on return onResume checks access again.
     */
    private void showNotificationPolicyDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this)
                .setTitle(R.string.dialog_permission_missing_title)
                .setMessage(R.string.dialog_permission_access_notification_message)
                .setCancelable(true)
                .setOnCancelListener(dialogInterface -> disableRingerSilentIfNoAccess())
                .setNegativeButton(R.string.standard_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        disableRingerSilentIfNoAccess();

                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.standard_button_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(intent);

                    }
                })
                .create();

        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }

    }

    /**
     * On API 23 and later without notification policy access, unchecks prefAllowRingerSilent and
     * reloads the app's preferences so MyApp's values follow the stored switch. Below API 23
     * nothing changes.
     */
    private void disableRingerSilentIfNoAccess() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 23 &&
                !notificationManager.isNotificationPolicyAccessGranted()
                ) {

            SwitchPreference switchPreference = (SwitchPreference) mainFragment.findPreference("prefAllowRingerSilent");
            switchPreference.setChecked(false);

            ((MyApp)getApplicationContext()).loadPreferences();
        }
    }

    /**
     * Simulates a click on the main screen's list, passing prefPhoneNumber's order as the clicked
     * position, which opens the phone number entry.
     */
    private void openPhoneNumberIfRequested() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("editPhoneNumber")) {

            PreferenceScreen preferenceScreen = (PreferenceScreen) mainFragment.findPreference("pref_main_screen");
            preferenceScreen.onItemClick(null, null, mainFragment.findPreference("prefPhoneNumber").getOrder(), 0);
            // Taken once, so returning to this screen does not open the editor again.
            intent.removeExtra("editPhoneNumber");
        }
    }

    /**
     * Forwards results to PermissionHelper, the same helper the SMS switch uses to request code
     * 444.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on every resume, which covers returning from the system access settings opened by
        // the dialog.
        disableRingerSilentIfNoAccess();
        
        openPhoneNumberIfRequested();
        
        // Set on each resume and given this activity as host, so a contact pick result can reach
        // it through onActivityResult.
        phoneNumberPreference = (PhoneNumberPreference) mainFragment.findPreference("prefPhoneNumber");
        phoneNumberPreference.setHost(SettingsActivity.this);

        // Listeners are set again on every resume; each call replaces the listener set before.
        final Preference audioScreen = mainFragment.findPreference("screenAudio");
        audioScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SettingsActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, audioFragment).addToBackStack("screenAudio").commit();
                getSupportActionBar().setTitle(audioScreen.getTitle());
                return true;
            }
        });

        final Preference smsScreen = mainFragment.findPreference("screenSms");
        smsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SettingsActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, smsFragment).addToBackStack("screenSms").commit();
                getSupportActionBar().setTitle(smsScreen.getTitle());

                // make the sms fragment's preferences available right away
                SettingsActivity.this.getSupportFragmentManager().executePendingTransactions();
                // Read only after the transaction above has run, so the SMS fragment holds its
                // preferences.
                final SwitchPreference smsEnabled = (SwitchPreference) smsFragment.findPreference("prefSMSEnabled");
                smsEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning true at the end stores the new value at once, even while
                        // permission is still being asked; a denial then unchecks the switch.
                        boolean enabled = (boolean) newValue;

                        // Example: turning the switch on without permission 444 leaves the three
                        // options as they were until the grant enables them. Turning it off, or on
                        // with the permission already held, sets them directly.
                        if (enabled && !PermissionHelper.hasPermission(444, SettingsActivity.this)) {
                            PermissionHelper.requestPermissions(SettingsActivity.this, 444, new PermissionHelper.PermissionCallback() {
                                @Override
                                public void onPermissionGranted() {
                                    smsFragment.findPreference("prefSMSCommandState").setEnabled(true);
                                    smsFragment.findPreference("prefSMSCommandCall").setEnabled(true);
                                    smsFragment.findPreference("prefSendSmsOnLowBaterry").setEnabled(true);
                                }

                                @Override
                                public void onPermissionDenied() {
                                    smsEnabled.setChecked(false);
                                }
                            });
                        } else {
                            smsFragment.findPreference("prefSMSCommandState").setEnabled(enabled);
                            smsFragment.findPreference("prefSMSCommandCall").setEnabled(enabled);
                            smsFragment.findPreference("prefSendSmsOnLowBaterry").setEnabled(enabled);
                        }

                        return true;
                    }
                });

                ((MyApp)getApplicationContext()).loadPreferences();
                // Syncs the switch and its three options with MyApp.smsEnabled after the reload.
                // setChecked does not call the change listener, so no permission request starts
                // here.
                smsEnabled.setChecked(MyApp.smsEnabled);
                smsFragment.findPreference("prefSMSCommandState").setEnabled(MyApp.smsEnabled);
                smsFragment.findPreference("prefSMSCommandCall").setEnabled(MyApp.smsEnabled);
                smsFragment.findPreference("prefSendSmsOnLowBaterry").setEnabled(MyApp.smsEnabled);



                return true;
            }
        });

        final Preference alarmScreen = mainFragment.findPreference("screenAlarm");
        alarmScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SettingsActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, alarmFragment).addToBackStack("screenAlarm").commit();
                getSupportActionBar().setTitle(alarmScreen.getTitle());
                return true;
            }
        });

        SwitchPreference allowRingerSilent = (SwitchPreference) mainFragment.findPreference("prefAllowRingerSilent");
        allowRingerSilent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only turning the switch on is checked. Returning true saves the on value even
                // when access is missing; the dialog's cancel or the next onResume turns it back
                // off if access is still not granted.
                if ((boolean) newValue) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= 23 &&
                            !notificationManager.isNotificationPolicyAccessGranted()
                            ) {

                        showNotificationPolicyDialog();

                    }
                }

                return true;
            }
        });

    }

}
