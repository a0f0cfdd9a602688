/*
 * Stand-in for the UMeng share SDK's WeChat handler: keeps no credentials and talks to no WeChat app.
 */
package com.umeng.socialize.weixin.controller;

import android.app.Activity;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	public UMWXHandler(Activity activity, String appId, String appSecret) {
	}

	/** Friends or Moments make no difference when nothing is sent. */
	public void setToCircle(boolean toCircle) {
	}
}
