/*
 * Stand-in for the UMeng share SDK's QQ空间 sign-in handler: keeps no credentials and signs in to nothing.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
	}
}
