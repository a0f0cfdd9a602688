/*
 * Stand-in for the UMeng share SDK's UMSocialService: sends nothing anywhere. openShare shows a plain
 * dialog listing what would have been shared to each platform set, then tells the listener that
 * nothing was sent.
 */
package com.umeng.socialize.controller;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class UMSocialService {

	/** Status code given to the listener: not 200, because nothing was sent. */
	private static final int NOT_SENT = 40000;

	/** Names shown in the dialog, in SHARE_MEDIA order. */
	private static final String[] NAMES = { "微信好友", "微信朋友圈", "新浪微博", "腾讯微博" };

	private final SocializeConfig config = new SocializeConfig();
	private final Map<SHARE_MEDIA, String> webSites = new EnumMap<SHARE_MEDIA, String>(SHARE_MEDIA.class);
	private BaseShareContent weixin;
	private BaseShareContent circle;
	private String text;

	public UMSocialService() {
	}

	/** Keeps the last WeChat friend and Moments contents; QQ and QZone have no platform here. */
	public void setShareMedia(BaseShareContent content) {
		if (content instanceof WeiXinShareContent) {
			weixin = content;
		} else if (content instanceof CircleShareContent) {
			circle = content;
		}
	}

	/** The image is never sent, so it is not kept. */
	public void setShareMedia(UMImage image) {
	}

	/** The text for the weibo platforms. */
	public void setShareContent(String text) {
		this.text = text;
	}

	public void setAppWebSite(SHARE_MEDIA platform, String url) {
		webSites.put(platform, url);
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
		List<SHARE_MEDIA> platforms = config.orderedPlatforms();
		StringBuilder message = new StringBuilder();
		for (SHARE_MEDIA platform : platforms) {
			message.append('【').append(NAMES[platform.ordinal()]).append("】\n");
			if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
				BaseShareContent content = platform == SHARE_MEDIA.WEIXIN ? weixin : circle;
				message.append(content == null ? "（无内容）" : content.toString());
			} else {
				message.append("内容：").append(text).append("\n链接：").append(webSites.get(platform));
			}
			message.append("\n\n");
		}
		message.append("此版本不能分享，没有发送任何内容。");
		new AlertDialog.Builder(activity).setTitle("分享").setMessage(message)
				.setPositiveButton("确定", null).show();
		listener.onStart();
		for (SHARE_MEDIA platform : platforms) {
			listener.onComplete(platform, NOT_SENT, new SocializeEntity());
		}
	}
}
