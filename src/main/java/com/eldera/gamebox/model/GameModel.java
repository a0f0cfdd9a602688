/*
 * Holds one game or app from the server with each single value, numbers included, kept as text.
 * category_id, downloadCpUrl and goods have setters but no getters here, so they are carried
 * along, also through serialization, without being read back through this class. The whole object
 * can only be serialized if every field's runtime value is serializable, which matters for the
 * List set as tags.
 */
package com.eldera.gamebox.model;

import java.io.Serializable;
import java.util.List;

/**
 * One game or app as the server lists it; Serializable because GameInfoPage1 receives it in a
 * Bundle.
 */
public class GameModel implements Serializable {
	private String id;
	private String category_id;
	private String name;
	private String image;
	private String version;
	private String size;
	private String score;
	private String downloadUrl;
	private String downloadCpUrl;
	private String goods;
	private String downloadNum;
	private String type;
	private String content;
	/**
	 * The getter and setter hand over the same array object, so a caller changing its elements
	 * changes the model too.
	 */
	private String[] screenshots;
	/**
	 * The List implementation set here must itself be serializable, as ArrayList is, or writing
	 * the model into a Bundle fails. Null is also accepted.
	 */
	private List<Tag> tags;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Write-only here: no getter exists for category_id.
	 */
	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setDownloadCpUrl(String downloadCpUrl) {
		this.downloadCpUrl = downloadCpUrl;
	}

	public void setGoods(String goods) {
		this.goods = goods;
	}

	public String getDownloadNum() {
		return downloadNum;
	}

	public void setDownloadNum(String downloadNum) {
		this.downloadNum = downloadNum;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String[] getScreenshots() {
		return screenshots;
	}

	public void setScreenshots(String[] screenshots) {
		this.screenshots = screenshots;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}
}
