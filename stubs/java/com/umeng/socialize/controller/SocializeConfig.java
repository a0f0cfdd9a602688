/*
 * Stand-in for the UMeng share SDK's share-panel config: keeps the platforms to show and their order.
 */
package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	private List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();
	private List<SHARE_MEDIA> order = new ArrayList<SHARE_MEDIA>();

	/** Nobody signs in here, so the handler is not kept. */
	public void setSsoHandler(UMSsoHandler handler) {
	}

	public void setPlatforms(SHARE_MEDIA... platforms) {
		this.platforms = Arrays.asList(platforms);
	}

	public void setPlatformOrder(SHARE_MEDIA... order) {
		this.order = Arrays.asList(order);
	}

	/** The platforms set, those named in the order first (in that order), then the rest. */
	List<SHARE_MEDIA> orderedPlatforms() {
		List<SHARE_MEDIA> result = new ArrayList<SHARE_MEDIA>();
		for (SHARE_MEDIA platform : order) {
			if (platforms.contains(platform) && !result.contains(platform)) {
				result.add(platform);
			}
		}
		for (SHARE_MEDIA platform : platforms) {
			if (!result.contains(platform)) {
				result.add(platform);
			}
		}
		return result;
	}
}
