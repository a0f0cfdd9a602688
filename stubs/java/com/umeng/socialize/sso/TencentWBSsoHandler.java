/*
 * Stand-in for the UMeng share SDK's 腾讯微博 sign-in handler: signs in to nothing.
 */
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {
}
