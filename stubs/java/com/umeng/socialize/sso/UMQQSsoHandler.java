/*
 * Stand-in for the UMeng share SDK's QQ sign-in handler: keeps no credentials and signs in to nothing.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}
}
