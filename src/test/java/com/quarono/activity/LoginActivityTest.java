/*
 * Tests sign-in through LoginActivity against the stub server. A wrong password must leave no
 * session and no saved credentials. A remembered sign-in must let a later gate pass through login
 * without any typing.
 */
package com.quarono.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quarono.AppTestBase;
import com.quarono.R;
import com.quarono.utils.MovableApp;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestBase {

	private LoginActivity signIn(String password, boolean rememberMe) {
		// The URL extra is the page that LoginActivity reopens after a successful sign-in.
		Intent intent = new Intent(app(), LoginActivity.class).putExtra("URL", server.url() + "/dashboard");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((TextView) login.findViewById(R.id.username)).setText("ann@example.com");
		((TextView) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.remember_me)).setChecked(rememberMe);
		login.findViewById(R.id.sign_in_button).performClick();
		return login;
	}

	@Test
	public void refusedSignInShowsLoginFailed() {
		signIn("wrong", true);
		// The popup appears only after the request thread replies and waitFor runs the posted
		// callback.
		waitFor(() -> "Login Failed".equals(popupTitle()));
		assertNull(MovableApp.getInstance().getCookie());
		// Remember-me was ticked, yet a refused sign-in saves nothing.
		assertNull(MovableApp.getInstance().getCredentials());
	}

	@Test
	public void rememberMeSignsInAtOnceNextTime() {
		LoginActivity first = signIn("trail-runner", true);
		// A started activity shows that the sign-in reply has been handled.
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		// Clearing the cookie mimics a new run in which only the saved credentials remain.
		MovableApp.getInstance().setCookie(null);

		WebViewActivity gate = Robolectric.buildActivity(WebViewActivity.class,
				WebViewActivity.getWebviewIntent(app(), server.url() + "/dashboard", true)).setup().get();
		// With no cookie, the sign-in-required gate forwards to LoginActivity.
		LoginActivity next = next(gate, LoginActivity.class);
		// Nothing is typed this time, so the next activity can only come from the saved
		// credentials.
		waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
		assertEquals(server.url() + "/dashboard", next(next, WebViewActivity.class).getIntent().getStringExtra("URL"));
	}
}
