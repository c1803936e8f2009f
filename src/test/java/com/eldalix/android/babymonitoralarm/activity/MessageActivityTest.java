/*
 * Drives a two-row message sheet from a local web server through loading, showing in
 * MessageActivity and loading again, checking that each message is shown once and then no longer
 * offered. The first row is a text message and the second a link. Each loadMessages call fetches
 * the sheet again, and the Bundle from getCurrentMessage becomes MessageActivity's extras.
 */
package com.eldalix.android.babymonitoralarm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.message.MessageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** A loaded message shown as MainActivity shows it, then marked read. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    @Test
    public void textAndLinkMessagesShowAndAreNotPickedAgain() throws Exception {
        String sheet = "id,apiversion,random,minver,maxver,enabled,lang,message_type,datefrom,dateto,title,content,availability\n"
                + "1,1,0,0,0,1,en,text,,,Hello,<p>Sleep well: 100% #1</p>,\n"
                + "2,1,0,0,0,1,,link,,,News,http://localhost/news.html,\n";
        Context app = RuntimeEnvironment.getApplication();
        try (MockWebServer server = new MockWebServer()) {
            // One queued copy of the sheet per loadMessages call below; the server hands them out
            // in order.
            for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody(sheet));
            MessageLoader.sheetUrl = server.url("/messages.csv").toString();

            assertTrue(MyApp.store.loadMessages(app));
            WebView page = show(MyApp.store.getCurrentMessage(app));
            // A text message is shown as HTML data: its title in an h1 ahead of its content, with
            // the % and # passed through unchanged.
            assertEquals("<h1>Hello</h1><p>Sleep well: 100% #1</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);

            assertTrue(MyApp.store.loadMessages(app));
            page = show(MyApp.store.getCurrentMessage(app));
            // The link row, with an empty lang column, is offered once the text row is read, and
            // it is shown by loading its URL rather than HTML data.
            assertEquals("http://localhost/news.html", shadowOf(page).getLastLoadedUrl());

            assertTrue(MyApp.store.loadMessages(app));
            // With both rows read, the same sheet still loads but yields no current message.
            assertNull(MyApp.store.getCurrentMessage(app));
        }
    }

    /**
     * Starts MessageActivity with the message Bundle as its extras, runs it through create, start
     * and resume, and returns its WebView for the shadow checks.
     */
    private static WebView show(Bundle message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtras(message);
        return (WebView) Robolectric.buildActivity(MessageActivity.class, intent).setup().get().findViewById(R.id.webview);
    }
}
