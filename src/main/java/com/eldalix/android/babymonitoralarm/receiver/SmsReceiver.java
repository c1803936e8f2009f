/*
 * Handles incoming SMS as remote commands for the monitor. onReceive drops the broadcast unless it
 * is SMS_RECEIVED and SMS control is enabled in MyApp. It then decodes each PDU and passes its
 * sender and body to processSmsCommand. That method only answers the number in MyApp.phoneNumber:
 * CALL acts on MyApp.monitorController, and STATE reports its state. The reply goes back by
 * SmsSender with a toast. A true result aborts the broadcast so other receivers never see the
 * command text.
 */
package com.eldalix.android.babymonitoralarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.eldalix.android.babymonitoralarm.MonitorController;
import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.util.SmsSender;
import com.eldalix.android.babymonitoralarm.util.TimeFormatter;

import java.util.Date;

public class SmsReceiver extends BroadcastReceiver {

    // returns true if the message was handled as a control command and should not reach other apps
    private boolean processSmsCommand(final Context context, final String phoneNumber, final String message) {

        // Starts true, so CALL and STATE replies consume the SMS; only the unknown-code branch
        // lowers it.
        boolean processed = true;
        String reply = "";

        final String destinationPhone = MyApp.phoneNumber;
        // Bodies of two characters or fewer are never commands, and without a usable configured
        // number nothing is handled; false leaves the SMS for other apps.
        if (message == null || message.length() <= 2 || destinationPhone == null || destinationPhone.length() <= 2 || phoneNumber == null) {
            return false;
        }

        // only messages from the configured parent's number are handled
        if (PhoneNumberUtils.compare(phoneNumber, destinationPhone)) {
            // Trimmed and compared ignoring case, so " call " counts as CALL.
            String code = message.trim();

            String currentDate = TimeFormatter.dateFormat.format(new Date());
            String currentTime = TimeFormatter.timeFormat.format(new Date());

            // A disabled command is not matched here; for example, with CALL disabled, the text
            // "CALL" falls through to the unknown-code branch.
            if (MyApp.smsCommandCall && code.equalsIgnoreCase("CALL")) {

                Log.i("SMSCommand", "CALL");

                if(MyApp.monitorController != null){
                    MyApp.monitorController.requestStop();
                    // CALL on a running controller sends no reply, but the SMS is still consumed.
                    return true;
                }else{
                    // With no controller the monitor is reported as off, and this SMS is consumed
                    // too.
                    reply = currentTime + " " + context.getString(R.string.sms_control_state_baby_monitor_is_off);
                }

            } else if (MyApp.smsCommandState && code.equalsIgnoreCase("STATE")) {

                Log.i("SMSCommand", "STATE");

                if(MyApp.monitorController != null){

                    String msgState;
                    String timeAgo;

                    int state = MyApp.monitorController.getState();

                    // recordStart serves as the time of the last noise; 0 means none yet, which
                    // picks the no-noise text instead of an elapsed duration.
                    long lastNoiseMillis = MyApp.monitorController.recordStart;
                    long diff = (System.currentTimeMillis() - lastNoiseMillis);

                    timeAgo = (lastNoiseMillis == 0 ? context.getString(R.string.sms_control_no_noise) : context.getString(R.string.sms_control_last_noise_before) + " " + MyApp.formatDuration(diff));

                    // the time since the last noise is only reported while sleeping or on noise
                    switch (state)  {
                        case MonitorController.STATE_LISTEN:
                            msgState = context.getString(R.string.sms_control_state_baby_is_sleeping);
                            break;
                        case MonitorController.STATE_SWEET_DREAMS:
                            msgState = context.getString(R.string.sms_control_state_playing_sweet_dreams);
                            timeAgo = "";
                            break;
                        case MonitorController.STATE_MUMS_VOICE:
                            msgState = context.getString(R.string.sms_control_state_playing_mums_voice);
                            timeAgo = "";
                            break;
                        case MonitorController.STATE_COOLDOWN:
                            msgState = context.getString(R.string.sms_control_state_calling_to_parent);
                            timeAgo = "";
                            break;
                        case MonitorController.STATE_SAVE:
                            msgState = context.getString(R.string.sms_control_state_baby_is_awake);
                            timeAgo = "";
                            break;
                        case MonitorController.STATE_WAITING:
                        case MonitorController.STATE_IDLE:
                        case MonitorController.STATE_RESET:
                            msgState = context.getString(R.string.sms_control_state_waiting_before_start_monitoring);
                            timeAgo = "";
                            break;
                        case MonitorController.STATE_RECORD:
                            msgState = context.getString(R.string.sms_control_state_noise_in_room);
                            break;
                        case MonitorController.STATE_STOPPED:
                            msgState = context.getString(R.string.sms_control_state_baby_monitor_is_off);
                            timeAgo = "";
                            break;
                        default:
                            msgState = null;
                            timeAgo = "";
                            break;
                    }

                    // Reply shape is "<short time> <state text> <time-ago>"; time-ago is only kept
                    // for STATE_LISTEN and STATE_RECORD.
                    reply = currentTime + " " + msgState + " " + timeAgo;

                }else{
                    reply = currentTime + " " + context.getString(R.string.sms_control_state_baby_monitor_is_off);
                }

            } else {
                Log.i("SMSCommand", "UNKNOWN");

                // With no controller, unknown text is left for other apps without a reply.
                if(MyApp.monitorController == null){
                    return false;
                }

                // Read once here, so the STOPPED test below uses this single snapshot.
                int state = MyApp.monitorController.getState();

                // The unknown-code reply is only sent for one word without spaces. The state must
                // not be STATE_STOPPED, which the STATE reply reports as off, and both the STATE
                // command and SMS must be enabled. Any other text, such as ordinary chat, passes on
                // silently.
                if(! code.contains(" ") && state != MonitorController.STATE_STOPPED &&  MyApp.smsCommandState && MyApp.smsEnabled){
                    // the reply is sent, but the SMS is still passed on to other apps
                    processed = false;
                    reply = context.getString(R.string.sms_control_unknown_code);
                }else{
                    // going to ignore this SMS, other application can process and maybe understand o_O
                    return false;
                }
            }

            // send reply SMS to parent
            SmsSender smsSender = new SmsSender(context.getApplicationContext());
            // The reply always goes to the configured number, which matched the sender above; no
            // callback is passed, so the send result is not reported.
            smsSender.sendSms(destinationPhone, reply, null);
            Toast.makeText(context, context.getString(R.string.sms_control_sms_sent_toast_message), Toast.LENGTH_LONG).show();

            // True for CALL and STATE replies, false after an unknown-code reply.
            return processed;
        }

        // Any other sender is ignored and the SMS passes on untouched.
        return false;
    }

    /**
     * Each early return leaves the broadcast alone, so other apps still get the SMS whenever
     * commands are off or the intent is not an SMS.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent == null){
            return;
        }

        String action = intent.getAction();
        if(action == null){
            return;
        }

        if (!action.equalsIgnoreCase(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            return;
        }

        if(! MyApp.smsEnabled){
            return;
        }

        // With both commands disabled no text can match, so decoding is skipped.
        if(! MyApp.smsCommandCall && ! MyApp.smsCommandState){
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            // "pdus" holds one raw byte array per message part; each part is handled as its own
            // message, not joined with the others.
            Object[] pdus = (Object[]) bundle.get("pdus");
            if(pdus == null || pdus.length == 0){
                return;
            }

            SmsMessage[] msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                if(msgs[i] == null){
                    continue;
                }

                String number = null;
                String message = null;

                // A part whose sender or body cannot be read is skipped; the remaining parts are
                // still processed.
                try{
                    number = msgs[i].getOriginatingAddress();
                    message = msgs[i].getMessageBody();
                }catch (Exception ignored){
                    continue;
                }

                boolean processed = processSmsCommand(context, number, message);
                // Delivery to later receivers of the ordered SMS broadcast stops as soon as any
                // part is consumed as a command.
                if(processed){
                    abortBroadcast();
                }
            }
        }
    }
}
