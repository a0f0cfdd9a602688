/*
 * Stand-in for the UMeng share SDK's QQ share content: never sent anywhere.
 */
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
