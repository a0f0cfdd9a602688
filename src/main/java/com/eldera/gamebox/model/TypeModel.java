/*
 * Holds one category with every value as text. order and parent_id can be set but have no getter
 * here. The class is not Serializable, so unlike GameModel it cannot be put into a Bundle as it
 * stands.
 */
package com.eldera.gamebox.model;

/** A category from the server's categories list. */
public class TypeModel {
	private String id;
	private String name;
	private String order;
	private String parent_id;
	private String app_total;
	private String cover;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}

	public String getApp_total() {
		return app_total;
	}

	public void setApp_total(String app_total) {
		this.app_total = app_total;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}
}
