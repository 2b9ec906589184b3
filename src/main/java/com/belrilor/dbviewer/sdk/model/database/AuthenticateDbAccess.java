/*
 * Stores and reads login credentials in the SQLite table whose names AuthenticateTable defines,
 * with one row per book id. The constructor takes the shared helper from DatabaseHelper, and each
 * method opens the database through it for one query. getAuthenticate reads a row,
 * updateAuthenticate rewrites the user name and password of an existing row, and
 * insertAuthenticate adds a new row.
 */
package com.belrilor.dbviewer.sdk.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.dbviewer.sdk.model.AuthenticateModel;

/**
 * クラス名 : AuthenticateDbAccess
 * 機　　能 : SQLite t_authenticateのデータアクセスクラス
 */
public class AuthenticateDbAccess {
    /**
     * Set once in the constructor and used by every method to open the database.
     */
    private DatabaseHelper mDbHelper;

    /**
     * コンストラクター
     *
     * @param context
     */
    public AuthenticateDbAccess(Context context) {
        mDbHelper = DatabaseHelper.getConnection(context);
    }

    /**
     * 認証情報の取得
     *
     * @param bookId:書籍ID
     * @return AuthenticateModel
     */
    public AuthenticateModel getAuthenticate(String bookId) {
        // Returned as it is when no row matches, so callers get an empty model and never null.
        AuthenticateModel authenticateModels = new AuthenticateModel();
        //SQLite接続
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The id is bound as a parameter; a null bookId passes through String.valueOf(Object) and
        // becomes the literal text "null".
        Cursor cursor = db.rawQuery("SELECT * FROM " + AuthenticateTable.TABLE_NAME + " WHERE "
                + AuthenticateTable.ID + " = ?", new String[]{String.valueOf(bookId)});
        // Each row read replaces the model, so the last row would win, but ID is the primary key,
        // so at most one row matches.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex(AuthenticateTable.ID));
                String userName = cursor.getString(cursor.getColumnIndex(AuthenticateTable.USER_NAME));
                String password = cursor.getString(cursor.getColumnIndex(AuthenticateTable.PASSWORD));
                authenticateModels = new AuthenticateModel(id, userName, password);
                // Advancing before isAfterLast ends the do-while right after the final row; on a
                // one-row result it runs once.
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
        // Closed on both the found and the not-found path.
        if (cursor != null) {
            cursor.close();
        }
        return authenticateModels;
    }

    /**
     * 認証情報の更新
     *
     * @param authenticateModel : AuthenticateModel
     * @return : 更新件数
     */
    public int updateAuthenticate(AuthenticateModel authenticateModel) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AuthenticateTable.USER_NAME, authenticateModel.getmUsername());
        values.put(AuthenticateTable.PASSWORD, authenticateModel.getmPassword());
        String selection = AuthenticateTable.ID + " = ?";
        String[] selectionArgs = {String.valueOf(authenticateModel.getmId())};
        // Returns the number of rows changed, 0 when no row has that id; a missing row is not
        // created here.
        return db.update(AuthenticateTable.TABLE_NAME, values, selection, selectionArgs);
    }

    /**
     * 認証情報の追加
     *
     * @param authenticateModel: AuthenticateModel
     * @return : 成功　⇒　true / 失敗　⇒　false
     */
    public boolean insertAuthenticate(AuthenticateModel authenticateModel) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(AuthenticateTable.ID, authenticateModel.getmId());
        values.put(AuthenticateTable.USER_NAME, authenticateModel.getmUsername());
        values.put(AuthenticateTable.PASSWORD, authenticateModel.getmPassword());
        // insert returns -1 on failure, for example when the id already exists and breaks the TEXT
        // PRIMARY KEY, so that case yields false.
        return db.insert(AuthenticateTable.TABLE_NAME, null, values) != -1;
    }
}
