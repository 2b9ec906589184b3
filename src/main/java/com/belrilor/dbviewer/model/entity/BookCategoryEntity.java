/*
 * Holds one pairing of a book id with a category id. A book in several categories needs one
 * instance per pair, and both ids stay open to change through their setters.
 */
package com.belrilor.dbviewer.model.entity;

public class BookCategoryEntity {
	
	/**
	 * Book
	 */
	private int mBookId;
	/**
	 * Category
	 */
	private int mCategoryId;

	public BookCategoryEntity(int bookId, int categoryId) {
		this.mBookId = bookId;
		this.mCategoryId = categoryId;
	}

	public int getBookId() {
		return mBookId;
	}

	public void setBookId(int bookId) {
		this.mBookId = bookId;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(int categoryId) {
		this.mCategoryId = categoryId;
	}

}
