/*
 * Describes one category by id, name, parent id and type, and orders categories by name alone so
 * that collections of them can be sorted by name.
 */
package com.belrilor.dbviewer.model.entity;

import java.io.Serializable;

public class CategoryEntity implements Comparable<CategoryEntity>,Serializable {
	
	/**
	 * Category Id
	 */
	private int mCategoryId;
	/**
	 * Category Name
	 */
	private String mCategoryName;
	/**
	 * Parent Category Id
	 */
	private int mCategoryParent;
	/**
	 * Category Type
	 */
	private int mCategoryType;

	public CategoryEntity() {
		super();
	}

	public CategoryEntity(int mCategoryId, String mCategoryName,
			int mCategoryParent, int mCategoryType) {
		this.mCategoryId = mCategoryId;
		this.mCategoryName = mCategoryName;
		this.mCategoryParent = mCategoryParent;
		this.mCategoryType = mCategoryType;
	}

	/**
	 * Leaves mCategoryId at its default 0 until setCategoryId is called.
	 */
	public CategoryEntity(String mCategoryName, int mCategoryParent, int mCategoryType) {
		this.mCategoryName = mCategoryName;
		this.mCategoryParent = mCategoryParent;
		this.mCategoryType = mCategoryType;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(int mCategoryId) {
		this.mCategoryId = mCategoryId;
	}

	public String getCategoryName() {
		return mCategoryName;
	}

	public void setCategoryName(String mCategoryName) {
		this.mCategoryName = mCategoryName;
	}

	public int getCategoryParent() {
		return mCategoryParent;
	}

	public void setCategoryParent(int mCategoryParent) {
		this.mCategoryParent = mCategoryParent;
	}

	public int getCategoryType() {
		return mCategoryType;
	}

	public void setCategoryType(int mCategoryType) {
		this.mCategoryType = mCategoryType;
	}

	/**
	 * Compares names with String.compareTo, which is case-sensitive: "Zoo" sorts before "apple"
	 * because uppercase letters have lower code units. A null name on either side throws
	 * NullPointerException, and the no-argument constructor leaves the name null.
	 */
	@Override
	public int compareTo(CategoryEntity another) {
		return this.mCategoryName.compareTo(another.getCategoryName());
	}

}
