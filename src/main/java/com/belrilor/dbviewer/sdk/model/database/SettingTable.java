/*
 * Names the settings table and its columns and holds the SQL used to create, read and update it.
 * Each row holds one book id and seven integer display flags.
 */
package com.belrilor.dbviewer.sdk.model.database;

public class SettingTable {
    public static final String TABLE_NAME = "t_setting";

    public static final String BOOK_ID = "book_id";
    public static final String DISPLAY_STICKY = "display_sticky";
    public static final String DISPLAY_LINK = "display_link";
    public static final String DISPLAY_MOTION = "display_motion";
    public static final String DISPLAY_EMBEDDED = "display_embedded";
    public static final String DISPLAY_MESSAGE = "display_message";
    public static final String DISPLAY_HIGHLIGHT = "display_highlight";
    public static final String DISPLAY_FLIP = "display_flip";

    /**
     * There is no primary key; a row inserted without values gets book id 'all' and every flag set
     * to 1.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            BOOK_ID + " TEXT DEFAULT 'all'," +
            DISPLAY_STICKY + " INTEGER DEFAULT 1," +
            DISPLAY_LINK + " INTEGER DEFAULT 1," +
            DISPLAY_MOTION + " INTEGER DEFAULT 1, " +
            DISPLAY_EMBEDDED + " INTEGER DEFAULT 1, " +
            DISPLAY_MESSAGE + " INTEGER DEFAULT 1, " +
            DISPLAY_HIGHLIGHT + " INTEGER DEFAULT 1, " +
            DISPLAY_FLIP + " INTEGER DEFAULT 1" +")";

    /**
     * %s is left unquoted; SettingDbAccess fills it with "?", so the value is bound.
     */
    public static final String GET_SETTING = "SELECT * FROM t_setting WHERE book_id = %s";

    /**
     * Has seven %d slots, which SettingDbAccess.updateSetting fills in the listed column order.
     */
    public static final String UPDATE_SETTING = "UPDATE t_setting SET display_sticky = %d , display_link = %d ," +
            "display_motion = %d , display_embedded = %d , display_message = %d , display_highlight = %d , display_flip = %d ";
}
