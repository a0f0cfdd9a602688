/*
 * Holds one collected game with every value as text, size, download count and score included, so
 * nothing here parses numbers. It can be built empty and filled through setters, or built at once
 * through the nine-argument constructor. Every field has both a getter and a setter.
 */
package com.eldera.gamebox.model;

/** A row of the collect table (a game the user collected); see CollectGameDAO. */
public class CollectGameModel {
	private String id;
	private String name;
	private String version;
	private String type;
	private String size;
	private String downloadNum;
	private String content;
	private String image;
	private String score;

	/**
	 * Every field stays null until its setter is called.
	 */
	public CollectGameModel() {
	}

	/**
	 * Arguments are taken in declaration order, id first and score last. All nine are Strings, so
	 * a swapped pair still compiles and lands in the wrong fields.
	 */
	public CollectGameModel(String id, String name, String version,
			String type, String size, String downloadNum, String content,
			String image, String score) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.type = type;
		this.size = size;
		this.downloadNum = downloadNum;
		this.content = content;
		this.image = image;
		this.score = score;
	}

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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDownloadNum() {
		return downloadNum;
	}

	public void setDownloadNum(String downloadNum) {
		this.downloadNum = downloadNum;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}
}
