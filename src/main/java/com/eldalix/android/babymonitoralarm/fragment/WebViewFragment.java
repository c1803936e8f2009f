/*
 * Builds a WebView in code and loads the "url" argument that newArguments sets. It enables
 * JavaScript and adds a JavascriptBridge instance to the page under the name "Android". The
 * lifecycle overrides only call their super methods.
 */
package com.eldalix.android.babymonitoralarm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url;

        // Missing arguments or a missing "url" key load an empty string instead of failing.
        if (this.getArguments() != null && this.getArguments().containsKey("url")) {
            url = this.getArguments().getString("url");
        } else {
            url = "";
        }

        WebView webview = new WebView(this.getActivity());

        // The tag lets the view be looked up with findViewWithTag.
        webview.setTag("webview");
        webview.loadUrl(url);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The bridge is built with the current activity as its context.
        webview.addJavascriptInterface(new JavascriptBridge(this.getActivity()), "Android");

        return webview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds the bundle for setArguments; onCreateView reads the "url" key from it.
     */
    public static Bundle newArguments(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);

        return args;
    }

    /**
     * Holds only the context it is given. As an inner class, each instance also refers to its
     * enclosing fragment.
     */
    public class JavascriptBridge {
        Context context;

        JavascriptBridge(Context c) {
            context = c;
        }
    }
}
