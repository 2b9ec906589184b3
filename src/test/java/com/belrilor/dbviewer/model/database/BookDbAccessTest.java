/*
 * Checks a book row round trip through BookDbAccess: a DatabaseHelper is built first on the
 * application context, a book is inserted and then read back by its unique key, and the AppInfo.db
 * file must exist afterwards.
 */
package com.belrilor.dbviewer.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrilor.dbviewer.model.entity.BookEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookDbAccessTest {

    @Test
    public void writesAndReadsABookRowInAppInfoDb() {
        new DatabaseHelper(RuntimeEnvironment.getApplication());
        BookDbAccess access = new BookDbAccess();
        // The unique key "key'1" holds a single quote, so both the insert and the lookup must cope
        // with a quote inside the key.
        access.insertBook(new BookEntity(0, "Sample", 1, 0, "1", "http://books.example/b/book/",
                "key'1", "0", 1, 1, "/tmp/b", "2026-01-01", 0, 3, BookEntity.BOOK_STATUS_DOWNLOADED,
                "http://books.example/b.zip", "b.zip", 10L, 0));

        BookEntity read = access.getBookUniqueKey("key'1");
        assertEquals("Sample", read.getBookTitle());
        assertEquals(3, read.getTotalPage());
        // A key with no row gives null, not an exception.
        assertNull(access.getBookUniqueKey("other"));
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("AppInfo.db").exists());
    }
}
