/*
 * Clicks MainActivity's terms and help menu items and checks that each WebView loads its page from
 * the app's assets, and that the asset file exists.
 */
package com.eldalix.android.babymonitoralarm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.eldalix.android.babymonitoralarm.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Terms and help pages from MainActivity's menu, loaded from the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndHelpTest {

    @Test
    public void menuOpensTermsDialogAndHelpPage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(a).clickMenuItem(R.id.menu_terms);
        ShadowLooper.idleMainLooper();
        // Terms shows as a DialogFragment tagged "terms", and its WebView is found by tag.
        DialogFragment terms = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("terms");
        assertPage("file:///android_asset/help/terms.html", (WebView) terms.getView().findViewWithTag("webview"));
        terms.dismiss();

        shadowOf(a).clickMenuItem(R.id.menu_help);
        ShadowLooper.idleMainLooper();
        // Help fills the logsContainer fragment, whose root view is the WebView itself.
        assertPage("file:///android_asset/help/index.html",
                (WebView) a.getSupportFragmentManager().findFragmentById(R.id.logsContainer).getView());
    }

    private static void assertPage(String url, WebView view) throws Exception {
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        view.getContext().getAssets().open(url.substring("file:///android_asset/".length())).close();
    }
}
