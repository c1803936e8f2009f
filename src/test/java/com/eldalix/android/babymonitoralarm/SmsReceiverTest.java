/*
 * Robolectric tests that feed SMS commands to the app as ordered SMS_RECEIVED broadcasts built
 * from hand-made PDUs. They check the SMS reply, whether the broadcast reached a low-priority
 * counting receiver, the monitor's state and any call that was started. Each test calls setUp with
 * the preferences it needs and starts monitoring through MonitoringTest's static helpers. It
 * drives the audio with ticks and sends messages through sms, which delivers the broadcast and
 * also consumes the last reply, so each call sees only its own. tearDown resets the monitoring and
 * the shadow audio source, which are shared across tests.
 */
package com.eldalix.android.babymonitoralarm;

import static com.eldalix.android.babymonitoralarm.MonitoringTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.util.SmsSendCallback;
import com.eldalix.android.babymonitoralarm.util.SmsSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** SMS commands through the manifest's receiver.SmsReceiver, delivered as the ordered SMS_RECEIVED broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.eldalix.android.babymonitoralarm")
public class SmsReceiverTest {
    private MyApp app;
    /**
     * Counts the SMS_RECEIVED broadcasts that reached the priority-0 receiver; a message that no
     * receiver passes on leaves it unchanged.
     */
    private int passedOn;
    /**
     * Shadow of the default SmsManager, from which the app's replies are read and then cleared.
     */
    private ShadowSmsManager sent;

    @After
    public void tearDown() {
        // Monitoring and the fake microphone input are static, so both are reset after every test
        // to keep the tests independent.
        MonitoringTest.stop();
        ShadowAudioRecord.clearSource();
    }

    /** A GSM SMS-DELIVER PDU: national number, 7-bit text. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(0x04);
        // The length written is the number of digits, not the number of bytes.
        o.write(from.length());
        o.write(0x81);
        // Digits are packed two per byte, low nibble first, and an odd count ends with 0xF in the
        // high nibble: "5559999" gives 0x55, 0x95, 0x99, 0xF9.
        for (int i = 0; i < from.length(); i += 2) {
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            o.write(hi << 4 | (from.charAt(i) - '0'));
        }
        o.write(0);
        o.write(0);
        o.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The user-data length counts characters, not bytes.
        o.write(text.length());
        // Seven bits per character are rounded up to whole bytes: "STATE" needs 35 bits, so (35 +
        // 7) / 8 = 5 bytes.
        byte[] ud = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7, c = text.charAt(i);
            // Each character's code is used as its 7-bit value, which matches the GSM default
            // alphabet for the letters, digits and spaces sent here. The compound assignment
            // narrows the result to a byte, so any bits shifted past bit 7 are dropped here and
            // written by the next line.
            ud[bit / 8] |= c << (bit % 8);
            // A character that starts past bit 1 of a byte spills into the next byte. The second
            // character starts at bit 7, so one bit lands in byte 0 and the other six (c >> 1)
            // land in byte 1; at offsets 0 and 1 all seven bits fit.
            if (bit % 8 > 1) ud[bit / 8 + 1] |= c >> (8 - bit % 8);
        }
        o.write(ud, 0, ud.length);
        return o.toByteArray();
    }

    private void setUp(Object... prefs) {
        app = prepare(prefs);
        sent = shadowOf(SmsManager.getDefault());
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // In an ordered broadcast this receiver runs after any receiver with a higher priority, so
        // it counts only the messages that no earlier receiver aborted.
        filter.setPriority(0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn++;
            }
        }, filter);
    }

    /** Delivers an SMS; returns the reply sent (or null) and clears it. */
    private String sms(String from, String text, boolean expectPassedOn) {
        int before = passedOn;
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(from, text)}).putExtra("format", "3gpp"), null);
        // Runs the receiver's queued work before anything is checked.
        idle(0);
        // The SMS text serves as the assertion message, so a failure names the message that caused
        // it.
        assertEquals(text, expectPassedOn ? before + 1 : before, passedOn);
        ShadowSmsManager.TextSmsParams p = sent.getLastSentTextMessageParams();
        // Clearing the reply keeps the next call from reading it again.
        sent.clearLastSentTextMessageParams();
        if (p == null) return null;
        // Every reply must go back to the parent's number, whoever sent the message.
        assertEquals(PARENT, p.getDestinationAddress());
        return p.getText();
    }

    @Test
    public void commandsWhileMonitoring() {
        setUp("prefSMSEnabled", true, "prefSMSCommandCall", true, "prefSMSCommandState", true);
        MonitorController m = start();
        // Five quiet ticks leave the baby asleep with no noise, and the STATE reply ends with both
        // facts.
        ticks(5, 0);
        assertTrue(sms(PARENT, "STATE", false).endsWith(" " + app.getString(R.string.sms_control_state_baby_is_sleeping)
                + " " + app.getString(R.string.sms_control_no_noise)));
        ticks(1, LOUD);
        // Commands match regardless of case; one loud tick switches the report to noise in the
        // room, followed by the time since the last noise.
        assertTrue(sms(PARENT, "state", false).contains(app.getString(R.string.sms_control_state_noise_in_room) + " "
                + app.getString(R.string.sms_control_last_noise_before)));
        // An unknown word from the parent is answered with the unknown-code text but is still
        // passed on.
        assertEquals(app.getString(R.string.sms_control_unknown_code), sms(PARENT, "hello", true));
        // A message from another sender gets no reply and is passed on.
        assertNull(sms("5559999", "STATE", true));
        assertNull(sms(PARENT, "see you soon", true));

        // The call command is tested with the telephony shadow reporting in service. " call " is
        // accepted despite the surrounding spaces and is consumed without a reply; after 400 ms
        // the monitor is in state 4 and a call to the parent has been started.
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(inService);
        assertNull(sms(PARENT, " call ", false));
        idle(400);
        assertEquals(4, m.getState());
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + PARENT, call.getDataString());
    }

    @Test
    public void callWhileCryingKeepsTheRecording() throws Exception {
        setUp("prefSMSEnabled", true, "prefSMSCommandCall", true);
        MonitorController m = start();
        ticks(5, 0);
        // Seventeen loud ticks after five quiet ones bring the monitor to state 3, during which a
        // recording is written.
        ticks(17, LOUD);
        assertEquals(3, m.getState());
        assertNull(sms(PARENT, "CALL", false));
        idle(400);
        assertEquals(4, m.getState());
        // Row 1 of the log is the wakeup entry, and its sixth column holds the recording's path.
        List<String[]> rows = rows(app);
        assertEquals(Arrays.asList("sleeeping", "wakeup"), types(app));
        byte[] b = Files.readAllBytes(new File(rows.get(1)[5]).toPath());
        // WAV header fields are little-endian. The size at offset 4 excludes the first 8 bytes and
        // the size at offset 40 excludes the 44-byte header, so both matching the file length
        // shows the header was completed when the call cut the recording short.
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(b.length - 8, h.getInt(4));
        assertEquals(b.length - 44, h.getInt(40));
    }

    @Test
    public void commandBranches() {
        setUp("prefSMSEnabled", true, "prefSMSCommandCall", true);
        // not monitoring
        assertTrue(sms(PARENT, "CALL", false).endsWith(" " + app.getString(R.string.sms_control_state_baby_monitor_is_off)));
        assertNull(sms(PARENT, "STATE", true)); // STATE off: an unknown code, and no controller to answer for
        assertNull(sms(PARENT, "ok", true));
        // From here on the same commands are sent while monitoring is running.
        MonitorController m = start();
        ticks(5, 0);
        assertNull(sms(PARENT, "hello", true)); // the unknown-code reply needs the STATE command on
        // Clearing the static switch disables SMS handling: CALL is passed on, and 400 ms later
        // the monitor is still in state 1.
        MyApp.smsEnabled = false;
        assertNull(sms(PARENT, "CALL", true));
        idle(400);
        assertEquals(1, m.getState());
    }

    @Test
    public void sendThatThrowsReportsFailureAndUnregisters() {
        Context c = RuntimeEnvironment.getApplication();
        int[] results = new int[2];
        new SmsSender(c).sendSms("", "text", new SmsSendCallback() { // no destination: SmsManager throws
            @Override public void onSendSuccess() { results[0]++; }
            @Override public void onSendFailure() { results[1]++; }
        });
        // Exactly one failure callback and no success callback.
        assertArrayEquals(new int[] {0, 1}, results);
        // The failed send must leave no receiver registered for an action starting with SMS_SENT.
        for (ShadowApplication.Wrapper w : shadowOf((Application) c).getRegisteredReceivers()) {
            assertFalse(w.getIntentFilter().getAction(0).startsWith("SMS_SENT"));
        }
    }
}
