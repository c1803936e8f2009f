/*
 * Serves a CSV message sheet from a mock HTTP server to the shared MessageLoader and checks which
 * row becomes the current message. Every row before the picked one breaks exactly one rule: an id
 * that doesn't parse as a number, enabled 0, another language, another availability, a minver
 * above 100, a maxver below 100, or an id dismissed beforehand. A final load against the stopped
 * server must report failure.
 */
package com.eldalix.android.babymonitoralarm.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.eldalix.android.babymonitoralarm.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The message sheet's rules (app version 100, language en, full Google Play variant). */
@RunWith(RobolectricTestRunner.class)
public class MessageLoaderTest {

    @Test
    public void firstEligibleRowBecomesTheMessage() throws Exception {
        // Zero in minver or maxver sets no limit, as rows 7 and 9 show. Row 8 has both limits
        // equal to 100 and still qualifies. Row 9 also qualifies but comes after it, so the first
        // eligible row wins.
        String sheet = "id,apiversion,random,minver,maxver,enabled,lang,message_type,datefrom,dateto,title,content,availability\n"
                + "x,1,0,0,0,1,,text,,,Unreadable id,a,\n"
                + "2,1,0,0,0,0,,text,,,Disabled,a,\n"
                + "3,1,0,0,0,1,de,text,,,Other language,a,\n"
                + "4,1,0,0,0,1,,text,,,Other store,a,01\n"
                + "5,1,0,101,0,1,,text,,,App too old,a,\n"
                + "6,1,0,0,99,1,,text,,,App too new,a,\n"
                + "7,1,0,0,0,1,,text,,,Dismissed,a,\n"
                + "8,1,0,100,100,1,en,link,,,Picked,http://localhost/8,1\n"
                + "9,1,0,0,0,1,,text,,,Next,a,\n";
        Context app = RuntimeEnvironment.getApplication();
        MessageLoader loader = MyApp.store;
        // Dismissing id 7 before the load is what keeps that otherwise eligible row from being
        // picked.
        loader.dismissMessage(app, "7");
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(sheet));
        // sheetUrl is static, so every later load in this test goes to the mock server.
        MessageLoader.sheetUrl = server.url("/messages.csv").toString();
        assertTrue(loader.loadMessages(app));
        // The message comes back as a Bundle. For a link row, the content value is the URL.
        Bundle message = loader.getCurrentMessage(app);
        assertEquals("8", message.getString("id"));
        assertEquals("link", message.getString("messageType"));
        assertEquals("Picked", message.getString("title"));
        assertEquals("http://localhost/8", message.getString("content"));

        server.shutdown();
        // With the server shut down the download fails, and loadMessages answers false rather than
        // throwing.
        assertFalse(loader.loadMessages(app));
    }
}
