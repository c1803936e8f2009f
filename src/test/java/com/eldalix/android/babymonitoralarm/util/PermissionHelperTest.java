/*
 * Each answer grants some permissions in Robolectric, requests a permission code with a callback
 * that logs "code granted" or "code denied", then feeds back an empty result. The outcome
 * therefore rests on what is actually granted, not on the result arrays. A denial shows an alert
 * dialog whose message names what is missing. Code 111 needs RECORD_AUDIO and 222 needs
 * READ_CONTACTS. For 444, the message narrows to receiving SMS once SEND_SMS is granted.
 */
package com.eldalix.android.babymonitoralarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission requests behind the start, settings and voice screens: which callback runs and
 * what a denial says.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /**
     * Callback calls in the order they happen. One list serves the whole test.
     */
    private final List<String> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void answer(int code, String... granted) {
        // Grants accumulate on the application and are never revoked here. By the last answer,
        // storage, SEND_SMS and contacts are all still granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        PermissionHelper.requestPermissions(activity, code, new PermissionHelper.PermissionCallback() {
            @Override public void onPermissionGranted() { calls.add(code + " granted"); }
            @Override public void onPermissionDenied() { calls.add(code + " denied"); }
        });
        // The permission and result arrays are empty on purpose, so the expected log shows that
        // the callback follows the granted state.
        PermissionHelper.onRequestPermissionsResult(code, new String[0], new int[0]);
    }

    private static String message() {
        // Reads whichever dialog was shown last, meaning the one the preceding denial opened.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void grantsCallBackAndDenialsNameWhatIsMissing() {
        // WRITE_EXTERNAL_STORAGE doesn't satisfy 111, which is still denied for the microphone.
        answer(111, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("Baby Monitor needs access to the microphone to hear your baby.", message());
        answer(444);
        assertEquals("Baby Monitor needs permission to send and receive SMS for remote control by SMS.", message());
        // With SEND_SMS granted, 444 is still denied, now only for receiving SMS.
        answer(444, Manifest.permission.SEND_SMS);
        assertEquals("Baby Monitor needs permission to receive SMS to get your remote commands.", message());
        answer(222);
        assertEquals("Baby Monitor needs access to your contacts to pick the parent's phone number.", message());
        // Contacts granted, so 222 calls back granted. No dialog is checked.
        answer(222, Manifest.permission.READ_CONTACTS);
        answer(111, Manifest.permission.RECORD_AUDIO);
        // A second answer to the same request calls nothing.
        PermissionHelper.onRequestPermissionsResult(111, new String[0], new int[0]);
        // The log has six entries, one per answer. The repeated 111 result added nothing, so the
        // callback runs once per request.
        assertEquals(List.of("111 denied", "444 denied", "444 denied", "222 denied", "222 granted", "111 granted"), calls);
        // 999 is a code the helper doesn't know, and it answers false.
        assertFalse(PermissionHelper.hasPermission(999, activity));
    }
}
