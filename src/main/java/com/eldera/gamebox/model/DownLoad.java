/*
 * Snapshot of one download row: all five values are set once in the constructor and no setter
 * exists. id has no getter, so callers read only title, state, url and icon.
 */
package com.eldera.gamebox.model;

/** A row of the download2 table; see DownLoadDAO. */
public class DownLoad {
	private String id;
	private String title;
	private String state;
	private String url;
	private String icon;

	public DownLoad(String id, String title, String state, String url,
			String icon) {
		this.id = id;
		this.title = title;
		this.state = state;
		this.url = url;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public String getState() {
		return state;
	}

	public String getUrl() {
		return url;
	}

	public String getIcon() {
		return icon;
	}
}
