/*
 * Holds a company's id, name and URL. All three are given to the constructor and each can be
 * replaced through its setter, with no validation on any of them.
 */
package com.belrilor.dbviewer.model.entity;

public class CompanyEntity {

	/**
	 * companyId
	 */
	private int mCompanyId;
	/**
	 * companyName
	 */
	private String mCompanyName;

	/**
	 * companyUrl
	 */
	private String mCompanyUrl;

	/**
	 * With no no-argument constructor, every instance starts with all three values supplied.
	 */
	public CompanyEntity(int companyId, String companyName, String companyUrl) {
		this.mCompanyId = companyId;
		this.mCompanyName = companyName;
		this.mCompanyUrl = companyUrl;
	}

	public int getCompanyId() {
		return mCompanyId;
	}

	public void setCompanyId(int mCompanyId) {
		this.mCompanyId = mCompanyId;
	}

	public String getCompanyName() {
		return mCompanyName;
	}

	public void setCompanyName(String mCompanyName) {
		this.mCompanyName = mCompanyName;
	}

	public String getCompanyUrl() {
		return mCompanyUrl;
	}

	public void setCompanyUrl(String mCompanyUrl) {
		this.mCompanyUrl = mCompanyUrl;
	}

}
