package com.belrilor.dbviewer.sdk.model.database;

/**
 * <pre>
 *
 * クラス名 : </b> BookTxtSearchFile </b><br/>
 * 機　　能 :  txtsearch.txtモデル<br>
 *
 * <用途>
 *      書籍登録
 * </pre>
 */
public class BookTxtSearchFile {
    /**
     * Only the file name and path pattern are defined. No keys follow.
     */
    public static final String BOOK_TXT_SEARCH_FILE = "txtsearch.txt";
    public static final String BOOK_TXT_SEARCH_PATH = "%s/" + BOOK_TXT_SEARCH_FILE;
}
