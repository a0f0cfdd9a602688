/*
 * Holds one special with every field as text, so created_at is not parsed as a date and app_total
 * is not parsed as a number. type has a setter but no getter. Because every field is a String,
 * serializing the object needs nothing beyond implementing Serializable.
 */
package com.eldera.gamebox.model;

import java.io.Serializable;

/**
 * A special (a themed collection of games); Serializable because SpecialFragment passes it to
 * SpecialInfoListActivity as the "SPECIAL" extra.
 */
public class SpecialModel implements Serializable {
	private String id;
	private String type;
	private String name;
	private String cover;
	private String content;
	private String created_at;
	private String app_total;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	/**
	 * A caller that needs a count must parse this text itself and must cope with null or
	 * non-numeric values.
	 */
	public String getApp_total() {
		return app_total;
	}

	public void setApp_total(String app_total) {
		this.app_total = app_total;
	}
}
