/*
 * Opens the app's SQLite database as a process-wide singleton and creates its current tables. It
 * also records in shared preferences that an upgrade happened, so that later code can convert
 * data. loadDatabase reads books, favorites and sticky notes from tables such as
 * t_catalog_attribute and t_fusen into inner IDbInfo objects; books must load first because each
 * favorite takes its key and URL from the matching book. Each IDbInfo then gives a target table
 * name and ContentValues through getValues, which also moves book folders, fetches page text and
 * assigns sticky ids. clearAll drops both the listed older tables and the current ones, then
 * recreates the current schema.
 */
package com.belrilor.dbviewer.model.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.sdk.ui.application.ViewDigitalBookApplication;
import com.belrilor.dbviewer.ui.view.IDbInfo;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is to load database.
 */
@SuppressWarnings("all")
public class DatabaseHelper extends SQLiteOpenHelper {

    //region Constants
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Set both by getInstance and by every constructor call, so constructing a helper directly
     * replaces the shared instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static DatabaseHelper mInstance;

    /**
     * Passed to SQLiteOpenHelper; when the database on the device has a lower stored version,
     * onUpgrade runs the first time it is opened.
     */
    private static final int DATABASE_VERSION = 200;
    private static final String DATABASE_NAME = "AppInfo.db";

    /**
     * Preference keys, in the file named after TAG, that keep the upgrade state across restarts,
     * because onUpgrade runs only once per version change.
     */
    private static final String UPGRADE_FLAG = "UPGRADE_FLAG";
    private static final String UPGRADE_OLD_VERSION = "UPGRADE_OLD_VERSION";

    private Context mContext;

    /**
     * Mirror the stored preference values; mOldVersion equals DATABASE_VERSION whenever no upgrade
     * is pending.
     */
    private boolean mIsUpgrade;
    private int mOldVersion;

    /**
     * Filled by loadDatabase and cleared at its start, so repeated calls do not duplicate entries.
     */
    private List<BookInfo> mBooksList;
    private List<FavoriteInfo> mFavoritesList;
    private List<StickyNoteInfo> mStickyNotesList;
    /**
     * Page-list text keyed by page-file path and shared by every FavoriteInfo, so favorites of the
     * same book fetch or read that file once; nothing clears it.
     */
    private Map<String, String> mTextCache;
    /**
     * The last id handed out by StickyNoteInfo.getValues. It is kept on the helper so ids keep
     * increasing across all notes, not just within one note.
     */
    private long mLastStickyId;
    //endregion


    //region Constructor
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mInstance = this;
        mContext = context;

        mBooksList = new ArrayList<>();
        mFavoritesList = new ArrayList<>();
        mStickyNotesList = new ArrayList<>();
        mTextCache = new HashMap<>();

        // Restores an upgrade recorded by an earlier run; when nothing is stored, the helper
        // reports no upgrade and the current version.
        SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mIsUpgrade = prefs.getBoolean(UPGRADE_FLAG, false);
        mOldVersion = prefs.getInt(UPGRADE_OLD_VERSION, DATABASE_VERSION);

        Log.d("DevTrace", "[" + TAG + "] [" + "" + "]");
    }

    //endregion

    //region Methods
    @SuppressWarnings("unused")
    public static DatabaseHelper getInstance() {
        // Created lazily from the application context, which is what the static field holds rather
        // than an activity.
        if (mInstance == null)
            mInstance = new DatabaseHelper(ViewDigitalBookApplication.getAppContext());
        return mInstance;
    }

    /**
     * SQLiteOpenHelper calls this when the database has no schema yet, and clearAll calls it after
     * dropping tables. IF NOT EXISTS keeps a repeat run from failing on a table that is still
     * there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("DevTrace", "[" + TAG + "] [" + "onCreate" + "]");

        // Create t_mybook
        String createTMyBookSql = "CREATE TABLE IF NOT EXISTS t_mybook ("
                + "book_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "book_title TEXT,"
                + "view_thum_page INTEGER,"
                + "storage_type INTEGER,"
                + "tpl_version TEXT,"
                + "url_path TEXT,"
                + "unique_key TEXT,"
                + "pageview_dir TEXT,"
                + "sort_no INTEGER,"
                + "book_version INTEGER,"
                + "folder_path TEXT,"
                + "create_date TEXT,"
                + "preset_data INTEGER,"
                + "total_page INTEGER,"
                + "book_status INTEGER,"
                + "book_download_url TEXT,"
                + "book_file_name TEXT,"
                + "book_size INTEGER,"
                + "download_num INTEGER" + ")";
        db.execSQL(createTMyBookSql);

        // Create t_category
        String createTCategorySql = "CREATE TABLE IF NOT EXISTS t_category ("
                + "category_id INTEGER PRIMARY KEY, "
                + "category_name TEXT,"
                + "category_parent INTEGER,"
                + "category_type INTEGER" + ")";
        db.execSQL(createTCategorySql);

        // Create t_book_category
        String createTBookCategorySql = "CREATE TABLE IF NOT EXISTS  t_book_category ("
                + "book_id INTEGER, "
                + "category_id INTEGER, "
                + "PRIMARY KEY(book_id, category_id)"
                + ")";
        // The composite key lets a book belong to many categories, but to each one only once.
        db.execSQL(createTBookCategorySql);

        // Create t_favorite
        String createSql = "CREATE TABLE IF NOT EXISTS t_favorite ("
                + "favorite_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "book_id TEXT,"
                + "book_title TEXT,"
                + "save_name TEXT,"
                + "create_date TEXT,"
                + "page_num INTEGER,"
                + "url TEXT,"
                + "page_name TEXT" + ")";
        db.execSQL(createSql);

        // Create t_company
        String createTCompanySql = "CREATE TABLE IF NOT EXISTS " + CompanyTable.TABLE_NAME
                + " (" + CompanyTable.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CompanyTable.COL_NAME + " TEXT, " + CompanyTable.COL_URL + " TEXT)";
        // Builds the same statement as CompanyTable.CREATE_TABLE, from that class's constants.
        db.execSQL(createTCompanySql);

        // Create t_download_item
        String createDownloadItemSql = "CREATE TABLE IF NOT EXISTS t_download_item ("
                + "item_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "book_id TEXT,"
                + "book_title TEXT,"
                + "item_status INTEGER,"
                + "item_type INTEGER,"
                + "sort_no INTEGER,"
                + "item_url TEXT,"
                + "item_name_file TEXT" + ")";
        db.execSQL(createDownloadItemSql);

        // Create  t_download_category
        String createTDownloadCategorySql = "CREATE TABLE IF NOT EXISTS  t_download_category ("
                + "download_id INTEGER, "
                + "category_id INTEGER, "
                + "PRIMARY KEY(download_id, category_id)"
                + ")";
        // As with books, a download can be in several categories but in each only once; the
        // insert-or-ignore and update-or-ignore calls in DownloadCategoryDbAccess depend on this
        // key.
        db.execSQL(createTDownloadCategorySql);

        // Create Download Queue table
        String createDownloadQueueSql = "CREATE TABLE IF NOT EXISTS t_download_queue ("
                + "download_id INTEGER PRIMARY KEY, "
                + "book_id INTEGER,"
                + "download_url TEXT,"
                + "file_path TEXT,"
                + "sort_number INTEGER,"
                + "is_stopped INTEGER,"
                + "is_downloaded INTEGER"
                + ")";
        db.execSQL(createDownloadQueueSql);
    }

    /**
     * Leaves the schema as it is and only records that an upgrade happened and which version it
     * replaced. Both values are written to preferences at once, so the flag survives even if the
     * conversion does not run in this process.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mIsUpgrade = true;
        mOldVersion = oldVersion;
        SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(UPGRADE_FLAG, mIsUpgrade)
                .putInt(UPGRADE_OLD_VERSION, mOldVersion)
                .apply();
    }

    /**
     * True from an onUpgrade, in this run or an earlier one, until clearUpgradeFlag is called.
     */
    public boolean isUpgrade() {
        return mIsUpgrade;
    }

    /**
     * Resets both fields and removes every key in the preference file named after TAG.
     */
    public void clearUpgradeFlag() {
        mIsUpgrade = false;
        mOldVersion = DATABASE_VERSION;

        SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Load all book_info, favorite, sticky_note.
     *
     * @return list
     */
    public List<IDbInfo> loadDatabase() {
        // Books must load before favorites, because loadFavorites matches each favorite's s_id
        // against mBooksList. The lists are cleared first so that a repeated call starts fresh;
        // the returned list holds books, then favorites, then sticky notes.
        mBooksList.clear();
        mFavoritesList.clear();
        mStickyNotesList.clear();

        loadBooks();
        loadFavorites();
        loadStickyNotes();

        // add into list
        List<IDbInfo> list = new ArrayList<>();
        list.addAll(mBooksList);
        list.addAll(mFavoritesList);
        list.addAll(mStickyNotesList);
        return list;
    }

    /**
     * Clear all table in database.
     */
    @SuppressWarnings("all")
    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Tables that onCreate does not recreate are dropped too. t_favorite and t_mybook appear
        // in both lists, which does no harm because IF EXISTS turns the second drop into a no-op.
        String[] deprecateTableNames = {
                "t_catalog_list",
                "t_catalog_attribute",
                "t_favorite",
                "t_alltext",
                "t_mybook",
                "t_fusen",
                "t_catalog_credential"
        };
        for (String tableName : deprecateTableNames) {
            String sql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sql);
            Log.d(TAG, "[clearAll] delete table " + tableName);
        }

        // Clear table
        String[] tableNames = {
                "t_mybook",
                "t_category",
                " t_book_category",
                "t_favorite",
                CompanyTable.TABLE_NAME,
                "t_download_item",
                " t_download_category",
                "t_download_queue",
        };
        for (String tableName : tableNames) {
            String sql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sql);
            Log.d(TAG, "[clearAll] delete table " + tableName);
        }
        // Recreates only the current schema, so every current table ends up empty.
        onCreate(db);
    }

    // load information in mylist
    @SuppressWarnings("all")
    private void loadBooks() {
        // Builds one BookInfo per t_catalog_attribute row and takes sort numbers from t_mybook. It
        // then renumbers the books from 1, in descending order of that number.
        SQLiteDatabase db = this.getReadableDatabase();

        // load t_catalog_attribute
        Cursor cursor = db.rawQuery("select * from t_catalog_attribute", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String folderPath = cursor.getString(cursor.getColumnIndex("folder_path"));
                String urlPath = cursor.getString(cursor.getColumnIndex("url_path"));
                String pageView = cursor.getString(cursor.getColumnIndex("pageview_dir"));

                // A row with neither a local folder nor a URL is skipped. Inside a do-while,
                // continue still runs moveToNext, so the loop goes on with the next row.
                if (TextUtils.isEmpty(folderPath) && TextUtils.isEmpty(urlPath)) {
                    continue;
                }

                BookInfo book = new BookInfo();
                book.mBookId = cursor.getInt(cursor.getColumnIndex("s_id"));
                book.mStorageType = cursor.getInt(cursor.getColumnIndex("storage_type"));
                // Defaults used when the folder is missing or no URL is given; a sort number of -1
                // places books missing from t_mybook after every numbered one.
                book.mOnlineUrl = "";
                book.mFolderPath = "";
                book.mUniqueKey = cursor.getString(cursor.getColumnIndex("unique_key"));
                book.mSortNumber = -1;

                if (!TextUtils.isEmpty(folderPath)) {
                    File folder = new File(folderPath);
                    // A folder_path that names a file is used as it is, and an existing directory
                    // gets the page-view subfolder joined onto it. A path that does not exist
                    // leaves mFolderPath empty.
                    if (folder.exists() && folder.isFile()) {
                        book.mFolderPath = folder.getPath();
                    } else {
                        if (folder.exists()) {
                            book.mFolderPath =
                                    CommonUtils.joinPaths(folder.getPath(), pageView);
                        }
                    }
                }

                if (!TextUtils.isEmpty(urlPath))
                    book.mOnlineUrl = CommonUtils.joinPaths(urlPath, pageView);
                mBooksList.add(book);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        // load t_mybook
        cursor = db.rawQuery("select * from t_mybook", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("s_id"));
                int sortNo = cursor.getInt(cursor.getColumnIndex("sort_no"));

                // A linear search: only the first book with this id gets the number, and ids with
                // no matching book are ignored.
                for (BookInfo book : mBooksList) {
                    if (id == book.mBookId) {
                        book.mSortNumber = sortNo;
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        // Sort with sorting number
        Collections.sort(mBooksList, new Comparator<BookInfo>() {
            @Override
            public int compare(BookInfo b1, BookInfo b2) {
                // The arguments are swapped so the sort is descending, and Collections.sort is
                // stable, so equal numbers keep their load order. For example, numbers 5, -1 and 3
                // sort as 5, 3, -1, which the loop below renumbers to 1, 2, 3.
                return Integer.valueOf(b2.mSortNumber).compareTo(b1.mSortNumber);
            }
        });

        // Start from 1
        for (int i = 0; i < mBooksList.size(); i++) {
            BookInfo book = mBooksList.get(i);
            book.mSortNumber = i + 1;
        }
    }

    // load information in favorite
    @SuppressWarnings("all")
    private void loadFavorites() {
        // Each t_favorite row becomes a FavoriteInfo whose key, URL and local path come from the
        // book with the same s_id. When no book matches, those three stay null, and that
        // favorite's getValues later throws.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from t_favorite", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                FavoriteInfo favorite = new FavoriteInfo();
                int id = cursor.getInt(cursor.getColumnIndex("s_id"));
                for (BookInfo book : mBooksList) {
                    if (id == book.mBookId) {
                        favorite.mUniqueKey = book.mUniqueKey;
                        favorite.mUrl = book.mOnlineUrl;
                        favorite.mPath =
                                new File(mContext.getExternalFilesDir(null), favorite.mUniqueKey).getPath();
                        break;
                    }
                }
                favorite.mPageNumber = cursor.getInt(cursor.getColumnIndex("page"));
                favorite.mCreateDate = cursor.getString(cursor.getColumnIndex("create_date"));
                favorite.mBookTitle = cursor.getString(cursor.getColumnIndex("save_name"));
                mFavoritesList.add(favorite);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
    }

    // load information in sticky_note
    private void loadStickyNotes() {
        // Reads t_fusen rows and pairs each one with its stored size and position. Parsing throws
        // out of the method when an entry has fewer than four parts or a non-numeric part; the
        // finally block still closes the cursor.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from t_fusen", null);
        SharedPreferences prefs = mContext.getSharedPreferences("FusenInformation", Context.MODE_PRIVATE);
        try {
        if (cursor != null && cursor.moveToFirst()) {
            do {
                StickyNoteInfo note = new StickyNoteInfo();
                note.mPageNumber = cursor.getInt(cursor.getColumnIndex("page"));
                note.mColor = cursor.getInt(cursor.getColumnIndex("color"));
                note.mText = cursor.getString(cursor.getColumnIndex("save_name"));
                note.mUniqueKey = cursor.getString(cursor.getColumnIndex("unique_key"));
                // Each note's size and position are stored under its s_id as "width,height,x,y",
                // e.g. "200,150,10.5,20.0" gives width 200, height 150, x 10.5, y 20.0. A note
                // with no stored entry is skipped.
                String params = prefs.getString(String.valueOf(cursor.getInt(cursor.getColumnIndex("s_id"))), "");
                if (TextUtils.isEmpty(params)) {
                    // continue goes to the do-while condition and on to the next row, so this note
                    // is never added.
                    continue;
                }
                String[] split = params.split(",");
                note.mWidth = Integer.parseInt(split[0]);
                note.mHeight = Integer.parseInt(split[1]);
                note.mX = Float.parseFloat(split[2]);
                note.mY = Float.parseFloat(split[3]);

                mStickyNotesList.add(note);
            } while (cursor.moveToNext());
        }
        } finally {
        if (cursor != null)
            cursor.close();
        }
    }

    /**
     * Load last reading book.
     */
    public void loadReadingBook() {
        // Turns the last-read book stored in the "pre" preferences into a path and a page number
        // in "shared_data", with the page defaulting to 1. A storage value of 0 or less, including
        // when nothing is stored, does nothing.
        SharedPreferences pre = mContext.getSharedPreferences("pre", Context.MODE_PRIVATE);
        int storage = pre.getInt("storage", 0);
        if (storage > 0) {
            String path;
            // Storage 1 gives a path made of the stored URL joined with the stored directory. Any
            // other positive value gives the external files folder named by the stored key.
            if (storage == 1) {
                path = CommonUtils.joinPaths(pre.getString("url", ""), pre.getString("dir", ""));
            } else {
                String key = pre.getString("key", "");
                path = new File(mContext.getExternalFilesDir(null), key).getPath();
            }

            // Get page
            int page = pre.getInt("page", 1);

            // Clear old preferences
            pre.edit().clear().apply();

            // Update default information
            SharedPreferences prefs = mContext.getSharedPreferences("shared_data", Context.MODE_PRIVATE);
            // The old preferences were cleared above, so a later call sees storage 0 and does
            // nothing. The path and page written here overwrite any book and page already stored.
            prefs.edit()
                    .putString("book", path)
                    .putInt("page", page)
                    .apply();
        }
    }

    /**
     * A book read from t_catalog_attribute that converts into a t_mybook row. mSortNumber holds
     * the 1-based rank set by loadBooks and is written as both book_id and sort_no.
     */
    private class BookInfo implements IDbInfo {
        int mBookId;
        int mSortNumber;
        int mStorageType;
        String mFolderPath;
        String mUniqueKey;
        String mOnlineUrl;

        @Override
        public String getTableName() {
            return "t_mybook";
        }

        @Override
        public ContentValues getValues() throws Exception {
            // Returns null when no row should be written: for storage type 1, and when neither the
            // recorded path nor the external folder exists.
            ContentValues values = null;

            // If book is online, can not download
            if (mStorageType == 1) {
                return null;
            }

            File checkFolder = new File(mFolderPath);
            File externalFolder = new File(mContext.getExternalFilesDir(null), mUniqueKey);

            // File not exist
            if (!checkFolder.exists() && !externalFolder.exists()) {
                return null;
            }

            values = new ContentValues();
            // The metadata branch runs when either location is a directory. Otherwise the book is
            // a single file and gets a minimal row with status 9 that keeps its recorded path.
            if ((checkFolder.exists() && checkFolder.isDirectory())
                    || (externalFolder.exists() && externalFolder.isDirectory())) {

                // Move folder
                if (checkFolder.exists() && !checkFolder.renameTo(externalFolder)) {
                    FileUtils.copyDirectory(checkFolder, externalFolder);
                }

                String bookPath = externalFolder.getPath();
                String filePath = CommonUtils.joinPaths(bookPath, Constant.BOOK_BASIC_PATH);
                // Book metadata is read from the JSON file at BOOK_BASIC_PATH inside the target
                // folder; a missing key makes the JSON getters throw out of getValues.
                JSONObject json = new JSONObject(CommonUtils.readFile(filePath));
                String downloadFName = json.getString("dl_filename");

                // book_id is the sort rank, not the source s_id, so the ids run from 1 to n in
                // display order.
                values.put("book_id", mSortNumber);
                values.put("book_title", json.getString("title"));
                values.put("view_thum_page", 0);
                values.put("storage_type", 0);
                values.put("tpl_version", json.getString("tpl_ver"));
                values.put("url_path", mOnlineUrl);
                values.put("unique_key", json.getString("uni_id"));
                values.put("pageview_dir", "");
                values.put("sort_no", mSortNumber);
                values.put("book_version", json.getInt("ver_num"));
                values.put("folder_path", bookPath);
                values.put("create_date", json.getString("timestamp"));
                values.put("preset_data", 0);
                values.put("total_page", json.getInt("total_page"));
                values.put("book_status", 8);
                values.put("book_download_url", CommonUtils.joinPaths(mOnlineUrl, downloadFName));
                values.put("book_file_name", downloadFName);
                values.put("book_size", json.getLong("dl_size"));
                values.put("download_num", json.getInt("dl_num"));
            } else {
                values.put("book_id", mSortNumber);
                values.put("book_title", mUniqueKey);
                values.put("view_thum_page", 0);
                values.put("storage_type", 0);
                values.put("tpl_version", "");
                values.put("url_path", "");
                values.put("unique_key", "");
                values.put("pageview_dir", "");
                values.put("sort_no", mSortNumber);
                values.put("book_version", "");
                values.put("folder_path", mFolderPath);
                values.put("create_date", "");
                values.put("preset_data", 0);
                values.put("total_page", "");
                values.put("book_status", 9);
                values.put("book_download_url", "");
                values.put("book_file_name", "");
                values.put("book_size", 0);
                values.put("download_num", 0);
            }

            return values;
        }
    }

    /**
     * A favorite page that converts into a t_favorite row, whose page_name is that page's entry in
     * the book's page-list file.
     */
    private class FavoriteInfo implements IDbInfo {
        String mUniqueKey;
        int mPageNumber;
        String mUrl;
        String mCreateDate;
        String mBookTitle;
        String mPath;

        @Override
        public String getTableName() {
            return "t_favorite";
        }

        @Override
        public ContentValues getValues() throws Exception {
            ContentValues values = new ContentValues();

            values.put("book_id", mUniqueKey);
            values.put("book_title", mBookTitle);
            values.put("create_date", mCreateDate);
            values.put("page_num", mPageNumber);

            // pageFile stays null only when the favorite has neither a URL nor an existing local
            // folder, and in that case getValues throws.
            String pageFile = null;
            if (!TextUtils.isEmpty(mUrl)) {
                values.put("url", mUrl);
                pageFile = CommonUtils.joinPaths(mUrl, Constant.BOOK_PAGE_PATH);
            } else {
                values.put("url", "");
            }

            // This check comes after the URL check, so an existing local copy wins as the source
            // of the page text; the URL is still stored in the url column.
            if (!TextUtils.isEmpty(mPath) && new File(mPath).exists()) {
                values.put("save_name", mPath);
                pageFile = CommonUtils.joinPaths(mPath, Constant.BOOK_PAGE_PATH);
            } else {
                values.put("save_name", "");
            }

            if (pageFile != null) {
                String text = "";
                // Empty results are not cached, so a failed read or download is tried again for
                // the next favorite of the same book.
                if (mTextCache.containsKey(pageFile)) {
                    text = mTextCache.get(pageFile);
                } else {
                    if (CommonUtils.isViewBookOnline(pageFile)) {
                        text = CommonUtils.downloadTxtData(pageFile);
                        if (!TextUtils.isEmpty(text))
                            mTextCache.put(pageFile, text);
                    } else {
                        text = CommonUtils.readFile(pageFile);
                        if (!TextUtils.isEmpty(text))
                            mTextCache.put(pageFile, text);
                    }
                }

                JSONArray jsonArray = new JSONArray(text);
                // Page numbers start at 1, so page 1 reads index 0. A page of 0, or one past the
                // end of the array, makes getJSONObject throw.
                JSONObject jsonObject = jsonArray.getJSONObject(mPageNumber - 1);
                String pageName = jsonObject.getString("text");
                values.put("page_name", pageName);
            } else {
                throw new Exception();
            }

            return values;
        }
    }

    /**
     * A sticky note that converts into a t_sticky_note row. Color code 1 maps to the red resource,
     * 2 to blue, and any other code to yellow.
     */
    private class StickyNoteInfo implements IDbInfo {
        int mPageNumber;
        int mColor;
        String mText;
        String mUniqueKey;
        int mWidth;
        int mHeight;
        float mX;
        float mY;

        @Override
        public String getTableName() {
            return "t_sticky_note";
        }

        @Override
        public ContentValues getValues() {
            ContentValues values = new ContentValues();
            // The cast keeps only the low 32 bits of the millisecond clock, so the id can be
            // negative. The id is raised past the previous one so that notes converted in the same
            // millisecond get distinct ids.
            long stickyId = Math.max(Calendar.getInstance().getTimeInMillis(), mLastStickyId + 1);
            mLastStickyId = stickyId;
            values.put("sticky_id", (int) stickyId);
            values.put("page_number", mPageNumber);
            values.put("sticky_content", mText);

            switch (mColor) {
                case 1:
                    values.put("sticky_color", ActivityCompat.getColor(mContext, R.color.viewdb_sticky_note_red));
                    break;

                case 2:
                    values.put("sticky_color", ActivityCompat.getColor(mContext, R.color.viewdb_sticky_note_blue));
                    break;

                case 3:
                default:
                    values.put("sticky_color", ActivityCompat.getColor(mContext, R.color.viewdb_sticky_note_yellow));
                    break;
            }

            // The date is the time of conversion, formatted for the device's default locale, not
            // the date the note was first made.
            values.put("create_date", DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));
            values.put("book_id", mUniqueKey);
            // The position and size come from the preference entry parsed in loadStickyNotes.
            values.put("origin_x", mX);
            values.put("origin_y", mY);
            values.put("size_width", mWidth);
            values.put("size_height", mHeight);

            return values;
        }
    }
    //endregion
}
