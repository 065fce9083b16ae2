/*
 * Login screen. It pre-fills and automatically submits credentials already held by MovableApp;
 * otherwise it submits whatever the user types when the sign-in button is pressed. A successful
 * sign-in stores the credentials and session cookie in MovableApp, opens WebViewActivity on the
 * URL this activity was started with, and closes the login screen. A failure shows a one-button
 * pop-up.
 */
package com.quarono.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quarono.R;
import com.quarono.model.Credentials;
import com.quarono.net.ApiCommunicationManager;
import com.quarono.net.SigninCallback;
import com.quarono.utils.L;
import com.quarono.utils.MovableApp;

public class LoginActivity extends BaseActivity {
	private static final String TAG = "LoginActivity";
	private EditText username;
	private EditText password;
	private CheckBox rememberMe;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		rememberMe = (CheckBox) findViewById(R.id.remember_me);
		// The URL extra is only passed on to WebViewActivity after sign-in, and it is null if the
		// launching intent carried none.
		url = getIntent().getStringExtra("URL");
		
		findViewById(R.id.sign_in_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Login");
				Credentials c = new Credentials();
				c.email = username.getText().toString();
				c.password = LoginActivity.this.password.getText().toString();
				signin(c);
			}
		});
		Credentials credentials = MovableApp.getInstance().getCredentials();
		
		// When credentials are stored, the box is ticked so that a successful sign-in saves them
		// again, and sign-in starts without waiting for a tap.
		if(credentials != null) {
			if (!TextUtils.isEmpty(credentials.email)) {
				username.setText(credentials.email);
			}
			if (!TextUtils.isEmpty(credentials.password)) {
				password.setText(credentials.password);
			}
			rememberMe.setChecked(true);
			this.signin(credentials);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private void signin(final Credentials c){
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      INPUT_METHOD_SERVICE);
		// Closes the soft keyboard before the progress overlay appears.
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
		showProgress("Loading");
		try {
			ApiCommunicationManager.getInstance().signin(c, new SigninCallback() {
				@Override
				public void signedIn(Credentials c, String cookie) {
					// When the box is ticked, the credentials go through saveCredentials; when it
					// is unticked, only setCredentials is called with them.
					if(rememberMe.isChecked()){
						MovableApp.getInstance().saveCredentials(c.email, c.password);
					} else {
						MovableApp.getInstance().setCredentials(c);
					}
					MovableApp.getInstance().setCookie(cookie);
					Intent i = new Intent(LoginActivity.this, WebViewActivity.class);
					i.putExtra("URL", url);
					startActivity(i);
					// Finishing removes the login screen from the back stack, so Back from the web
					// view does not return here.
					finish();
				}
	
				@Override
				public void error(String message) {
					hideProgress();
					showInfo("Login Failed", "Please check your credentials or validate your email address.");
				}
			});
		} catch (Exception e) {
			// An exception thrown while starting the request is logged and the overlay is hidden,
			// with no pop-up shown.
			L.e(TAG, e.getMessage(), e);
			hideProgress();
		}
	}
}
