package com.belrilor.dbviewer.model.entity;

/**
 * One row of the category picker: a category with its nesting level in the flattened,
 * depth-first tree. The root row is id -1 at level 0.
 */
public class SelectCategoryEntity {

	/**
	 * Category Id
	 */
	private int mId;
	/**
	 * Depth in the tree, 0 for the root row
	 */
	private int mLevel;
	/**
	 * Category Name
	 */
	private String mName;

	public SelectCategoryEntity(int id, int level, String name) {
		this.mId = id;
		this.mLevel = level;
		this.mName = name;
	}

	public int getId() {
		return mId;
	}

	public int getLevel() {
		return mLevel;
	}

	public String getName() {
		return mName;
	}
}
