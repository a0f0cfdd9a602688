/*
 * Stand-in for the UMeng share SDK's sign-in handler base: no platform is signed in to or added.
 */
package com.umeng.socialize.sso;

public class UMSsoHandler {

	/** The share dialog lists the platforms set on the config, so adding does nothing. */
	public void addToSocialSDK() {
	}
}
