/*
 * Plain holder for one installed app. Every field has a setter, and every field but systemApp also
 * has a getter here. Size is held as a String, so any formatting is done before setSize is called.
 */
package com.eldera.gamebox.model;

import android.graphics.drawable.Drawable;

/** An installed app as AppInfoProvider lists it for AppManagerActivity. */
public class AppInfo {
	private String packageName;
	private String appName;
	private Drawable icon;
	private String versionName;
	private String size;
	private boolean systemApp;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}
}
