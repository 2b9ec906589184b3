/*
 * Pairs a table name with its ContentValues; getValues declares a checked Exception that callers
 * must handle.
 */
package com.belrilor.dbviewer.ui.view;

import android.content.ContentValues;

public interface IDbInfo {
    String getTableName();
    ContentValues getValues() throws Exception;
}
