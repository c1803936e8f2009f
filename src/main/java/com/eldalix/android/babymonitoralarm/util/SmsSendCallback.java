/*
 * Told by SmsSender whether an outgoing text message was sent or failed.
 */
package com.eldalix.android.babymonitoralarm.util;

public interface SmsSendCallback {
    public void onSendSuccess();
    public void onSendFailure();
}
