/*
 * Sends one text SMS through the default SmsManager after stripping accents. When a callback is
 * given, a broadcast receiver is registered for an action unique to this send. That receiver turns
 * the system's sent result into onSendSuccess or onSendFailure and then unregisters itself.
 * Without a callback no receiver exists, and the result is dropped.
 */
package com.eldalix.android.babymonitoralarm.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

public class SmsSender {

    Context context;

    // Numbers each send's action, so a sent result reaches only the receiver of its own send.
    private static int sendCount;

    public SmsSender(Context context){
        this.context = context;
    }

    public void sendSms(final String receiver, String text, final SmsSendCallback callback) {

        PendingIntent sentPI;

        // For example, the third send in the process uses the action "SMS_SENT3".
        final String action = "SMS_SENT" + (++sendCount);
        sentPI = PendingIntent.getBroadcast(context, 0, new Intent(action), 0);

        BroadcastReceiver br = null;
        if (callback != null) {
            br = new BroadcastReceiver(){
                @Override
                public void onReceive(Context receivedContext, Intent resultIntent) {
                    // Result codes not listed here call neither callback method, but the receiver
                    // still unregisters itself below.
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            callback.onSendSuccess();
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            callback.onSendFailure();
                            break;
                    }
                    // Unregisters from the constructor's Context, the one it was registered on,
                    // rather than the Context passed to onReceive.
                    context.unregisterReceiver(this);
                }
            };
            try {
                // If registration fails, the exception is swallowed and the send still goes ahead.
                context.registerReceiver(br, new IntentFilter(action));
            } catch (Exception e) { }

        }
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // No delivery intent is given, so only the sent status is reported, not delivery to
            // the handset.
            smsManager.sendTextMessage(receiver, null, AccentRemover.removeAccents(text), sentPI, null);
        } catch (Exception e) {
            // Nothing was sent, so no result will come: report the failure here.
            if (br != null) {
                context.unregisterReceiver(br);
                callback.onSendFailure();
            }
        }

    }

}
