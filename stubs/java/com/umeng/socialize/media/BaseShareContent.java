/*
 * Stand-in for the UMeng share SDK's per-platform share content: holds the title, text and link of
 * a share that is never sent.
 */
package com.umeng.socialize.media;

public class BaseShareContent {

	private String title;
	private String text;
	private String targetUrl;

	public void setShareContent(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/** The image is never sent, so it is not kept. */
	public void setShareMedia(UMImage image) {
	}

	/** The pending share as the share dialog lists it. */
	@Override
	public String toString() {
		return "标题：" + title + "\n内容：" + text + "\n链接：" + targetUrl;
	}
}
