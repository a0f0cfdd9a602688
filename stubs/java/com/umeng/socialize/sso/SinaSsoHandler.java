/*
 * Stand-in for the UMeng share SDK's 新浪微博 sign-in handler: signs in to nothing.
 */
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
