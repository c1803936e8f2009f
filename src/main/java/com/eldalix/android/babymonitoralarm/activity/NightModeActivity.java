/*
 * Runs a full-screen screen that keeps the display awake and shows one of two layouts, chosen by
 * the "mode" extra: 10 for the night light and 11 for the children layout. The shown mode is
 * stored in MyApp.alarmState, and the back key resets it to 0. On API 11 and later the system bars
 * are dimmed to low profile. A tap on either layout restores the flags saved at creation and posts
 * hideUiRunnable to dim them again 2000 ms later, and onPause drops any pending post.
 */
package com.eldalix.android.babymonitoralarm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.full.R;

@SuppressLint("NewApi")
public class NightModeActivity extends Activity {

    LinearLayout childrenFriendLayout;
    LinearLayout nightLightLayout;

    Handler handler = new Handler();

    Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };

    private void showNightLightLayout() {
        childrenFriendLayout.setVisibility(View.GONE);
        nightLightLayout.setVisibility(View.VISIBLE);
    }

    private void showChildrenLayout() {
        childrenFriendLayout.setVisibility(View.VISIBLE);
        nightLightLayout.setVisibility(View.GONE);
    }

    /**
     * System UI flags read in onCreate before hideSystemUi changes them, so restoreSystemUi
     * returns to the state the window had on entry.
     */
    protected int savedUiVisibility;

    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 11) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    private void restoreSystemUi() {
        if (Build.VERSION.SDK_INT >= 11) {
            getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar; the no-title feature above is requested before setContentView, as
        // window features must be.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        if (Build.VERSION.SDK_INT >= 11) {
            savedUiVisibility =
                    getWindow().getDecorView().getSystemUiVisibility();
        }

        hideSystemUi();

        setContentView(R.layout.nigth_mode_activity);

        // get UI elements
        childrenFriendLayout = (LinearLayout) findViewById(R.id.layoutChildrenFriend);
        nightLightLayout = (LinearLayout) findViewById(R.id.layoutNightLight);

        childrenFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreSystemUi();
                // Each tap posts another delayed hide and earlier posts still run, so after
                // several quick taps the bars dim 2000 ms after the first one.
                handler.postDelayed(hideUiRunnable, 2000);
            }
        });

        nightLightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreSystemUi();
                handler.postDelayed(hideUiRunnable, 2000);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the back key clears the stored mode before the default handling finishes the
            // activity.
            MyApp.alarmState = 0;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Keeps the newest intent so onResume switches to its mode.
        setIntent(intent);

        super.onNewIntent(intent);

    }

    @Override
    protected void onPause() {

        // Stops a pending hide from running while the activity is not in the foreground.
        handler.removeCallbacks(hideUiRunnable);

        super.onPause();

    }

    @Override
    protected void onResume() {

        super.onResume();

        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            return;
        }

        // A missing "mode" reads as 0. Like any value other than 10 or 11, it returns before
        // alarmState is changed.
        int state = bundle.getInt("mode");

        if (state == 10) {
            showNightLightLayout();
        } else if (state == 11) {
            showChildrenLayout();
        } else {
            return;
        }

        // save as active state
        MyApp.alarmState = state;

    }

}
