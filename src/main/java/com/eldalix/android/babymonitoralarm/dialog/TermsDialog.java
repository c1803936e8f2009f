/*
 * A frameless dialog fragment that shows a bundled terms page in a WebView. The page is loaded
 * from the app's assets, under a folder named by a string resource, so each resource variant can
 * point at its own copy. The WebView is wrapped in a LinearLayout built in code.
 */
package com.eldalix.android.babymonitoralarm.dialog;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.eldalix.android.babymonitoralarm.full.R;

public class TermsDialog extends DialogFragment
{
	public static TermsDialog newInstance()
	{
		return new TermsDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		WebView webview = new WebView(getActivity());
		webview.setTag("webview");
		webview.loadUrl("file:///android_asset/" + getString(R.string.help_activity_manual_path) + "/terms.html");
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		//o obalovací view se musím postarat sám
		LinearLayout parent = new LinearLayout(getActivity());
		ViewGroup.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT);
		parent.setLayoutParams(layoutParams);
		parent.addView(webview);
		return parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				? android.R.style.Theme_Holo_Light_Dialog : android.R.style.Theme_Dialog;
		// STYLE_NO_FRAME drops the dialog's frame and background, so only the WebView wrapper is
		// drawn. The theme is chosen by release, as in the other dialogs.
		setStyle(STYLE_NO_FRAME, theme);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
}
