/*
 * Pairs a fixed integer id with an integer title, both set once at construction.
 */
package net.garvotia.data.model;

public class Action {
	private final int mId;
	private final int mTitle;

	public Action(final int id, final int title) {
		super();
		this.mId = id;
		this.mTitle = title;
	}

	public int getId() {
		return mId;
	}

	public int getTitle() {
		return mTitle;
	}

}
