/*
 * Stand-in for the UMeng share SDK's platform enum: only the platforms this app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, SINA, TENCENT
}
