/*
 * Reads, inserts and deletes company rows in the t_company table through the shared DatabaseHelper
 * singleton. Rows come back as CompanyEntity objects built column by column from a SELECT *
 * cursor. Entity inserts are turned into ContentValues and then go through the same
 * insert-or-ignore path as raw values.
 */
package com.belrilor.dbviewer.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.model.entity.CompanyEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * DatabaseAccess for Company.<br/>
 */
public class CompanyDbAccess {
    /**
     * Set once in the constructor from the helper singleton, so this class and the other access
     * classes open their databases through the same helper.
     */
    private DatabaseHelper mDbHelper;

//region Constructor
    public CompanyDbAccess() {

        mDbHelper = DatabaseHelper.getInstance();
    }
//endregion

//region Method

    /**
     * Get all record.
     *
     * @return List data
     */
    public List<CompanyEntity> getAllRecord() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(CompanyTable.GET_ALL_RECORD, null);
        List<CompanyEntity> companies = new ArrayList<>();
        // For an empty table moveToFirst is false, so the loop is skipped and an empty list is
        // returned rather than null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                CompanyEntity company = cursorToEntity(cursor);
                companies.add(company);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return companies;
    }

    /**
     * Method insert row.
     *
     * @param values Value insert
     * @return Boolean result.
     */
    public boolean insertRecord(ContentValues values){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // With CONFLICT_IGNORE, a row whose company_id already exists is skipped instead of
        // raising an error; the insert then reports -1 and this method returns false.
        long result = db.insertWithOnConflict(CompanyTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return result != -1;
    }

    /**
     * Method insert row.
     *
     * @param company CompanyEntity
     * @return Boolean result.
     */
    public boolean insertRecord(CompanyEntity company){
        ContentValues values = new ContentValues();
        // The entity's id is written as given instead of being left for AUTOINCREMENT to assign.
        values.put(CompanyTable.COL_ID, company.getCompanyId());
        values.put(CompanyTable.COL_NAME, company.getCompanyName());
        values.put(CompanyTable.COL_URL, company.getCompanyUrl());
        return  insertRecord(values);
    }

    /**
     * Delete Row by key
     * @param id is key
     */
    public void deleteRecord(int id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The id goes straight into the WHERE clause, and the deleted-row count is dropped, so an
        // id with no matching row does nothing and reports nothing.
        db.delete(CompanyTable.TABLE_NAME, CompanyTable.COL_ID + " = " + id, null);
    }

    /**
     * Get value from cursor
     * @param cursor cursor
     */
    private CompanyEntity cursorToEntity(Cursor cursor) {

        // Columns are looked up by name, so the result does not depend on the column order that
        // SELECT * returns.
        int companyId = cursor.getInt(cursor.getColumnIndex(CompanyTable.COL_ID));
        String companyName = cursor.getString(cursor.getColumnIndex(CompanyTable.COL_NAME));
        String companyUrl = cursor.getString(cursor.getColumnIndex(CompanyTable.COL_URL));

        return new CompanyEntity(companyId, companyName, companyUrl);
    }
//endregion
}
