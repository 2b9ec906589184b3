/*
 * Holds the t_company table name and its three column names, plus SQL to create the table and to
 * select every row; the create statement makes company_id an autoincrementing integer key and the
 * other two columns TEXT.
 */
package com.belrilor.dbviewer.model.database;

/**
 * Database schema that holds the information about <i>Company</i>.<br/>
 */
public class CompanyTable {
    //region Constants
    public static final String TABLE_NAME = "t_company";
    public static final String COL_ID = "company_id";
    public static final String COL_NAME = "company_name";
    public static final String COL_URL = "company_url";
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_NAME
            + " TEXT, " + COL_URL + " TEXT)";
    public static final String GET_ALL_RECORD = "SELECT * FROM " + TABLE_NAME;

    //endregion
}
