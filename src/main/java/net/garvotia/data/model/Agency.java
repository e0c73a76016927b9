/*
 * Immutable agency record with a numeric id, name, URL and phone, all set in the constructor and
 * afterward only read.
 */
package net.garvotia.data.model;

public class Agency {

	private final int mId;
	private final String mName;
	private final String mUrl;
	private final String mPhone;

	public Agency(final int id, final String name, final String url, final String phone) {
		super();
		this.mId = id;
		this.mName = name;
		this.mUrl = url;
		this.mPhone = phone;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getPhone() {
		return mPhone;
	}
}
