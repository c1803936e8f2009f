/*
 * Runs TrialManager.checkTrialStatus against a mock run-info server and turns its asynchronous
 * callbacks into strings through a one-slot queue. The first check gets an install date 80 days
 * before the package's own and answers "status true". The second gets 100 days and answers
 * "expired", storing a flag. With the server down, the third answers "status false". Each check
 * first clears the "trial" preferences, so nothing stored by one check reaches the next.
 */
package com.eldalix.android.babymonitoralarm.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The trial check when the install date is the package's own (now) and none is stored yet:
 * the trial server's date decides.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialManagerTest {

    /**
     * One day in milliseconds: 24 × 3,600 × 1,000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    private static String check(Activity a) throws Exception {
        // Clearing gives the state the class comment assumes, with no stored install date and no
        // expired flag. commit writes synchronously before the check starts.
        a.getSharedPreferences("trial", 0).edit().clear().commit();
        // Capacity one holds the first callback's answer. A second add to a full
        // ArrayBlockingQueue throws IllegalStateException.
        final BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        new TrialManager(a).checkTrialStatus(new TrialManager.TrialListener() {
            @Override public void onTrialStatus(boolean expired) { answer.add("status " + expired); }
            @Override public void onTrialExpired() { answer.add("expired"); }
        });
        // Waits up to ten seconds for a callback. On timeout poll gives null, which fails the
        // comparison.
        return answer.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void serverInstallDateDecidesAndFailureKeepsThePackageDate() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        long installed = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).firstInstallTime;
        MockWebServer server = new MockWebServer();
        // The two queued responses are served in order to the first two checks. Only the distance
        // behind the package install date differs, 80 days against 100.
        server.enqueue(new MockResponse().setBody("{\"installDate\": " + (installed - 80 * DAY) + "}"));
        server.enqueue(new MockResponse().setBody("{\"installDate\": " + (installed - 100 * DAY) + "}"));
        TrialManager.runInfoUrl = server.url("/getRunInfo").toString();

        assertEquals("status true", check(a));
        // takeRequest gives the first recorded request, the one from the first check. Its JSON
        // body must carry the vendor id.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"vendorId\":\"" + TrialManager.getVendorId() + "\""));
        assertEquals("expired", check(a));
        // The expired outcome is also kept in the "trial" preferences under "expired". The next
        // check clears it again.
        assertTrue(a.getSharedPreferences("trial", 0).getBoolean("expired", false));

        server.shutdown();
        // The request fails, and the package's own install date, which is now, is kept, so the
        // trial counts as not expired.
        assertEquals("status false", check(a));
    }
}
