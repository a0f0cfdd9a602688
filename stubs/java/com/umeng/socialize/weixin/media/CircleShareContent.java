/*
 * Stand-in for the UMeng share SDK's 微信朋友圈 (WeChat) share content: never sent anywhere.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
