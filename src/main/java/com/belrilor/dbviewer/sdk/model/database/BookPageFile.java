package com.belrilor.dbviewer.sdk.model.database;

/**
 * <pre>
 *
 * クラス名 : </b> BookPageFile </b><br/>
 * 機　　能 : page.txtモデル<br>
 *
 *   <用途>
 * 閲覧  ： データファイル 読み込み中
 *  </pre>
 */
public class BookPageFile {
    /**
     * Each entry in page.txt pairs a page_no with an option and a text value.
     */
    public static final String BOOK_PAGE_FILE = "page.txt";
    public static final String BOOK_PAGE_PATH = "%s/" + BOOK_PAGE_FILE;

    //パラメータ
    public static final String BOOK_PAGE_ID = "id";//id
    public static final String BOOK_PAGE_PAGE_NO = "page_no";//ページ番号
    public static final String BOOK_PAGE_OPTION = "option";//オプション
    public static final String BOOK_PAGE_TEXT = "text";//テキスト
}
