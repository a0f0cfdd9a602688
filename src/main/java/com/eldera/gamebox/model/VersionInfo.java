package com.eldera.gamebox.model;

/** The server's answer to the update check: newest version, what changed, and the APK url. */
public class VersionInfo {
	/**
	 * Kept as text: compared as strings, "1.10" sorts before "1.9".
	 */
	private String version;
	private String description;
	private String url;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
