package com.eldalix.android.babymonitoralarm.activity;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.dialog.BadCallingIntentDialog;
import com.eldalix.android.babymonitoralarm.dialog.PhoneNumberWizardDialog;
import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.service.BabyMonitorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** MainActivity: first run, licence and trial gate, the checks before monitoring, start and stop. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<BabyMonitorService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("prefIsFirstRunning", false).commit();
        ((MyApp) app).loadPreferences();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        MyApp.sensor = null;
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent clickStart(MainActivity activity) {
        ((Button) activity.findViewById(R.id.btnStartStop)).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstRunCopiesDemoSoundsAndRunsWizardOnce() {
        prefs.edit().clear().commit();
        ((MyApp) app).loadPreferences();
        MainActivity activity = start();
        assertEquals(new File(MyApp.dataDir, "mumsvoice.wav").getPath(), prefs.getString("prefPathToMumsVoice", ""));
        assertTrue(new File(MyApp.dataDir, "sweetdreams.wav").length() > 44);
        assertEquals(new File(MyApp.dataDir, "sweetdreams.wav").getPath(), prefs.getString("prefPathToSweetDreams", ""));
        assertFalse(prefs.getBoolean("prefIsFirstRunning", true));

        PhoneNumberWizardDialog wizard = (PhoneNumberWizardDialog) activity.getSupportFragmentManager().findFragmentByTag("wizard");
        ((EditText) wizard.getDialog().findViewById(R.id.phoneNumber)).setText("+420123456789");
        wizard.getDialog().findViewById(R.id.nextButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("+420123456789", prefs.getString("prefPhoneNumber", ""));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("wizardFinish"));

        // A cancelled wizard ends without the finish step; later runs show no wizard.
        prefs.edit().putBoolean("prefIsFirstRunning", true).commit();
        ((MyApp) app).loadPreferences();
        activity = start();
        PhoneNumberWizardDialog again = (PhoneNumberWizardDialog) activity.getSupportFragmentManager().findFragmentByTag("wizard");
        again.getDialog().findViewById(R.id.cancelButton).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("wizardFinish"));
        assertNull(start().getSupportFragmentManager().findFragmentByTag("wizard"));
    }

    @Test
    public void refusedLicenceGivesTrialVariant() {
        assertEquals(126, MyApp.getVariantCode());
        start();
        ShadowLooper.idleMainLooper();
        assertEquals(135, MyApp.getVariantCode());
    }

    @Test
    public void expiredTrialOffersFullVersionAndBlocksStart() throws Exception {
        MyApp.resetVariant();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 91L * 24 * 3600 * 1000;
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("prefCallToParent", false).commit();
        ((MyApp) app).loadPreferences();
        MainActivity activity = start();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_trial_expired_text), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.eldalix.android.babymonitoralarm.full",
                shadowOf(app).getNextStartedActivity().getDataString());

        clickStart(activity);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void callChecksStopTheStartInOrder() {
        MainActivity activity = start();
        clickStart(activity);
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting 111 runs the checks again: no phone number opens its setting.
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(111, new String[] {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("editPhoneNumber", false));

        MyApp.monitor.setPhoneNumber("+420123456789");
        clickStart(activity);
        assertEquals(333, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(CALL_PHONE);
        clickStart(activity);
        DialogFragment bad = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("badCallingIntent");
        assertTrue(bad instanceof BadCallingIntentDialog);
        ((AlertDialog) bad.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(SubAlarmSettingsActivity.class.getName(), alarm.getComponent().getClassName());
        assertTrue(alarm.getBooleanExtra("editCallingIntent", false));

        ComponentName dialer = new ComponentName(app.getPackageName(), "Dialer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, call);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, clickStart(activity).getAction());

        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        clickStart(activity);
        assertEquals(app.getString(R.string.main_warning_no_sim), ShadowToast.getTextOfLatestToast());

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setNetworkOperatorName(null);
        clickStart(activity);
        assertEquals(app.getString(R.string.main_warning_no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(tm).setNetworkOperatorName("Operator");
        clickStart(activity);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingFilesAndFeatureRightsBeforeStart() throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("prefCallToParent", false).putBoolean("prefMumsVoice", true).commit();
        ((MyApp) app).loadPreferences();
        MainActivity activity = start();
        Intent voice = clickStart(activity);
        assertEquals(SweetDreamsActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals("mumsvoice", voice.getStringExtra("type"));

        File clip = new File(app.getFilesDir(), "clip.wav");
        assertTrue(clip.createNewFile());
        prefs.edit().putString("prefPathToMumsVoice", clip.getPath()).putBoolean("prefSweetDreams", true).commit();
        ((MyApp) app).loadPreferences();
        assertEquals("sweetdreams", clickStart(activity).getStringExtra("type"));
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putString("prefPathToSweetDreams", clip.getPath()).putBoolean("prefSMSEnabled", true)
                .putBoolean("prefSMSCommandCall", true).putBoolean("prefAllowRingerSilent", true).commit();
        ((MyApp) app).loadPreferences();
        clickStart(activity);
        assertFalse(prefs.getBoolean("prefSMSEnabled", true));
        assertFalse(prefs.getBoolean("prefSMSCommandCall", true));
        assertFalse(prefs.getBoolean("prefAllowRingerSilent", true));
        assertEquals(MainActivity.ACTION_FOREGROUND, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void buttonStartsAndStopsMonitoring() {
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("prefCallToParent", false).commit();
        ((MyApp) app).loadPreferences();
        MainActivity activity = start();
        Button button = (Button) activity.findViewById(R.id.btnStartStop);
        button.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BabyMonitorService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(BabyMonitorService.class, started).create();
        assertNotNull(MyApp.sensor);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.main_btn_stop), button.getText().toString());

        button.performClick();
        assertEquals(BabyMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertNull(MyApp.sensor);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.main_btn_start), button.getText().toString());
    }
}
