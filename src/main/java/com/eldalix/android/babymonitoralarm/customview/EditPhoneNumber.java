/*
 * Compound widget holding an EditText for a phone number and a button that opens the system
 * contact picker. The button starts the picker with startActivityForResult and request code 50 on
 * an activity. That activity is taken from the button's context when it is an Activity, otherwise
 * from setActivity. The activity must pass the result back to onContactPicked. onContactPicked
 * reads every number for the picked URI and either fills the field directly or asks the user to
 * choose one.
 */
package com.eldalix.android.babymonitoralarm.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.eldalix.android.babymonitoralarm.full.R;

import java.util.ArrayList;

public class EditPhoneNumber extends LinearLayout {
    EditText phoneNumberField;

    ImageButton selectContactButton;

    private Activity activity;

    public EditPhoneNumber(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.custom_edit_text_for_phone, this, true);

        selectContactButton = (ImageButton) findViewById(R.id.selectContact);
        selectContactButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Asks for phone-number rows only, so the returned URI points to phone data.
                Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                if (view.getContext() instanceof Activity) {
                    activity = (Activity) view.getContext();
                }
                activity.startActivityForResult(intent, 50);
            }
        });

        phoneNumberField = (EditText) findViewById(R.id.phoneNumber);
    }

    /**
     * Returns an empty list when the intent has no data URI or the query finds no rows. One row is
     * read at the position reached by moveToFirst; more rows are walked from first to last. The
     * cursor is closed on both paths that reach the query.
     */
    public static ArrayList<String> getPhoneNumbersFromIntent(Context context, Intent intent) {
        ArrayList<String> numbers = new ArrayList<String>();

        Uri result = intent.getData();
        if (result == null)
            return numbers;

        String[] projection = {
            ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        Cursor phoneCursor = context.getContentResolver().query(result, projection, null, null, null);
        // Moves to the first row, which the single-row read below relies on.
        phoneCursor.moveToFirst();

        int dataIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        if (phoneCursor.getCount() == 0) {
            phoneCursor.close();
            return numbers;
        }

        // A result with three rows, for example, takes the loop and yields three numbers in cursor
        // order.
        if (phoneCursor.getCount() == 1)
            numbers.add(phoneCursor.getString(dataIndex));
        else if (phoneCursor.moveToFirst())
            do {
                numbers.add(phoneCursor.getString(dataIndex));
            }
            while (phoneCursor.moveToNext());

        phoneCursor.close();
        return numbers;
    }

    public void setDarkSearchIcon() {
        // Used by PhoneNumberPreference on platforms older than Honeycomb.
        selectContactButton.setImageResource(R.drawable.ic_action_search_dark);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void onContactPicked(Activity hostActivity, Intent data) {
        final ArrayList<String> numbers = getPhoneNumbersFromIntent(hostActivity, data);

        // No numbers leaves the field's current text unchanged.
        if (numbers.size() == 0)
            return;

        if (numbers.size() == 1) {
            phoneNumberField.setText(numbers.get(0));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setTitle(R.string.preference_phone_number_dialog_select_phone_number);
        // The dialog items come from the same list that `which` indexes, so the chosen row maps
        // straight back to its number.
        builder.setItems(numbers.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@SuppressWarnings("UnusedParameters") DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                String number = numbers.get(which);
                phoneNumberField.setText(number);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(hostActivity);
        dialog.show();
    }

    public String getPhoneNumber() {
        return phoneNumberField.getText().toString();
    }

    public void setPhoneNumber(String phoneNumber) {
        phoneNumberField.setText(phoneNumber);
    }
}
