package com.eldalix.android.babymonitoralarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.eldalix.android.babymonitoralarm.activity.MainActivity;
import com.eldalix.android.babymonitoralarm.db.EventLog;
import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.service.BabyMonitorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Monitoring as BabyMonitorService runs it, and the MonitorController rules it rests on. The app's
 * package is instrumented so that its System.currentTimeMillis reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.eldalix.android.babymonitoralarm")
public class MonitoringTest {
    static final String PARENT = "5551234";
    static volatile short level;
    static ServiceController<BabyMonitorService> service;

    /** Stores the preferences (key, value pairs), loads them as the app does and grants the device's part. */
    static MyApp prepare(Object... prefs) {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefPhoneNumber", PARENT).putString("prefTimeLeaveRoom", "0")
                .putBoolean("prefCallToParent", false);
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Boolean) e.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            else e.putString((String) prefs[i], (String) prefs[i + 1]);
        }
        e.commit();
        app.loadPreferences();
        level = 0;
        idle(60000); // the fake clock starts near 0; a device's clock is well past the 30 s after-call window
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                Arrays.fill(a, off, off + n, level);
                return n;
            }
        });
        return app;
    }

    /** Starts monitoring as MainActivity does: the FOREGROUND intent to BabyMonitorService. */
    static MonitorController start() {
        Intent i = new Intent(MainActivity.ACTION_FOREGROUND).setClass(RuntimeEnvironment.getApplication(),
                BabyMonitorService.class);
        service = Robolectric.buildService(BabyMonitorService.class, i).create().startCommand(0, 1);
        return MyApp.monitorController;
    }

    static void stop() {
        if (service != null) service.destroy();
        service = null;
    }

    /** n ticks of 200 ms, the microphone giving peak lvl before each, as the device notifies. */
    static void ticks(int n, int lvl) {
        for (int i = 0; i < n; i++) {
            level = (short) lvl;
            MyApp.monitorController.recorder.onPeriodicNotification(null);
            idle(200);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Listed event log rows, oldest first, each as its columns. */
    static List<String[]> rows(Context c) {
        EventLog log = new EventLog(c);
        log.open();
        List<String[]> out = new ArrayList<>();
        try (Cursor cur = log.queryLogs()) {
            while (cur.moveToNext()) {
                String[] row = new String[cur.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = cur.getString(i);
                out.add(0, row);
            }
        }
        log.close();
        return out;
    }

    static List<String> types(Context c) {
        List<String> out = new ArrayList<>();
        for (String[] row : rows(c)) out.add(row[4]);
        return out;
    }

    static void media(String path, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    static final int LOUD = 20000;
    static final String DREAMS = "/sdcard/sweetdreams.wav", VOICE = "/sdcard/mumsvoice.wav";

    @After
    public void tearDown() {
        stop();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void startWaitsThenListens() {
        MyApp app = prepare("prefTimeLeaveRoom", "2000");
        MonitorController m = start();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        ticks(2, 0);
        assertEquals(16, m.getState());
        assertEquals(app.getString(R.string.statusWaiting), m.statusText);
        assertEquals(1800, m.remaining);
        ticks(8, 0);
        assertEquals(16, m.getState());
        ticks(2, 0);
        assertEquals(1, m.getState());
        assertEquals(app.getString(R.string.statusSleeping), m.statusText);
    }

    @Test
    public void sweetDreamsPlayFirst() {
        MyApp app = prepare("prefSweetDreams", true, "prefPathToSweetDreams", DREAMS);
        media(DREAMS, 1000);
        MonitorController m = start();
        ticks(2, 0);
        assertEquals(17, m.getState());
        assertEquals(app.getString(R.string.statusFairyTailPlaying), m.statusText);
        assertEquals(Arrays.asList("sweatdreams"), types(app));
        ticks(6, 0);
        assertEquals(1, m.getState());
    }

    @Test
    public void cryingIsRecordedToWav() throws Exception {
        MyApp app = prepare();
        MonitorController m = start();
        ticks(5, 0);
        ticks(17, LOUD);
        ticks(18, 0);
        assertEquals(1, m.getState());
        stop();
        List<String[]> rows = rows(app);
        assertEquals(Arrays.asList("sleeeping", "wakeup", "sleeeping"), types(app));
        File wav = new File(rows.get(1)[5]);
        assertEquals(new File(MyApp.dataDir), wav.getParentFile());
        byte[] b = java.nio.file.Files.readAllBytes(wav.toPath());
        java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // 16 notifications while recording and 18 while saving, 1024 samples of 2 bytes each
        assertEquals(44 + 34 * 2048, b.length);
        assertEquals("RIFF", new String(b, 0, 4));
        assertEquals(b.length - 8, h.getInt(4));
        assertEquals("WAVEfmt ", new String(b, 8, 8));
        assertEquals(m.recorder.sampleRate, h.getInt(24));
        assertEquals(2 * m.recorder.sampleRate, h.getInt(28));
        assertEquals("data", new String(b, 36, 4));
        assertEquals(b.length - 44, h.getInt(40));
        assertEquals(LOUD, h.getShort(44));
    }

    @Test
    public void mumsVoiceAfterCrying() {
        MyApp app = prepare("prefMumsVoice", true, "prefTimeMumsVoice", "4000", "prefPathToMumsVoice", VOICE);
        media(VOICE, 1000);
        MonitorController m = start();
        ticks(5, 0);
        ticks(17, LOUD);
        ticks(4, LOUD);
        assertEquals(3, m.getState());
        assertEquals(app.getString(R.string.statusAwakeMumsVoice), m.statusText);
        ticks(2, LOUD);
        assertEquals(30, m.getState());
        assertEquals(Arrays.asList("sleeeping", "wakeup", "mumsvoice"), types(app));
        ticks(6, 0);
        assertEquals(1, m.getState());
    }

    /** Cries until the call threshold (5000 ms) passes, gives the phone service, ends the call; returns the call intent. */
    static Intent callParent(MyApp app, MonitorController m) {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        ServiceState ss = new ServiceState();
        ss.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(tm).setServiceState(ss);
        ticks(5, 0);
        ticks(17, LOUD);
        ticks(9, LOUD);
        assertEquals(3, m.getState());
        ticks(1, LOUD);
        assertEquals(4, m.getState());
        idle(200);
        assertEquals(app.getString(R.string.statusCallNoSignal), m.statusText);
        assertNull(shadowOf(app).getNextStartedActivity());
        ss = new ServiceState();
        ss.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(ss);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + PARENT, call.getDataString());
        AudioManager am = app.getSystemService(AudioManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(MyApp.loudspeakerDuringCall, am.isSpeakerphoneOn());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(am.isSpeakerphoneOn());
        idle(3000);
        return call;
    }

    @Test
    public void callToParentThenResume() {
        MyApp app = prepare("prefCallToParent", true, "prefTimeCallToParent", "5000", "prefLoudspeakerDuringCallOn", true);
        ComponentName dialer = new ComponentName("com.android.phone", "com.android.phone.Dialer");
        IntentFilter callFilter = new IntentFilter(Intent.ACTION_CALL);
        callFilter.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, callFilter);
        MonitorController m = start();
        assertEquals("com.android.phone", callParent(app, m).getPackage());
        assertEquals("calling", types(app).get(types(app).size() - 1));
        assertEquals(1, m.getState());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callThatCannotBePlacedResumesMonitoring() {
        MyApp app = prepare("prefCallToParent", true, "prefTimeCallToParent", "5000");
        shadowOf(app).checkActivities(true); // no dialer: the call intent finds no activity
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        MonitorController m = start();
        ticks(5, 0);
        ticks(27, LOUD);
        assertEquals(4, m.getState());
        idle(200);
        ServiceState ss = new ServiceState();
        ss.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(ss);
        idle(3000);
        assertEquals(1, m.getState());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lowBatterySmsOnceBelowTenPercentOffPower() {
        MyApp app = prepare("prefSMSEnabled", true, "prefSendSmsOnLowBaterry", true);
        start();
        org.robolectric.shadows.ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        battery(app, 20, 200, 0);
        battery(app, 5, 100, BatteryManager.BATTERY_PLUGGED_AC);
        assertNull(sms.getLastSentTextMessageParams());
        battery(app, 19, 200, 0);
        assertEquals(PARENT, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.sms_warning_low_battery_sms_text), sms.getLastSentTextMessageParams().getText());
        sms.clearLastSentTextMessageParams();
        battery(app, 4, 100, 0);
        assertNull(sms.getLastSentTextMessageParams());
    }

    static void battery(Context c, int level, int scale, int plugged) {
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle(0);
    }

    @Test
    public void stopLogsAndRestores() {
        MyApp app = prepare("prefAllowRingerSilent", true);
        AudioManager am = app.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        MonitorController m = start();
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        ticks(5, 0);
        idle(100);
        stop();
        assertNull(MyApp.monitorController);
        m.recorder.onPeriodicNotification(null); // one queued before the stop
        assertEquals(0, m.recorder.getRecordState()); // the microphone stays closed
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        long stopTime = PreferenceManager.getDefaultSharedPreferences(app).getLong("prefLastStopMonitoringTime", 0);
        assertEquals(m.lastTick + 100, stopTime);
        String[] last = rows(app).get(0);
        assertEquals("sleeeping", last[4]);
        assertEquals(m.lastTick, Long.parseLong(last[3]));
        assertEquals(stopTime, Long.parseLong(last[10]));
    }

    @Test
    public void trialVariantStopsAfterTwentyMinutes() {
        prepare();
        MyApp.resetVariant();
        start();
        idle(20 * 60 * 1000 - 200);
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertNull(shadowOf(app).getNextStoppedService());
        idle(200);
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(MainActivity.ACTION_FOREGROUND, stop.getAction());
        assertEquals(BabyMonitorService.class.getName(), stop.getComponent().getClassName());
        MyApp.smsCommandActive = false;
    }

    // Rules

    @Test
    public void recordWindowAndSaveEnd() {
        prepare();
        MonitorController m = start();
        ticks(5, 0);
        ticks(6, LOUD);
        ticks(10, 0);
        assertEquals(2, m.getState());
        ticks(1, 0); // 1000 loud, 2200 quiet: back to listening
        assertEquals(1, m.getState());
        ticks(7, LOUD);
        ticks(10, 0); // 1200 loud, 2000 quiet: saved
        assertEquals(3, m.getState());
        ticks(17, 0);
        ticks(1, LOUD);
        ticks(17, 0);
        assertEquals(3, m.getState());
        ticks(1, 0); // 3600 ms unbroken quiet ends it
        assertEquals(1, m.getState());
    }

    @Test
    public void loudnessLevels() {
        prepare("prefMicrophoneSensitivity", "50");
        MonitorController m = start();
        ticks(5, 0);
        int[][] cases = {{6146, 2, 1}, {6147, 3, 2}, {16383, 7, 2}, {16384, 8, 2}};
        for (int[] c : cases) {
            ticks(1, c[0]);
            assertEquals(c[1], m.loudnessLevel());
            assertEquals(c[2], m.getState());
        }
    }

    @Test
    public void callThresholdOffsetWithinThirtySecondsOfCall() {
        MyApp app = prepare("prefCallToParent", true, "prefTimeCallToParent", "5000");
        MonitorController m = start();
        callParent(app, m);
        ticks(18, LOUD);
        assertEquals(15000, m.remaining + m.accumulated);
        ticks(18, 0);
        ticks(100, 0);
        ticks(18, LOUD);
        assertEquals(5000, m.remaining + m.accumulated);
    }
}
