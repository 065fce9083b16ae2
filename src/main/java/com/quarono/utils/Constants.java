/*
 * Builds the server URLs from one base that is read anew on every call.
 */
package com.quarono.utils;

public class Constants {
	/**
	 * The dashboard server. The system property quarono.server points the app at another one,
	 * such as a server on this machine.
	 */
	public static String getServerURL() {
		// Because the property is read on every call, tests can switch servers at run time, as
		// AppTestBase does.
		return System.getProperty("quarono.server", "https://dashboard.company.example");
	}

	public static String getDashboardURL() {
		return getServerURL() + "/dashboard";
	}

	public static String getAccountURL(String userId) {
		// A userId of "42" gives the base followed by "/users/42/edit".
		return getServerURL() + "/users/" + userId + "/edit";
	}
}
