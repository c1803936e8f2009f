/*
 * Shows one message in a full-window WebView and marks it dismissed. On each resume it reads the
 * intent extras. "text" messages are rendered as HTML with the title as a heading above the
 * content, and "link" messages load the content as a URL. Both kinds pass the "id" extra to
 * MyApp.store.dismissMessage. The back key steps through the WebView's history before leaving the
 * activity.
 */
package com.eldalix.android.babymonitoralarm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.full.R;

public class MessageActivity extends Activity {

    WebView webView;

    Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.message_activity);

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Full width and height with weight 1, so the WebView fills the space of a LinearLayout
        // parent.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        param.weight = 1.0f;

        webView = (WebView) findViewById(R.id.webview);
        webView.setLayoutParams(param);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the previous page only when there is one; otherwise the default
            // handling closes the activity.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onNewIntent(Intent intent) {

        // Replaces the stored intent so the following onResume reads the new message's extras
        // instead of the old ones.
        setIntent(intent);

        super.onNewIntent(intent);

	}

    @Override
    protected void onPause() {

        super.onPause();

    }

    @SuppressWarnings("deprecation")
	@Override
	protected void onResume() {

        super.onResume();

		// Extras are read on every resume, so the page reloads and dismissMessage runs again each time.
		Bundle bundle = getIntent().getExtras();
		
		String id;

        if (bundle != null) {

            // Any other messageType loads nothing and dismisses nothing.
            if (bundle.getString("messageType").equals("text")) {

                String html = "<h1>" + bundle.getString("title") + "</h1>"
                        + bundle.getString("content");

                // With a base URL the page is taken as plain text, so "%" and "#" stay as written.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                id = bundle.getString("id");

                MyApp.store.dismissMessage(this, id);

            } else if (bundle.getString("messageType").equals("link")) {

                // For link messages, the content extra is the address itself.
                String strUrl = bundle.getString("content");
                webView.loadUrl(strUrl);

                id = bundle.getString("id");

                MyApp.store.dismissMessage(this, id);

            }

        }

    }

}
