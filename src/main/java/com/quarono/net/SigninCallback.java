/*
 * Takes a sign-in's result: credentials with a cookie string, or an error message.
 */
package com.quarono.net;

import com.quarono.model.Credentials;

public interface SigninCallback {
	void signedIn(Credentials credentials, String cookie);

	void error(String message);
}
