/*
 * E-mail and password, sent as JSON at sign-in and saved by MovableApp.
 */
package com.quarono.model;

public class Credentials {
	public String email;
	public String password;
}
