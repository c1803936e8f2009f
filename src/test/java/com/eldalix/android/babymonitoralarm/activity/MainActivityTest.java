/*
 * Robolectric tests of the main screen. Each test builds MainActivity through an
 * ActivityController and arranges preferences, permissions, telephony, files and package shadows.
 * It then presses Start or a menu item and checks which activity, service, dialog, toast or stored
 * preference follows. MyApp picks up preferences only through loadPreferences, so tests that
 * change them before building the screen reload them first. Every screen that is built goes into
 * screens, and the service, if built, goes into service, so tearDown can destroy them and reset
 * the static monitor controller, which would otherwise outlive the test.
 */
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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.dialog.BadCallingIntentDialog;
import com.eldalix.android.babymonitoralarm.db.EventLog;
import com.eldalix.android.babymonitoralarm.dialog.PhoneNumberWizardDialog;
import com.eldalix.android.babymonitoralarm.dialog.TermsDialog;
import com.eldalix.android.babymonitoralarm.fragment.WebViewFragment;
import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.message.MessageLoader;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** MainActivity: first run, licence and trial gate, the checks before monitoring, start and stop. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set only by a test that builds the monitoring service, and set back to null once that test
     * destroys the service itself.
     */
    private ServiceController<BabyMonitorService> service;
    /**
     * Every activity controller created by start, kept so that tearDown can destroy them all; one
     * test may open several screens.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    /** The device's contacts, holding one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single value has to fill every column the caller asked for, so this provider
            // answers only a one-column projection, because MatrixCursor rejects a row of a
            // different width.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"+420123456789"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The first run is stored as done and reloaded into MyApp, so only a test that clears it
        // sees the wizard.
        prefs.edit().putBoolean("prefIsFirstRunning", false).commit();
        ((MyApp) app).loadPreferences();
    }

    @After
    public void tearDown() {
        // A test that destroys the service itself sets this field back to null, so the service is
        // not destroyed twice.
        if (service != null) {
            service.destroy();
        }
        // The controller is static and would otherwise carry over into the next test.
        MyApp.monitorController = null;
        for (ActivityController<MainActivity> screen : screens) {
            // Each screen is taken back down through its life cycle in order: pause, stop,
            // destroy.
            screen.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible; new
        // controllers are appended, so the returned activity is always the newest one.
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        return screens.get(screens.size() - 1).get();
    }

    private Intent clickStart(MainActivity activity) {
        ((Button) activity.findViewById(R.id.btnStartStop)).performClick();
        // Click handlers may post work, and idling runs that work before the started activity is
        // read.
        ShadowLooper.idleMainLooper();
        // Reading the next started activity removes it from the shadow's queue, so later reads see
        // only what came after; the result is null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstRunCopiesDemoSoundsAndRunsWizardOnce() {
        // Clearing every preference makes this a first run again.
        prefs.edit().clear().commit();
        ((MyApp) app).loadPreferences();
        MainActivity activity = start();
        assertEquals(new File(MyApp.dataDir, "mumsvoice.wav").getPath(), prefs.getString("prefPathToMumsVoice", ""));
        // The copied demo file must be larger than the 44-byte WAV header alone.
        assertTrue(new File(MyApp.dataDir, "sweetdreams.wav").length() > 44);
        assertEquals(new File(MyApp.dataDir, "sweetdreams.wav").getPath(), prefs.getString("prefPathToSweetDreams", ""));
        assertFalse(prefs.getBoolean("prefIsFirstRunning", true));

        PhoneNumberWizardDialog wizard = (PhoneNumberWizardDialog) activity.getSupportFragmentManager().findFragmentByTag("wizard");
        // The provider is registered under the contacts authority before the contact pick, so the
        // URI returned below resolves to the number in Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        wizard.getDialog().findViewById(R.id.selectContact).performClick();
        // The contact-pick request is answered by hand with RESULT_OK and a URI in that authority;
        // pressing Next then stores the number and shows the finish step.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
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
        // Starting the screen and running its posted work changes the variant code from 126 to
        // 135, so the code must be read after idling.
        assertEquals(126, MyApp.getVariantCode());
        start();
        ShadowLooper.idleMainLooper();
        assertEquals(135, MyApp.getVariantCode());
    }

    @Test
    public void expiredTrialOffersFullVersionAndBlocksStart() throws Exception {
        // The variant is reset before the install time is changed and the screen is built, so the
        // check runs against the date set next.
        MyApp.resetVariant();
        // 91 days in milliseconds is 91 × 24 × 3600 × 1000 = 7,862,400,000, which is past the int
        // range; starting from the long 91L keeps the product correct.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 91L * 24 * 3600 * 1000;
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        // Calling the parent is switched off, so the phone checks play no part in blocking Start.
        prefs.edit().putBoolean("prefCallToParent", false).commit();
        ((MyApp) app).loadPreferences();
        MainActivity activity = start();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_trial_expired_text), shadowOf(offer).getMessage().toString());
        // The positive button opens the store page of the full package.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.eldalix.android.babymonitoralarm.full",
                shadowOf(app).getNextStartedActivity().getDataString());

        // With the trial expired, Start starts no service and the dialog stays showing.
        clickStart(activity);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void callChecksStopTheStartInOrder() {
        MainActivity activity = start();
        clickStart(activity);
        // The first check asks for the recording and storage permissions under request code 111.
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting 111 runs the checks again: no phone number opens its setting.
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the activity's result callback directly.
        activity.onRequestPermissionsResult(111, new String[] {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("editPhoneNumber", false));

        // With a phone number set, the next check asks for the call permission under request code
        // 333.
        MyApp.deviceSettings.setPhoneNumber("+420123456789");
        clickStart(activity);
        assertEquals(333, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(CALL_PHONE);
        clickStart(activity);
        // With the call permission granted but no activity handling ACTION_CALL for a tel URI,
        // Start shows badCallingIntent, whose positive button opens the alarm settings with
        // editCallingIntent set.
        DialogFragment bad = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("badCallingIntent");
        assertTrue(bad instanceof BadCallingIntentDialog);
        ((AlertDialog) bad.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(SubAlarmSettingsActivity.class.getName(), alarm.getComponent().getClassName());
        assertTrue(alarm.getBooleanExtra("editCallingIntent", false));

        // A fake dialer accepting ACTION_CALL with the tel scheme lets the calling check pass,
        // which brings the airplane-mode check into play.
        ComponentName dialer = new ComponentName(app.getPackageName(), "Dialer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, call);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, clickStart(activity).getAction());

        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
        // An absent SIM stops Start with a toast.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        clickStart(activity);
        assertEquals(app.getString(R.string.main_warning_no_sim), ShadowToast.getTextOfLatestToast());

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setNetworkOperatorName(""); // registered to no network
        clickStart(activity);
        assertEquals(app.getString(R.string.main_warning_no_network), ShadowToast.getTextOfLatestToast());
        // Start starts no service while any of these checks fails.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(tm).setNetworkOperatorName("Operator");
        clickStart(activity);
        // With every check passing, Start starts the service.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingFilesAndFeatureRightsBeforeStart() throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        // Settings only store the switches; Start reads what is stored at the moment it is pressed.
        prefs.edit().putBoolean("prefCallToParent", false).putBoolean("prefMumsVoice", true).commit();
        // Mum's voice switched on with no recording stored sends Start to SweetDreamsActivity with
        // the type mumsvoice.
        Intent voice = clickStart(activity);
        assertEquals(SweetDreamsActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals("mumsvoice", voice.getStringExtra("type"));

        // An empty file is enough to satisfy the mum's-voice check. Sweet dreams switched on
        // without a file then sends Start to the same screen with the type sweetdreams, still
        // without starting the service.
        File clip = new File(app.getFilesDir(), "clip.wav");
        assertTrue(clip.createNewFile());
        prefs.edit().putString("prefPathToMumsVoice", clip.getPath()).putBoolean("prefSweetDreams", true).commit();
        assertEquals("sweetdreams", clickStart(activity).getStringExtra("type"));
        assertNull(shadowOf(app).getNextStartedService());

        // With both files present, Start goes ahead: it stores the SMS, SMS-call and silent-ringer
        // options as off and starts the service with ACTION_FOREGROUND.
        prefs.edit().putString("prefPathToSweetDreams", clip.getPath()).putBoolean("prefSMSEnabled", true)
                .putBoolean("prefSMSCommandCall", true).putBoolean("prefAllowRingerSilent", true).commit();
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
        // The click only requests the service, so the test builds it from the recorded intent, and
        // creating it sets MyApp.monitorController.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BabyMonitorService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(BabyMonitorService.class, started).create();
        assertNotNull(MyApp.monitorController);
        // The label is read after advancing the main looper by 600 ms, so any work posted with a
        // delay up to that long has run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.main_btn_stop), button.getText().toString());

        button.performClick();
        // Stop asks for the service to be stopped. Destroying it by hand clears
        // MyApp.monitorController, and nulling the field keeps tearDown from destroying it again.
        assertEquals(BabyMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertNull(MyApp.monitorController);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(app.getString(R.string.main_btn_start), button.getText().toString());
    }

    @Test
    public void servedMessageOpensMessageActivity() throws Exception {
        MockWebServer server = new MockWebServer();
        // One header line and one message row; by the header's column order, the id is 7, the type
        // is text, the title is Hello and the content is Welcome, and these must come back as the
        // activity's extras.
        server.enqueue(new MockResponse().setBody("id,apiversion,random,minver,maxver,enabled,lang,message_type,"
                + "datefrom,dateto,title,content,availability\n7,1,0,0,0,1,,text,,,Hello,Welcome,\n"));
        server.start();
        try {
            // The static sheet URL is pointed at the local server before the screen is built, so
            // the screen's load fetches from it.
            MessageLoader.sheetUrl = server.url("/messages.csv").toString();
            start();
            Intent shown = null;
            // The fetch needs real time, so the loop polls up to 200 times at 50 ms each, about 10
            // seconds, running main-looper work and checking for a started activity on each pass.
            for (int i = 0; i < 200 && shown == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                shown = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(MessageActivity.class.getName(), shown.getComponent().getClassName());
            assertEquals("7", shown.getStringExtra("id"));
            assertEquals("text", shown.getStringExtra("messageType"));
            assertEquals("Hello", shown.getStringExtra("title"));
            assertEquals("Welcome", shown.getStringExtra("content"));
        } finally {
            // Shutting down in finally stops the server even when an assertion fails.
            server.shutdown();
        }
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        MainActivity activity = start();
        int[] items = {R.id.menu_settings, R.id.menu_sweet_dreams, R.id.menu_night_light, R.id.menu_children_mode};
        Class<?>[] screens = {SettingsActivity.class, SweetDreamsActivity.class, NightModeActivity.class, NightModeActivity.class};
        // The three arrays are read by the same index. -1 is also getIntExtra's default, so it
        // matches an intent with no mode extra, while night light and children mode open
        // NightModeActivity with modes 10 and 11.
        int[] modes = {-1, -1, 10, 11};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns true when the activity handled the item.
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(modes[i], opened.getIntExtra("mode", -1));
        }

        shadowOf(activity).clickMenuItem(R.id.menu_terms);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("terms") instanceof TermsDialog);

        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        // Rating records that the user was asked and opens the store page for this package.
        assertTrue(prefs.getBoolean("prefAskedForRating", false));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_help);
        ShadowLooper.idleMainLooper();
        // Help puts a WebViewFragment showing the bundled help page into logsContainer; opening
        // the asset throws, and so fails the test, if the page is not packaged.
        Fragment help = activity.getSupportFragmentManager().findFragmentById(R.id.logsContainer);
        assertTrue(help instanceof WebViewFragment);
        assertEquals("file:///android_asset/help/index.html", help.getArguments().getString("url"));
        activity.getAssets().open("help/index.html").close();
    }

    @Test
    public void logRowPlayButtonPlaysItsRecording() throws Exception {
        File wav = new File(app.getFilesDir(), "cry.wav");
        assertTrue(wav.createNewFile());
        // Registering a 1000 ms duration with no preparation delay makes ShadowMediaPlayer accept
        // the empty file as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MediaPlayer[] played = new MediaPlayer[1];
        // The create listener keeps the player that the row's button creates, since the test has
        // no other handle on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
        EventLog log = new EventLog(app);
        log.open();
        // The recording is logged before the screen is built, so the screen's log list has a row
        // with a play button.
        log.logRecording(1000, 5000, wav.getPath());
        log.close();

        MainActivity activity = start();
        View play = null;
        // The log rows appear only after loading, so the loop polls up to 200 times, each time
        // sleeping 20 ms of real time and advancing the looper 20 ms.
        for (int i = 0; i < 200 && play == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            play = activity.findViewById(R.id.btnPlay);
        }
        // The play button's tag holds the recording's path, and clicking it starts the captured
        // player.
        assertEquals(wav.getPath(), play.getTag());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(played[0]).getState());
    }
}
