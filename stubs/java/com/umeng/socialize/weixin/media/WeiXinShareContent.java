/*
 * Stand-in for the UMeng share SDK's 微信好友 (WeChat) share content: never sent anywhere.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}
