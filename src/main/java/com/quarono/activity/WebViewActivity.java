/*
 * Gate and viewer for dashboard pages: it either detours through LoginActivity or loads the URL in
 * a WebView with the session cookie attached.
 */
package com.quarono.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarono.R;
import com.quarono.utils.MovableApp;

/**
 * Shows the dashboard page of the "URL" extra with the session cookie. A page that needs sign-in
 * goes to LoginActivity first when there is no session; LoginActivity opens it again afterwards.
 */
public class WebViewActivity extends BaseActivity {
	/**
	 * Intent extra key for the flag that demands a session; an intent without it counts as false.
	 */
	private static final String SIGNIN_REQUIRED = "SIGNIN_REQUIRED";

	public static Intent getWebviewIntent(Context context, String url, boolean signinRequired) {
		Intent i = new Intent(context, WebViewActivity.class);
		i.putExtra("URL", url);
		i.putExtra(SIGNIN_REQUIRED, signinRequired);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("URL");
		String cookie = MovableApp.getInstance().getCookie();
		// A page that does not require sign-in still loads when there is no cookie.
		if (cookie == null && getIntent().getBooleanExtra(SIGNIN_REQUIRED, false)) {
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("URL", url);
			startActivity(i);
			// Finishing removes the gate from the back stack, and return skips setContentView for
			// an activity that is already closing.
			finish();
			return;
		}
		setContentView(R.layout.activity_webview);
		if (cookie != null) {
			// Handing the cookie to CookieManager for this URL makes the WebView send it with the
			// page request.
			CookieManager.getInstance().setCookie(url, cookie);
		}
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
