/*
 * Holds the table name, column names and SQL text for the credentials table used by
 * AuthenticateDbAccess.
 */
package com.belrilor.dbviewer.sdk.model.database;

/**
 * <p/>
 * クラス名 : AuthenticateTable
 * 機   能   : SQLite t_authenticateテーブルモデル
 */
public class AuthenticateTable {
    /**
     * Used both in CREATE_TABLE and in the queries AuthenticateDbAccess builds.
     */
    public static final String TABLE_NAME = "t_authenticate";

    //カラム
    public static final String ID = "id";//ID
    /**
     * AuthenticateDbAccess reads and writes this column and PASSWORD by these exact names, so a
     * rename must match the created table.
     */
    public static final String USER_NAME = "username";//ユーザ名
    public static final String PASSWORD = "password";//パスワード

    //使用SQL
    //テーブル作成
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + " (" +
            ID + " TEXT PRIMARY KEY," +
            USER_NAME + " TEXT, " +
            PASSWORD + " TEXT" +
            ")";
    //認証情報の取得
    public static final String GET_AUTHENTICATE = "SELECT * FROM " + TABLE_NAME + " WHERE " + ID + " = %s";

    //認証情報の更新
    public static final String UPDATE_AUTHENTICATE = "UPDATE " + TABLE_NAME + " SET " + USER_NAME + " = %s" +
            " , " + PASSWORD + " = %s WHERE " + ID + " = %s";
}
