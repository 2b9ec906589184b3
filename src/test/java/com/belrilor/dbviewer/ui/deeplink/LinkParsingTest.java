package com.belrilor.dbviewer.ui.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.belrilor.dbviewer.presenter.LibraryPresenter;
import com.belrilor.dbviewer.ui.activity.DBViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The meclib:// link rules the deep-link and library jobs rest on (LibraryPresenter). */
@RunWith(RobolectricTestRunner.class)
public class LinkParsingTest {



    @Test
    public void linkParametersGiveOnlineUrlBookTxtDownloadAndPage() {
        // Worked example: catalog "book" is appended to the decoded host as a path segment, and
        // the book.txt URL then adds data/book.txt below that.
        LibraryPresenter link = parse("meclib://?host=" + Uri.encode("http://books.example/lib/SAMPLE001")
                + "&catalog=book&download=1&page=4&c_value=abc&p_uid=reader");
        assertEquals("http://books.example/lib/SAMPLE001/book", link.getOnlineUrl());
        assertEquals("http://books.example/lib/SAMPLE001/book/data/book.txt", link.getBookTxtUrl());
        assertTrue(link.isDownload());
        assertEquals(4, link.getPage());
        assertEquals("abc", link.getCookie());
        assertEquals("reader", link.getUid());
    }

    @Test
    public void hostOnlyLinkHasNoCatalogActionOrDownloadAndPageOne() {
        // download=0 gives false and the non-numeric page "x" falls back to 1; catalog, action and
        // migration are absent, so they come back null.
        LibraryPresenter link = parse("meclib://?host=h&download=0&page=x");
        assertNull(link.getCatalog());
        assertNull(link.getAction());
        assertNull(link.getMigration());
        assertFalse(link.isDownload());
        assertEquals(1, link.getPage());
    }

    private static LibraryPresenter parse(String url) {
        // buildActivity(...).get() creates the activity object without calling onCreate, which is
        // enough to serve as the presenter's context.
        DBViewer viewer = Robolectric.buildActivity(DBViewer.class).get();
        LibraryPresenter presenter = new LibraryPresenter(viewer, null);
        presenter.setData(Uri.parse(url));
        return presenter;
    }
}
