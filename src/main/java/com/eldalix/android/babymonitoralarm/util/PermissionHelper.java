/*
 * Maps fixed request codes to sets of runtime permissions, requests them, and turns the outcome
 * into a granted or denied callback. requestPermissions stores the activity, code and callback in
 * static fields and clears the handled flag. onRequestPermissionsResult, which the activity must
 * forward its result to afterwards, reads those fields and rechecks the permissions actually held.
 * On denial it shows a dialog that can open the app's system settings page. hasPermission answers
 * the same grouping without requesting anything. Only one request can be pending, since a new
 * request replaces the stored activity and callback.
 */
package com.eldalix.android.babymonitoralarm.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.eldalix.android.babymonitoralarm.full.R;

public class PermissionHelper {

    /**
     * Set after the first result is processed, so a repeated delivery is ignored until
     * requestPermissions clears it again.
     */
    private static boolean handled = false;
    /**
     * Held from the request until the result, and read by the result handler and by the dialog's
     * buttons.
     */
    private static Activity activity;
    private static int requestCode;
    private static PermissionCallback callback;

    /**
     * Requests the permissions that belong to the given request code and keeps the callback,
     * which is called later from onRequestPermissionsResult.
     * @param activity - activity instance
     * @param requestCode - request code to identify requested permission
     * @param callback - callback to execute if request results in a granted permission or a denied one
     */
    public static void requestPermissions(Activity activity, int requestCode, PermissionCallback callback) {
        // A new request overwrites any pending request's activity, callback and code.
        PermissionHelper.activity = activity;
        PermissionHelper.callback = callback;
        PermissionHelper.requestCode = requestCode;
        handled = false;
        // An unknown request code leaves this empty, and the system is still asked with an empty
        // permission list.
        String[] toRequest = new String[0];
        switch (PermissionHelper.requestCode) {

            case 111:
                toRequest = new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            case 222:
                toRequest = new String[]{
                        Manifest.permission.READ_CONTACTS
                };

                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO);
                break;
            case 333:
                toRequest = new String[]{
                        Manifest.permission.CALL_PHONE
                };

                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE);
                break;
            case 444:
                toRequest = new String[]{
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS
                };

                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)) {
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECEIVE_SMS);
                }
                break;
            case 555:
                toRequest = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                };

                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
        }

        Log.i("MainActivity", "Requesting permission");
        // The request code is passed through so the matching result can be routed back to
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, toRequest, PermissionHelper.requestCode);
    }

    /**
     * The permissions and results arrays are not read. Each case rechecks current grants with
     * checkSelfPermission, so a permission granted earlier counts even if it is absent from this
     * result.
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        if (!handled) {
            switch (requestCode) {

                case 111:
                    // Both recording and external-storage writing are required; a partial grant
                    // still goes down the denied path.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {

                        // callback and activity are those stored by the latest requestPermissions,
                        // so this handler needs a request to have been made first.
                        callback.onPermissionGranted();

                    } else {
                        String message = activity.getString(R.string.dialog_permission_missing_write_storage_and_record);
                        // Message choice: with neither granted, the combined message stays. With
                        // only write storage granted the record message is used, and with only
                        // recording granted the write-storage message is used.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED
                                ||
                                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED) {

                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                message = activity.getString(R.string.dialog_permission_missing_record);
                            } else {
                                message = activity.getString(R.string.dialog_permission_missing_write_storage);
                            }
                        }

                        // On every denial the dialog is shown first, then onPermissionDenied is
                        // called.
                        showPermissionDialog(message);
                        callback.onPermissionDenied();
                    }
                    break;
                case 222:
                    // The single-permission cases 222, 333 and 555 each use one fixed denial
                    // message.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {

                        callback.onPermissionGranted();

                    } else {
                        String message = activity.getString(R.string.dialog_permission_missing_read_contacts);

                        showPermissionDialog(message);
                        callback.onPermissionDenied();
                    }
                    break;
                case 333:
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {

                        callback.onPermissionGranted();

                    } else {
                        String message = activity.getString(R.string.dialog_permission_missing_call_phone);

                        showPermissionDialog(message);
                        callback.onPermissionDenied();
                    }
                    break;
                case 444:
                    // Both sending and receiving SMS are required; a partial grant counts as
                    // denied.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS)
                            == PackageManager.PERMISSION_GRANTED
                            &&
                            ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_SMS)
                                    == PackageManager.PERMISSION_GRANTED) {

                        callback.onPermissionGranted();

                    } else {
                        String message = activity.getString(
                                R.string.dialog_permission_missing_send_and_receive_sms);
                        // Same pattern as case 111: with only SEND_SMS granted the receive message
                        // is chosen, and with only RECEIVE_SMS granted the send message.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS)
                                == PackageManager.PERMISSION_GRANTED
                                ||
                                ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_SMS)
                                        == PackageManager.PERMISSION_GRANTED) {

                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS)
                                    == PackageManager.PERMISSION_GRANTED) {
                                message = activity.getString(R.string.dialog_permission_missing_receive);
                            } else {
                                message = activity.getString(R.string.dialog_permission_missing_send);
                            }
                        }

                        showPermissionDialog(message);
                        callback.onPermissionDenied();
                    }
                    break;
                case 555:
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {

                        callback.onPermissionGranted();

                    } else {
                        String message = activity.getString(R.string.dialog_permission_missing_read_storage);

                        showPermissionDialog(message);
                        callback.onPermissionDenied();
                    }
                    break;
            }
        }
        // Set even for an unrecognised code, so no later result is processed until the next
        // requestPermissions call.
        handled = true;
    }

    /**
     * Built on the stored activity. The negative button opens the app-details settings screen for
     * this package through a package: URI, and the positive button only closes the dialog.
     */
    private static void showPermissionDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_permission_missing_title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.tab_setup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                })
                .setPositiveButton(R.string.standard_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Determines whether the permission for a specific request has been granted.
     * @param requestCode - specific request code to identify particular request
     * @param activity - activity instance
     * @return a boolean if the permission for the request has been granted
     */
    public static boolean hasPermission(int requestCode, Activity activity) {
        // Every branch of the switch reassigns this, so the initial value never reaches the
        // return.
        boolean permitted = true;
        switch (requestCode) {

            case 111:
                // ContextCompat.checkSelfPermission is the same static method that ActivityCompat
                // inherits; code 111 needs both permissions granted.
                permitted = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                break;
            case 222:
                permitted = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED;
                break;
            case 333:
                permitted = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED;
                break;
            case 444:
                // Code 444 likewise needs both SMS permissions granted.
                permitted = ActivityCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_SMS)
                        == PackageManager.PERMISSION_GRANTED;
                break;
            case 555:
                permitted = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                break;
            default:
                // Any code outside the five known ones reports false.
                permitted = false;
                break;
        }
        return permitted;
    }

    /**
     * Implemented by callers of requestPermissions. For each processed result of a known code,
     * exactly one of these two methods is called.
     */
    public interface PermissionCallback {
        void onPermissionGranted();
        void onPermissionDenied();
    }
}
