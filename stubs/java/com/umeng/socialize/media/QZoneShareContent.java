/*
 * Stand-in for the UMeng share SDK's QQ空间 share content: never sent anywhere.
 */
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
