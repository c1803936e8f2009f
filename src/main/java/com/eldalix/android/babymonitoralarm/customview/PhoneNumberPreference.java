/*
 * Dialog preference that stores a phone number string. onCreateDialogView embeds an
 * EditPhoneNumber, and onBindDialogView loads the stored number into it. On OK, the entered value
 * passes through the change listener, is persisted and sent to MyApp.deviceSettings, and
 * notifyChanged refreshes the summary. The summary adds a contact name only when PermissionHelper
 * grants code 222 for the host. Otherwise it requests that permission once and refreshes when it
 * is granted. The host must call setHost before the summary is read, and must forward picker
 * results to onContactPicked.
 */
package com.eldalix.android.babymonitoralarm.customview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.util.ContactNames;
import com.eldalix.android.babymonitoralarm.util.PermissionHelper;

public class PhoneNumberPreference extends DialogPreference {
    EditPhoneNumber phoneNumberView;
    /**
     * Starts empty, so the summary takes the empty branch until a value is set or restored.
     */
    private String phoneNumber = "";
    AppCompatActivity host;
    /**
     * Stops getSummary, which the list may call many times, from starting a second permission
     * request. setHost clears it, so each new host gets one request.
     */
    private boolean contactLookupPending = false;

    public PhoneNumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneNumberPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPositiveButtonText(R.string.standard_button_ok);
        setNegativeButtonText(R.string.standard_button_cancel);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void onContactPicked(Activity activity, Intent data) {
        // phoneNumberView exists only after onCreateDialogView has run, so this must be called
        // while the dialog is built.
        phoneNumberView.onContactPicked(activity, data);
    }

    public void setHost(AppCompatActivity activity) {
        host = activity;
        contactLookupPending = false;
    }

    /**
     * getSummary is overridden to display the dynamically set value instead of the hard-coded value in
     * android:summary attribute
     */
    @Override
    public CharSequence getSummary() {
        final String phoneNumber = getPhoneNumber();
        // An empty number shows the empty-summary text and skips any lookup.
        if (phoneNumber.length() < 1)
            return getContext().getString(R.string.settings_general_alarm_phone_number_summary_empty);

        if (PermissionHelper.hasPermission(222, host)) {
            String contactName = ContactNames.lookupContactName(getContext(), phoneNumber);
            // Gives the number followed by the contact name in square brackets, or by the
            // unknown-contact text when the lookup returns null.
            String readableContactName = " [" +
                    (contactName == null
                            ? getContext().getString(R.string.preference_phone_number_unknown_contact)
                            : contactName) + "]";
            return phoneNumber + readableContactName;
        }

        if (!contactLookupPending) {
            PermissionHelper.requestPermissions(host, 222,
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            // Makes the list read the summary again; with the permission now held,
                            // it takes the lookup branch.
                            notifyChanged();
                        }

                        @Override
                        public void onPermissionDenied() {}
                    });
        }
        contactLookupPending = true;
        // While permission is missing, the summary shows the same text as for an empty number.
        return getContext().getString(R.string.settings_general_alarm_phone_number_summary_empty);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Reloads the stored number each time the dialog opens, so text left in a cancelled dialog
        // is dropped.
        phoneNumberView.setPhoneNumber(phoneNumber);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.preference_call_number_dialog, null);

        phoneNumberView = (EditPhoneNumber) v.findViewById(R.id.editPhoneNumber);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            phoneNumberView.setDarkSearchIcon();
        }
        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult)
            return;

        // A change listener can veto the value; then nothing is stored. Otherwise it is persisted,
        // passed to the device settings and the summary is refreshed.
        if (callChangeListener(phoneNumberView.getPhoneNumber())) {
            // The value is read again from the view after the listener has approved it.
            phoneNumber = phoneNumberView.getPhoneNumber();
            this.persistString(phoneNumber);
            MyApp.deviceSettings.setPhoneNumber(phoneNumber);
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the persisted string is used, falling back to the current field.
        // Otherwise the default from XML is used.
        phoneNumber = restore ? getPersistedString(phoneNumber) : (String) defaultValue;
    }
}
