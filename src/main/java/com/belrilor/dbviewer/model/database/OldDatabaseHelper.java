/*
 * Reads the old AppInfo.db database and turns its book, favorite and sticky-note rows into IDbInfo
 * records. Each record names a target table and builds that table's ContentValues. loadDatabase
 * fills three lists in a fixed order, because favorites find their book in the book list loaded
 * before them, and then returns all three as one list. Column values are only computed when a
 * record's getValues is called, and that call may move book folders on disk, read book JSON or
 * download page text. A SharedPreferences flag records whether SQLiteOpenHelper ever upgraded the
 * database, and clearAll drops the old tables and resets that flag.
 */
package com.belrilor.dbviewer.model.database;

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
 * 旧DBからデータを読み込むヘルパー
 */
public class OldDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = OldDatabaseHelper.class.getSimpleName();

    // AppInfo.dbの設定情報
    private static final int DATABASE_VERSION = 200;
    private static final String DATABASE_NAME = "AppInfo.db";
    /**
     * Key in the preferences file named after TAG that keeps whether onUpgrade ran, so the answer
     * survives later runs in which the stored version already equals DATABASE_VERSION.
     */
    private static final String UPGRADE_FLAG = "UPGRADE_FLAG";

    /**
     * Application context, also used by the inner record classes for the external files dir and
     * color resources.
     */
    private Context mContext;

    /**
     * Filled by loadDatabase; loadFavorites also searches mBooksList by s_id.
     */
    private List<BookInfo> mBooksList;
    private List<FavoriteInfo> mFavoritesList;
    private List<StickyNoteInfo> mStickyNotesList;

    /**
     * Page index text keyed by the full path or URL of the page file, shared by every FavoriteInfo
     * of this helper so favorites of the same book read or download it once. Only non-empty text
     * is stored, so a failed read is tried again by the next favorite.
     */
    private Map<String, String> mTextCache;

    private boolean mIsUpgrade;

    /**
     * Last sticky_id handed out by StickyNoteInfo.getValues; starts at 0 and only grows within one
     * helper instance.
     */
    private long mLastStickyId;

    public OldDatabaseHelper(Context context) {
        // SQLiteOpenHelper opens the file lazily, so onUpgrade runs on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context.getApplicationContext();

        mBooksList = new ArrayList<>();
        mFavoritesList = new ArrayList<>();
        mStickyNotesList = new ArrayList<>();

        mTextCache = new HashMap<>();

        SharedPreferences pref = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The persisted flag is read here because after a past upgrade the stored version already
        // matches and onUpgrade will not run again.
        mIsUpgrade = pref.getBoolean(UPGRADE_FLAG, false);
    }

    /**
     * Creates nothing, so a newly created file holds no tables and the upgrade flag stays false.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    /**
     * Leaves the schema untouched and only records that an older AppInfo.db with a lower version
     * was found; apply writes the flag asynchronously.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mIsUpgrade = true;
        mContext.getSharedPreferences(OldDatabaseHelper.class.getSimpleName(), Context.MODE_PRIVATE)
                .edit()
                .putBoolean(UPGRADE_FLAG, mIsUpgrade)
                .apply();
    }

    /**
     * アップグレード済みかどうか取得
     */
    public boolean isUpgrade() {
        // Before any database access this only shows what an earlier run stored; once onUpgrade
        // has run in this instance it returns true.
        return mIsUpgrade;
    }

    /**
     * 旧KDBの内容をロード.
     */
    public List<IDbInfo> loadDatabase() {
        // Clearing first keeps repeated calls from returning the same rows twice.
        mBooksList.clear();
        mFavoritesList.clear();
        mStickyNotesList.clear();

        // Books must load before favorites, which copy their unique key, URL and path from the
        // matching entry in mBooksList.
        loadBooks();
        loadFavorites();
        loadStickyNotes();

        // Result order is all books, then all favorites, then all sticky notes.
        List<IDbInfo> store = new ArrayList<>();
        store.addAll(mBooksList);
        store.addAll(mFavoritesList);
        store.addAll(mStickyNotesList);
        return store;
    }

    /**
     * 全テーブルを削除.
     */
    public void clearAll() {
        // If the database was not opened yet, this call runs onCreate or onUpgrade first, and any
        // flag set there is reset after the drops.
        SQLiteDatabase db = getWritableDatabase();
        String[] tableNames = {
                "t_catalog_list",
                "t_catalog_attribute",
                "t_favorite",
                "t_alltext",
                "t_mybook",
                "t_fusen",
                "t_catalog_credential"
        };
        for (String tableName : tableNames) {
            // IF EXISTS lets the loop continue when some of the tables are absent.
            String sql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sql);
            Log.d(TAG, "[clearAll] delete table " + tableName);
        }

        // Clears the whole preferences file, removing the flag; the stored database version stays
        // at DATABASE_VERSION, so onUpgrade does not set it again.
        mIsUpgrade = false;
        mContext.getSharedPreferences(OldDatabaseHelper.class.getSimpleName(), Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * KDB内の書籍情報をロード.
     */
    private void loadBooks() {
        SQLiteDatabase db = getReadableDatabase();
        // Every attribute row is read; rows with neither a folder path nor a URL path are skipped
        // below.
        Cursor cursor = db.rawQuery("select * from t_catalog_attribute", null);
        // 単書情報をロード
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String folderPath = cursor.getString(cursor.getColumnIndex("folder_path"));
                    String urlPath = cursor.getString(cursor.getColumnIndex("url_path"));
                    String dir = cursor.getString(cursor.getColumnIndex("pageview_dir"));

                    if (TextUtils.isEmpty(folderPath) && TextUtils.isEmpty(urlPath)) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so the
                        // cursor still advances.
                        continue;
                    }

                    BookInfo book = new BookInfo();
                    book.mBookId = cursor.getInt(cursor.getColumnIndex("s_id"));
                    book.mStorageType = cursor.getInt(cursor.getColumnIndex("storage_type"));
                    book.mOnlineUrl = "";
                    book.mFolderPath = "";
                    book.mUniqueKey = cursor.getString(cursor.getColumnIndex("unique_key"));
                    // -1 marks a book with no t_mybook row, which sorts it after all books that
                    // have one.
                    book.mSortNumber = -1;

                    // A folder_path that is a file is kept as is, an existing directory gets
                    // pageview_dir appended, and a path that does not exist leaves mFolderPath
                    // empty.
                    if (!TextUtils.isEmpty(folderPath)) {
                        File dNew = new File(folderPath);
                        if (dNew.exists() && dNew.isFile()) {
                            book.mFolderPath = dNew.getPath();
                        } else if (dNew.exists()) {
                            book.mFolderPath = CommonUtils.joinPaths(dNew.getPath(), dir);
                        }
                    }
                    if (!TextUtils.isEmpty(urlPath)) {
                        // The online location is the URL path joined with pageview_dir, and it is
                        // kept for local books too.
                        book.mOnlineUrl = CommonUtils.joinPaths(urlPath, dir);
                    }

                    mBooksList.add(book);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // 単書毎の並び順を取得
        cursor = db.rawQuery("select * from t_mybook", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int bookId = cursor.getInt(cursor.getColumnIndex("s_id"));
                    int sortNo = cursor.getInt(cursor.getColumnIndex("sort_no"));
                    // Linear search; a t_mybook row whose s_id matches no loaded book is ignored,
                    // and when several rows share an s_id the last one read wins.
                    for (BookInfo book : mBooksList) {
                        if (bookId == book.mBookId) {
                            book.mSortNumber = sortNo;
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // 並び順を反映
        Collections.sort(mBooksList, new Comparator<BookInfo>() {
            @Override
            public int compare(BookInfo o1, BookInfo o2) {
                // Descending by sort_no, so the highest old number comes first and books left at
                // -1 go to the end; Collections.sort is stable, so ties keep load order.
                return Integer.valueOf(o2.mSortNumber).compareTo(o1.mSortNumber);
            }
        });
        // Renumbers from 1 in sorted order. Example: sort_no 7, 3 and a missing one (-1) become 1,
        // 2 and 3.
        for (int index = 0; index < mBooksList.size(); index++) {
            mBooksList.get(index).mSortNumber = index + 1;
        }
    }

    /**
     * お気に入りデータをロードする
     */
    private void loadFavorites() {
        SQLiteDatabase db = getReadableDatabase();
        // Each favorite row becomes a record even when its s_id matches no book; then its unique
        // key, URL and path stay null.
        Cursor cursor = db.rawQuery("select * from t_favorite", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    FavoriteInfo favorite = new FavoriteInfo();

                    int bookId = cursor.getInt(cursor.getColumnIndex("s_id"));
                    for (BookInfo book : mBooksList) {
                        if (bookId == book.mBookId) {
                            favorite.mUniqueKey = book.mUniqueKey;
                            // The URL is copied for every matched book, but the local path is set
                            // only when storage type is not 1, so online favorites keep mPath
                            // null.
                            favorite.mUrl = book.mOnlineUrl;
                            // For local books, points to the directory under the external files
                            // dir where BookInfo.getValues moves them.
                            if (book.mStorageType != 1) {
                                favorite.mPath = new File(mContext.getExternalFilesDir(null), favorite.mUniqueKey).getPath();
                            }
                            break;
                        }
                    }

                    favorite.mPageNumber = cursor.getInt(cursor.getColumnIndex("page"));
                    favorite.mCreateDate = cursor.getString(cursor.getColumnIndex("create_date"));
                    // In this table save_name holds the title, while FavoriteInfo.getValues writes
                    // the local path into its own save_name column.
                    favorite.mBookTitle = cursor.getString(cursor.getColumnIndex("save_name"));

                    mFavoritesList.add(favorite);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 付箋データをロードする.
     */
    private void loadStickyNotes() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from t_fusen", null);
        // Size and position come from a separate preferences file keyed by the note's s_id, not
        // from the table.
        SharedPreferences sp = mContext.getSharedPreferences("FusenInformation", Context.MODE_PRIVATE);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    StickyNoteInfo sticky = new StickyNoteInfo();
                    sticky.mPageNumber = cursor.getInt(cursor.getColumnIndex("page"));
                    sticky.mColor = cursor.getInt(cursor.getColumnIndex("color"));
                    sticky.mText = cursor.getString(cursor.getColumnIndex("save_name"));
                    sticky.mUniqueKey = cursor.getString(cursor.getColumnIndex("unique_key"));

                    int id = cursor.getInt(cursor.getColumnIndex("s_id"));
                    String remark = sp.getString(String.valueOf(id), "");
                    // Each s_id needs a "width,height,x,y" entry in FusenInformation. A note with a
                    // missing or short entry is skipped.
                    String[] remarks = remark.split(",");
                    if (remarks.length < 4) {
                        continue;
                    }
                    // Fields past the fourth are ignored; a field that is not a number throws
                    // NumberFormatException out of this method.
                    sticky.mWidth = Integer.parseInt(remarks[0]);
                    sticky.mHeight = Integer.parseInt(remarks[1]);
                    sticky.mX = Float.parseFloat(remarks[2]);
                    sticky.mY = Float.parseFloat(remarks[3]);

                    mStickyNotesList.add(sticky);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 直前に閲覧していた単書を示すデータをロードする.
     */
    public void loadReadingBook() {
        // Storage 0 or no stored value means no book was open, and nothing is changed.
        SharedPreferences pref = mContext.getSharedPreferences("pre", Context.MODE_PRIVATE);
        int storageType = pref.getInt("storage", 0);
        if (storageType > 0) {
            String bookPath;
            if (storageType == 1) { // オンライン
                String url = pref.getString("url", "");
                String dir = pref.getString("dir", "");
                bookPath = CommonUtils.joinPaths(url, dir);
            } else { // ローカル
                String uniqueKey = pref.getString("key", "");
                // Local books are looked up under the external files dir by unique key, where
                // BookInfo.getValues moves book folders.
                File dir = new File(mContext.getExternalFilesDir(null), uniqueKey);
                bookPath = dir.getPath();
            }
            // The page defaults to 1 when none is stored.
            int pageNum = pref.getInt("page", 1);

            // SharedPreferencesを削除
            pref.edit().clear().apply();

            // SharedPreferencesを再登録
            SharedPreferences prefs = mContext.getSharedPreferences("shared_data", Context.MODE_PRIVATE);
            // Because "pre" was just cleared, a later call finds storage 0 and does not overwrite
            // the value written here.
            prefs.edit()
                    .putString("book", bookPath)
                    .putInt("page", pageNum)
                    .apply();
        }
    }

    /**
     * t_mybook用のクラス.
     */
    private class BookInfo implements IDbInfo {

        /**
         * Values from t_catalog_attribute; mSortNumber is the 1-based position assigned at the end
         * of loadBooks.
         */
        int mBookId;
        int mStorageType;
        String mOnlineUrl;
        String mFolderPath;
        String mUniqueKey;
        int mSortNumber;

        @Override
        public String getTableName() {
            return "t_mybook";
        }

        @Override
        public ContentValues getValues() {
            // Online books produce null instead of a row.
            if (mStorageType == 1) {
                // online
                return null;
            } else {
                // offline
                File dOld = new File(mFolderPath);
                File dNew = new File(mContext.getExternalFilesDir(null), mUniqueKey);
                ContentValues values = null;
                try {
                    // If neither the old nor the new folder exists, the result stays null.
                    if (dOld.exists() || dNew.exists()) {
                        values = new ContentValues();
                        // When either location is a directory, the book JSON at BOOK_BASIC_PATH
                        // under the new folder fills a row with status 8; when only a plain file
                        // exists, a placeholder row with status 9 and the unique key as title is
                        // built.
                        if ((dOld.exists() && dOld.isDirectory())
                                || (dNew.exists() && dNew.isDirectory())) {
                            if (dOld.exists()) {
                                // A rename is tried first and the tree is copied only when it
                                // fails; the old folder is then left in place.
                                if (!dOld.renameTo(dNew)) {
                                    FileUtils.copyDirectory(dOld, dNew);
                                }
                            }
                            String bookPath = dNew.getPath();
                            String data = CommonUtils.readFile(CommonUtils.joinPaths(
                                    bookPath, Constant.BOOK_BASIC_PATH));
                            JSONObject obj = new JSONObject(data);
                            String fileName = obj.getString("dl_filename");

                            // book_id and sort_no both take the renumbered position, not the old
                            // s_id.
                            values.put("book_id", mSortNumber);
                            values.put("book_title", obj.getString("title"));
                            values.put("view_thum_page", 0);
                            values.put("storage_type", 0);
                            values.put("tpl_version", obj.getString("tpl_ver"));
                            values.put("url_path", mOnlineUrl);
                            values.put("unique_key", obj.getString("uni_id"));
                            values.put("pageview_dir", "");
                            values.put("sort_no", mSortNumber);
                            values.put("book_version", obj.getInt("ver_num"));
                            values.put("folder_path", bookPath);
                            values.put("create_date", obj.getString("timestamp"));
                            values.put("preset_data", 0);
                            values.put("total_page", obj.getInt("total_page"));
                            values.put("book_status", 8);
                            // The download URL appends dl_filename to the online URL, which
                            // already includes pageview_dir.
                            values.put("book_download_url", CommonUtils.joinPaths(mOnlineUrl, fileName));
                            values.put("book_file_name", fileName);
                            values.put("book_size", obj.getLong("dl_size"));
                            values.put("download_num", obj.getInt("dl_num"));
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
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing JSON key or an unreadable file, is printed,
                    // and whatever values holds at that point is returned.
                    e.printStackTrace();
                }
                return values;
            }
        }
    }

    /**
     * t_favorite用のクラス.
     */
    private class FavoriteInfo implements IDbInfo {

        /**
         * mBookTitle comes from the favorite row itself; the URL, path and unique key come from
         * the matched book.
         */
        String mBookTitle;
        String mCreateDate;
        int mPageNumber;
        String mUrl;
        String mPath;
        String mUniqueKey;

        @Override
        public String getTableName() {
            return "t_favorite";
        }

        @Override
        public ContentValues getValues() {
            ContentValues values = new ContentValues();
            // book_id takes the unique key string, not the numeric s_id.
            values.put("book_id", mUniqueKey);
            values.put("book_title", mBookTitle);
            values.put("create_date", mCreateDate);
            values.put("page_num", mPageNumber);

            String pageData = null;
            String indexData;
            if (!TextUtils.isEmpty(mUrl)) {
                values.put("url", mUrl);
                indexData = CommonUtils.joinPaths(mUrl, Constant.BOOK_PAGE_PATH);
            } else {
                values.put("url", "");
                indexData = null;
            }

            // When both a URL and a local path exist, the local page file wins because indexData
            // is overwritten here.
            if (!TextUtils.isEmpty(mPath)) {
                values.put("save_name", mPath);
                indexData = CommonUtils.joinPaths(mPath, Constant.BOOK_PAGE_PATH);
            } else {
                values.put("save_name", "");
            }

            if (indexData != null) {
                // ページ文字列を取得
                try {
                    // A cache hit skips reading; empty text is never cached, so it is read again
                    // next time.
                    if (mTextCache.containsKey(indexData)) {
                        pageData = mTextCache.get(indexData);
                    } else {
                        if (CommonUtils.isViewBookOnline(indexData)) {
                            pageData = CommonUtils.downloadTxtData(indexData);
                            if (!TextUtils.isEmpty(pageData)) {
                                mTextCache.put(indexData, pageData);
                            }
                        } else {
                            pageData = CommonUtils.readFile(indexData);
                            if (!TextUtils.isEmpty(pageData)) {
                                mTextCache.put(indexData, pageData);
                            }
                        }
                    }

                    JSONArray array = new JSONArray(pageData);
                    // Page numbers are 1-based: page 3 reads array element 2. An out-of-range
                    // page, unparsable text or a missing "text" key throws and falls back to the
                    // numeric name.
                    JSONObject item = array.getJSONObject(mPageNumber - 1);
                    String title = item.getString("text");
                    values.put("page_name", title);
                } catch (Exception e) {
                    // The fallback page name is the page number as text, for example "3".
                    values.put("page_name", String.valueOf(mPageNumber));
                }
            } else {
                values.put("page_name", String.valueOf(mPageNumber));
            }
            return values;
        }
    }

    /**
     * t_sticky_note用のクラス.
     */
    private class StickyNoteInfo implements IDbInfo {

        /**
         * Values from t_fusen plus width, height and position parsed from FusenInformation.
         */
        int mPageNumber;
        String mText;
        int mColor;
        int mWidth;
        int mHeight;
        float mX;
        float mY;
        String mUniqueKey;

        @Override
        public String getTableName() {
            // Rows read from t_fusen are written as rows of this table.
            return "t_sticky_note";
        }

        @Override
        public ContentValues getValues() {
            ContentValues values = new ContentValues();
            // Keeps only the low 32 bits of a time-based id, so the id can be negative. The id is
            // raised past the previous one so that notes converted in the same millisecond get
            // distinct ids.
            long stickyId = Math.max(Calendar.getInstance().getTimeInMillis(), mLastStickyId + 1);
            mLastStickyId = stickyId;
            values.put("sticky_id", (int) stickyId);
            values.put("page_number", mPageNumber);
            values.put("sticky_content", mText);
            // Old color code 1 maps to the red resource, 2 to blue and any other value to yellow;
            // the stored value is the resolved color int, not the code.
            switch (mColor) {
                case 1:
                    values.put("sticky_color",
                            ActivityCompat.getColor(mContext, R.color.viewdb_sticky_note_red));
                    break;
                case 2:
                    values.put("sticky_color",
                            ActivityCompat.getColor(mContext, R.color.viewdb_sticky_note_blue));
                    break;
                default:
                    values.put("sticky_color",
                            ActivityCompat.getColor(mContext, R.color.viewdb_sticky_note_yellow));
                    break;
            }
            // create_date is the time of conversion in the default locale format, not the note's
            // original date.
            String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
            values.put("create_date", date);
            values.put("book_id", mUniqueKey);
            // Position is stored as floats and size as ints, as parsed in loadStickyNotes.
            values.put("origin_x", mX);
            values.put("origin_y", mY);
            values.put("size_width", mWidth);
            values.put("size_height", mHeight);

            return values;
        }
    }
}
