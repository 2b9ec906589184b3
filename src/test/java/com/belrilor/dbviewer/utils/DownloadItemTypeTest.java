/*
 * Checks CommonUtils.getDownloadItemType on sample paths: the extension decides the type whatever
 * its case, a full URL works like a path, a name with no extension counts as HTML, and an unknown
 * extension such as pdf gives OTHER.
 */
package com.belrilor.dbviewer.utils;

import static org.junit.Assert.assertEquals;

import com.belrilor.dbviewer.model.entity.DownloadItemEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The downloaded content's type, from the extension of the path the content list queues. */
@RunWith(RobolectricTestRunner.class)
public class DownloadItemTypeTest {

    @Test
    public void typeFollowsTheExtensionIgnoringCaseAndAFolderIsHtml() {
        // ".PNG" in upper case still gives IMAGE, so the extension match ignores case.
        assertEquals(DownloadItemEntity.DOWNLOAD_TYPE_IMAGE, CommonUtils.getDownloadItemType("/b/embed/Badge.PNG"));
        assertEquals(DownloadItemEntity.DOWNLOAD_TYPE_AUDIO, CommonUtils.getDownloadItemType("/b/movie/chime/chime.mp3"));
        assertEquals(DownloadItemEntity.DOWNLOAD_TYPE_VIDEO, CommonUtils.getDownloadItemType("http://h/b/movie/clip/clip.mp4"));
        // "quiz" has no extension and is treated as an HTML folder, the same type a ".htm" file
        // gets.
        assertEquals(DownloadItemEntity.DOWNLOAD_TYPE_HTML, CommonUtils.getDownloadItemType("/b/embed/quiz"));
        assertEquals(DownloadItemEntity.DOWNLOAD_TYPE_HTML, CommonUtils.getDownloadItemType("/b/upload_contents/page.htm"));
        assertEquals(DownloadItemEntity.DOWNLOAD_TYPE_OTHER, CommonUtils.getDownloadItemType("/b/upload_contents/notes.pdf"));
    }
}
