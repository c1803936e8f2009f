/*
 * Opens NightModeActivity in each mode through its "mode" extra and checks which layout shows, the
 * mode recorded in MyApp.alarmState and the dimmed system bar. A tap on the night light clears the
 * low-profile flag, a delayed post on the main looper sets it again, and the back key returns
 * alarmState to 0.
 */
package com.eldalix.android.babymonitoralarm.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Night light (mode 10) and children mode (11), as MainActivity's menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class NightModeActivityTest {

    /**
     * Builds the activity with the given mode extra and runs it to resumed.
     */
    private static NightModeActivity open(int mode) {
        return Robolectric.buildActivity(NightModeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NightModeActivity.class).putExtra("mode", mode)).setup().get();
    }

    @Test
    public void modesShowTheirScreenAndATapShowsTheBarUntilItDimsAgain() {
        NightModeActivity a = open(11);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutChildrenFriend).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutNightLight).getVisibility());
        assertEquals(11, MyApp.alarmState);

        a = open(10);
        View light = a.findViewById(R.id.layoutNightLight);
        View decor = a.getWindow().getDecorView();
        assertEquals(View.VISIBLE, light.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutChildrenFriend).getVisibility());
        assertEquals(10, MyApp.alarmState);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());

        light.performClick();
        assertEquals(0, decor.getSystemUiVisibility());
        // At 1900 ms the bar is still shown, and the next 100 ms reaches 2000 ms, so the dimming
        // delay is above 1900 ms and at most 2000 ms.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(0, decor.getSystemUiVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());

        // Back is sent straight to onKeyDown, and handling it clears the recorded mode.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, MyApp.alarmState);
    }
}
