package com.belrilor.dbviewer.sdk.model.database;

/**
 * <pre>
 *
 * クラス名 : </b> BookNewsFile </b><br/>
 * 機　　能 : news.txtモデル<br>
 *
 *   <用途>
 * 閲覧  ： データファイル 読み込み中
 *  </pre>
 */
public class BookNewsFile {
    /**
     * Only the file name and path pattern are defined. No keys for its contents follow.
     */
    public static final String BOOK_NEWS_FILE = "news.txt";
    public static final String BOOK_NEWS_PATH = "%s/" + BOOK_NEWS_FILE;
}
