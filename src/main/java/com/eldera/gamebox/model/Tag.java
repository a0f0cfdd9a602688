package com.eldera.gamebox.model;

import java.io.Serializable;

/** A tag of a game; travels inside a GameModel, so it is Serializable too. */
public class Tag implements Serializable {
	/**
	 * A non-Serializable field here would break passing a GameModel in a Bundle.
	 */
	private String id;
	private String name;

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
}
