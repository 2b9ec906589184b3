/*
 * Seeds the files, SQLite database and SharedPreferences that an older version would have left,
 * then launches the app and checks what its upgrade moved. oldBook writes one book folder under
 * internal files. oldDatabase writes the version-100 AppInfo.db, whose favourite points at a
 * chosen s_id: 1 links it to the book, 99 to nothing. The tests check that the book folder moves
 * to external files and that favourites and sticky notes move into the new tables. They also check
 * that the last-read position moves to shared_data and that a favourite of a missing book ends the
 * migration with a failure dialog. Every test waits for DatabaseHelper.isUpgrade to turn false
 * before checking results.
 */
package com.belrilor.dbviewer.ui.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;

import com.belrilor.dbviewer.AppDriver;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.database.BookDbAccess;
import com.belrilor.dbviewer.model.database.DatabaseHelper;
import com.belrilor.dbviewer.model.database.FavoriteDbAccess;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.FavoriteEntity;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.fragment.MyBookshelfScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Job "old-data migration": the app started over the AppInfo.db (version 100) and prefs that an
 * older version left on the device, in the legacy tables DatabaseHelper.loadDatabase reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldDataMigrationTest {



    @Test
    public void startOverOldDataMovesBooksFavouritesAndStickyNotes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File oldFolder = oldBook(app);
        oldDatabase(app, oldFolder, 1);
        // FusenInformation keeps each note's geometry under its t_fusen id as comma-separated
        // numbers; entry "7" belongs to note 7, and width 200 and origin_x 10.5 are asserted after
        // migration.
        app.getSharedPreferences("FusenInformation", Context.MODE_PRIVATE).edit().putString("7", "200,150,10.5,20.0").commit();
        // The "pre" prefs hold the last book read (storage 2, key OLD001, page 3); after migration
        // shared_data holds the moved folder path and page 3.
        app.getSharedPreferences("pre", Context.MODE_PRIVATE).edit().putInt("storage", 2).putString("key", "OLD001")
                .putInt("page", 3).commit();

        AppDriver driver = AppDriver.launch();
        // The start toast must already have shown by the time launch returns, before the migration
        // wait.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.hint_convert_data_start)));
        DBViewer viewer = (DBViewer) driver.activity();
        driver.waitFor("migration", 20000, () -> !DatabaseHelper.getInstance().isUpgrade());
        driver.waitFor("bookshelf", 20000, () -> viewer.getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment) instanceof MyBookshelfScreen);

        // The folder moves from files/books/OLD001 to a folder named by the unique key under the
        // external files dir.
        File moved = new File(app.getExternalFilesDir(null), "OLD001");
        BookEntity book = new BookDbAccess().getBookUniqueKey("OLD001");
        assertEquals("Old Book", book.getBookTitle());
        assertEquals(moved.getPath(), book.getFolderPath());
        assertTrue(new File(moved, "data/book.txt").exists());
        // The old folder must be gone, so the book is moved rather than copied.
        assertFalse(oldFolder.exists());
        GridView grid = driver.find(R.id.lst_book_grid);
        // Three items: the migrated book plus the default books, as the wait label names them.
        driver.waitFor("old and default books", 20000, () -> grid.getAdapter().getCount() == 3);

        List<FavoriteEntity> favourites = new FavoriteDbAccess().getAllFavorite();
        assertEquals(1, favourites.size());
        // The favourite's page 2 yields the name "Page 2", the second entry of the seeded
        // page.txt.
        assertEquals("Page 2", favourites.get(0).getPageName());
        // saveName becomes the moved folder path, replacing the old value 'Old Book'.
        assertEquals(moved.getPath(), favourites.get(0).getSaveName());

        // Sticky notes live behind the sdk module's own DatabaseHelper, a different class from the
        // one that reports isUpgrade, hence the full name.
        SQLiteDatabase notes = com.belrilor.dbviewer.sdk.model.database.DatabaseHelper.getConnection(app).getReadableDatabase();
        // The old t_fusen save_name text, 'remember this', becomes sticky_content.
        try (Cursor cursor = notes.rawQuery("select sticky_content, size_width, origin_x from t_sticky_note where book_id = ?",
                new String[] {"OLD001"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals("remember this", cursor.getString(0));
            assertEquals(200, cursor.getInt(1));
            assertEquals(10.5, cursor.getDouble(2), 0.001);
        }
        assertEquals(moved.getPath(), app.getSharedPreferences("shared_data", 0).getString("book", null));
        assertEquals(3, app.getSharedPreferences("shared_data", 0).getInt("page", 0));
    }

    @Test
    public void startOverOldDataMovesEveryStickyNote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        oldDatabase(app, oldBook(app), 1);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("AppInfo.db"), null);
        SharedPreferences.Editor fusen = app.getSharedPreferences("FusenInformation", Context.MODE_PRIVATE).edit();
        // Ids 7 to 26 make 20 notes: note 7 already exists from oldDatabase, so only ids 8 to 26
        // are inserted, while every id gets a FusenInformation entry.
        for (int id = 7; id < 27; id++) {   // note 7 and 19 more
            if (id > 7) old.execSQL("insert into t_fusen values (?, 2, 1, 'note', 'OLD001')", new Object[] {id});
            fusen.putString(String.valueOf(id), "100,100,1.0,2.0");
        }
        // The database is closed and the prefs committed before launch, so the app reads the fully
        // seeded state.
        old.close();
        fusen.commit();

        AppDriver.launch().waitFor("migration", 20000, () -> !DatabaseHelper.getInstance().isUpgrade());

        SQLiteDatabase notes = com.belrilor.dbviewer.sdk.model.database.DatabaseHelper.getConnection(app).getReadableDatabase();
        try (Cursor cursor = notes.rawQuery("select count(*) from t_sticky_note where book_id = ?", new String[] {"OLD001"})) {
            assertTrue(cursor.moveToFirst());
            // The count checks that all 20 notes moved, not just the first.
            assertEquals(20, cursor.getInt(0));
        }
    }

    @Test
    public void aFavouriteOfAMissingBookFailsTheMigrationWithTheMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // s_id 99 matches no row in t_catalog_attribute.
        oldDatabase(app, oldBook(app), 99);   // the favourite names no book

        AppDriver driver = AppDriver.launch();
        Dialog[] failed = new Dialog[1];
        driver.waitFor("failure message", 20000, () -> {
            // Scans every dialog shown so far and keeps the last one still showing whose view
            // text, read through AppDriver.describe, contains the failure message.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && AppDriver.describe(dialog.getWindow().getDecorView())
                        .contains(app.getString(R.string.msg_convert_data_failed))) {
                    failed[0] = dialog;
                }
            }
            return failed[0] != null;
        });
        // After the positive button is pressed, isUpgrade must still be false.
        driver.click(((AlertDialog) failed[0]).getButton(Dialog.BUTTON_POSITIVE));
        assertFalse(DatabaseHelper.getInstance().isUpgrade());
    }

    /** A book folder as the old version kept it, with data/book.txt and data/page.txt. */
    private static File oldBook(Application app) throws Exception {
        // The folder sits under internal files; its path is what oldDatabase stores in
        // folder_path.
        File folder = new File(app.getFilesDir(), "books/OLD001");
        new File(folder, "data").mkdirs();
        // The book.txt JSON supplies the unique key OLD001, the title "Old Book" that is asserted
        // later, and total_page 3.
        Files.write(new File(folder, "data/book.txt").toPath(), ("{\"uni_id\":\"OLD001\",\"title\":\"Old Book\","
                + "\"tpl_ver\":\"1\",\"ver_num\":1,\"timestamp\":\"20150101000000\",\"total_page\":3,\"dl_size\":100,"
                + "\"dl_num\":1,\"dl_filename\":\"old001.zip\"}").getBytes(StandardCharsets.UTF_8));
        // page.txt gives one name for each of the 3 pages; the favourite's page 2 picks "Page 2".
        Files.write(new File(folder, "data/page.txt").toPath(), ("[{\"text\":\"Page 1\"},{\"text\":\"Page 2\"},"
                + "{\"text\":\"Page 3\"}]").getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    /** The legacy AppInfo.db (version 100): one book (s_id 1), a favourite of book favouriteOf, a sticky note. */
    private static void oldDatabase(Application app, File folder, int favouriteOf) {
        File file = app.getDatabasePath("AppInfo.db");
        // The databases directory may not exist yet in a fresh Robolectric app, and
        // openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Row 1 of t_catalog_attribute ties s_id 1 to the folder and the unique key OLD001;
        // t_mybook gives it sort_no 4, and t_catalog_list stays empty.
        db.execSQL("create table t_catalog_attribute (s_id integer primary key, folder_path text, url_path text,"
                + " pageview_dir text, storage_type integer, unique_key text)");
        db.execSQL("create table t_mybook (s_id integer, sort_no integer)");
        db.execSQL("create table t_favorite (s_id integer, page integer, create_date text, save_name text)");
        db.execSQL("create table t_fusen (s_id integer primary key, page integer, color integer, save_name text, unique_key text)");
        db.execSQL("create table t_catalog_list (s_id integer)");
        db.execSQL("insert into t_catalog_attribute values (1, ?, '', '', 0, 'OLD001')", new Object[] {folder.getPath()});
        db.execSQL("insert into t_mybook values (1, 4)");
        db.execSQL("insert into t_favorite values (?, 2, '2015/01/02 10:00', 'Old Book')", new Object[] {favouriteOf});
        db.execSQL("insert into t_fusen values (7, 2, 1, 'remember this', 'OLD001')");
        // setVersion writes the SQLite user_version that the app reads when it opens AppInfo.db.
        db.setVersion(100);
        db.close();
    }
}
