/*
 * Stand-in for the UMeng share SDK's SocializeEntity: an empty value handed to share listeners.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
