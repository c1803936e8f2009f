package com.eldalix.android.babymonitoralarm.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import com.csvreader.CsvReader;
import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.util.AppVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Picks at most one message per load from a remote CSV sheet and keeps it, along with per-id
 * progress, in the MessageSystem preferences.
 */
public class MessageLoader {

    /**
     * Address of the published message sheet (CSV); a setting, so a run can point it elsewhere.
     */
    public static String sheetUrl = "https://docs.google.com/spreadsheet/pub?hl=cs" +
                                                            "&hl=cs" +
                                                            "&key=YOUR_SPREADSHEET_KEY" +
                                                            "&single=true" +
                                                            "&gid=0" +
                                                            "&output=csv";

    /**
     * Stores the message as the one to read when it passes all checks.
     * Returns true when the message was skipped and the next one should be checked.
     */
    private static boolean isMessageSkipped(final Context context, final SharedPreferences sp, Editor ed, int id, String lang,
                                                final boolean enabled, final String messageType, int apiversion,
                                                final int minver, final int maxver, final String datefrom, final String dateto,
                                                final int random, final String title, final String content, final String availability) {


        if (!enabled) {
            // message is not enabled
            return true;
        }

        if (id == 0) {
            // message id is not set
            return true;
        }

        // An empty lang matches every language. Otherwise lang only has to occur somewhere inside
        // MyApp.languageCode, so the match is by substring.
        if (!lang.equals("") && !MyApp.languageCode.contains(lang)) {
            // set lang, but not equal to current language of the app
            return true;
        }

        // Empty availability means every variant. Otherwise each pair of variant code and
        // threshold reads its own character position, and only a '1' there lets the message
        // through. A string too short to reach that position excludes the message.
        if (availability.length() > 0) {
            final int code = MyApp.getVariantCode();
            final int threshold = MyApp.getVariantThreshold();
            if (!(   (code == 126 && threshold == 543 && availability.length() > 0 && availability.charAt(0) == '1')
                  || (code == 135 && threshold == 543 && availability.length() > 1 && availability.charAt(1) == '1')
                  || (code == 126 && threshold == 542 && availability.length() > 2 && availability.charAt(2) == '1')
                  || (code == 135 && threshold == 542 && availability.length() > 3 && availability.charAt(3) == '1')
                  || (code == 126 && threshold == 544 && availability.length() > 4 && availability.charAt(4) == '1')
                  || (code == 135 && threshold == 544 && availability.length() > 5 && availability.charAt(5) == '1')
                  || (code == 126 && threshold == 547 && availability.length() > 7 && availability.charAt(7) == '1')
                  || (code == 137 && threshold == 547 && availability.length() > 8 && availability.charAt(8) == '1')
            )) {
                // this message is not eligible for current variant code.
                return true;
            }
        }

        final int currentVersionCode = AppVersion.getVersionCode(context);

        // Both bounds are inclusive, and 0 (also the value of an unparsable cell) means no bound.
        // For example, minver 40 with maxver 45 accepts versions 40 to 45.
        if (minver > 0) {
            // if not set, it is not required
            if (currentVersionCode < minver) {
                // app is older than needed
                return true;
            }
        }

        if (maxver > 0) {
            // if not set, it is not required
            if (currentVersionCode > maxver) {
                // app is newer than needed
                return true;
            }
        }

        // Progress 10 is written by dismissMessage. A message that was only picked before
        // (progress 1) can be picked again.
        if (sp.contains(String.valueOf(id))) {
            int messageProgress = sp.getInt(String.valueOf(id), 0);

            if (messageProgress == 10) {
                // message is dismissed
                return true;
            }

        }

        // The message is shown with probability 1/random. With random 4 it passes only when
        // nextInt gives 0, about one load in four. Values 0 and 1 never skip.
        if (random > 1) {
            // do not show this message always
            Random generator = new Random();
            if (generator.nextInt(random) != 0) {
                return true;
            }
        }

        // here we have message which is not shown yet.

        ed.putInt(String.valueOf(id), 1);



        // The four fields are joined with '~' and getCurrentMessage splits them back, so a '~'
        // inside title or content makes the stored record unreadable.
        String message = id + "~" +
                            messageType + "~" +
                            title + "~" +
                            content;

        ed.putString("messageToRead", message);
        // commit writes synchronously, so the message is stored before loadMessages stops its
        // loop.
        ed.commit();

        return false;

    }

    /**
     * id must be the id as text, for example "12", because that is the key isMessageSkipped uses.
     * The current message is dropped even if it belongs to another id.
     */
    public void dismissMessage(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences("MessageSystem", Context.MODE_PRIVATE);
        Editor ed = sp.edit();
        ed.putInt(id, 10);
        ed.remove("messageToRead");
        ed.commit();
    }

    /**
     * Returns false when the sheet cannot be fetched or read. Returns true once the rows were
     * processed, whether or not a message was chosen.
     */
    public boolean loadMessages(Context context) {

        BufferedReader lineStream;

        OkHttpClient client = new OkHttpClient();

        Request request;
        Response response;

        try {
            request = new Request.Builder()
                    .url(sheetUrl)
                    .build();

            Call call = client.newCall(request);

            response = call.execute();

            lineStream = new BufferedReader(new InputStreamReader(response.body().byteStream()));

        }
        catch (IllegalStateException e) {
            return false;
        }
        catch (IOException e) {
            return false;
        }

        CsvReader reader = new CsvReader(lineStream);

        try {

            SharedPreferences sp = context.getSharedPreferences("MessageSystem", Context.MODE_PRIVATE);
            Editor ed = sp.edit();

            // Holds the last result of isMessageSkipped. The loop keeps going while rows are
            // skipped and stops at the first row that was stored.
            boolean messageSkipped = true;

            // read the header row
            if (reader.readHeaders()) {

                // read next row will scroll set next row
                while (reader.readRecord() && messageSkipped) {

                    // in the column enabled can only be 0 or 1


                    // default value
                    int apiversion = 0, minver = 0, maxver = 0, random = 0, id = 0;

                    // Only the id has to parse. The other numeric columns fall back to 0 when
                    // empty or not a number.
                    try {
                        id = Integer.parseInt(reader.get("id"));
                    } catch (NumberFormatException  e) {
                        // rows without a valid id are skipped
                        continue;
                    }

                    try {
                        apiversion = Integer.parseInt(reader.get("apiversion"));
                    } catch (NumberFormatException  e) {

                    }


                    try {
                        random = Integer.parseInt(reader.get("random"));
                    } catch (NumberFormatException  e) {

                    }

                    try {
                        minver = Integer.parseInt(reader.get("minver"));
                    } catch (NumberFormatException  e) {

                    }

                    try {
                        maxver = Integer.parseInt(reader.get("maxver"));
                    } catch (NumberFormatException  e) {

                    }


                    // Any value other than exactly "1", including an empty cell, disables the row.
                    boolean enabled = reader.get("enabled").equals("1");
                    // returns true when the row was skipped

                    messageSkipped = isMessageSkipped(context, sp, ed, id,
                            reader.get("lang"),
                            enabled,
                            reader.get("message_type"),
                            apiversion,
                            minver,
                            maxver,
                            reader.get("datefrom"),
                            reader.get("dateto"),
                            random,
                            reader.get("title"),
                            reader.get("content"),
                            reader.get("availability"));

                }

                // No row qualified, so a message kept from an earlier load is removed.
                if (messageSkipped) {
                    ed.remove("messageToRead");
                    ed.commit();
                }

                return true;

            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Closing the reader closes the response body, which frees the connection.
            reader.close();
        }

        return false;
    }

    public Bundle getCurrentMessage(Context context) {
        SharedPreferences sp = context.getSharedPreferences("MessageSystem", Context.MODE_PRIVATE);
        String message = sp.getString("messageToRead", "");

        // An empty string means nothing is stored, and null is returned.
        if (!message.equals("")) {
            String[] parts = message.split("~");

            // split drops trailing empty strings, so an empty content gives three parts and is
            // rejected, just like extra '~' characters.
            if (parts.length == 4) {
                // id, messageType, title, content

                Bundle b = new Bundle();
                b.putString("id", parts[0]);
                b.putString("messageType", parts[1]);
                b.putString("title", parts[2]);
                b.putString("content", parts[3]);

                return b;
            }
            else {
                Log.e("Message System", "Bad length of current message data.");
            }
        }

        return null;
    }
}
