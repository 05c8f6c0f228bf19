/*
 * Runs the Twitter sign-in step in a WebView: onCreate loads the URL given by the starting intent
 * and installs a client that watches each navigation. The first link under the callback prefix
 * goes to finishWithCallback, which turns its query into the activity result and closes.
 */
package com.callavio.hotelclient.social.mstwitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callavio.hotelinpocket_megapolis.R;

/**
 * Shows Twitter's authorization page (EXTRA_AUTH_URL) and stops at MSTwitter.CALLBACK_URL: with an
 * oauth_verifier it finishes RESULT_OK with EXTRA_VERIFIER, without one (access denied)
 * RESULT_CANCELED. Back also cancels.
 */
public class MSTwitterAuthActivity extends Activity {

	static final String EXTRA_AUTH_URL = "auth_url";
	static final String EXTRA_VERIFIER = "oauth_verifier";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.mstwitter_auth_title);
		setContentView(R.layout.mstwitter_auth);

		WebView webView = (WebView) findViewById(R.id.mstwitter_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A prefix match, so the callback is caught whatever query string follows it;
				// returning true keeps the WebView from loading the callback address itself.
				if (url != null && url.startsWith(MSTwitter.CALLBACK_URL)) {
					finishWithCallback(Uri.parse(url));
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra(EXTRA_AUTH_URL));
	}

	private void finishWithCallback(Uri callback) {
		String verifier = callback.getQueryParameter("oauth_verifier");
		// A missing parameter gives null, and isEmpty treats null and "" alike, so either one
		// becomes a cancel.
		if (!TextUtils.isEmpty(verifier)) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_VERIFIER, verifier));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
