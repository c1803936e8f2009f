/*
 * Looks up the display name of the contact whose phone number matches the given number. It returns
 * null when nothing matches or the query gives no cursor.
 */
package com.eldalix.android.babymonitoralarm.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactNames {



    public static String lookupContactName(Context context, String number) {
        String result = null;
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        ContentResolver contentResolver = context.getContentResolver();
        Cursor contactLookup = contentResolver.query(lookupUri, new String[]{ContactsContract.Data._ID,
                        ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null);
        try {
            // Only the first matching row is read, and the finally block closes the cursor even if
            // reading throws.
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                result = contactLookup.getString(contactLookup
                        .getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return result;
    }

}
