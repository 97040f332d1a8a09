package com.dorrivio.callrecorder;

import android.os.Bundle;
import android.webkit.WebView;

import com.dorrivio.callrecorder.util.RecordingNotifications;
import com.phoneutils.crosspromotion.BaseActivity;
import com.whatsup.whatsap.recordercall.whatsapp.R;

public class HelpActivity extends BaseActivity {
	private WebView webView;

	/**
	 * Reads help.html from assets and shows it as HTML decoded as UTF-8.
	 */
	private void loadHelpPage() {
		String template = RecordingNotifications.readAssetFile(getAssets(), "help.html");
		webView.loadDataWithBaseURL(null, template, "text/html", "utf-8", null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		webView = (WebView) this.findViewById(R.id.webView);
		// webView must be looked up before this call.
		loadHelpPage();
	}
}
