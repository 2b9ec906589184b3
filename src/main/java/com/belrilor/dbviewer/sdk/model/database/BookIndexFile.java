package com.belrilor.dbviewer.sdk.model.database;

/**
 * <pre>
 *
 * クラス名 : </b> BookIndexFile </b><br/>
 * 機　　能 : data/book_index.txtモデル<br>
 *
 *   <用途>
 * 閲覧  ： データファイル 読み込み中
 *  </pre>
 */
public class BookIndexFile {
    /**
     * Unlike the other file names, this one already includes the "data/" folder with a forward
     * slash.
     */
    public static final String BOOK_INDEX_FILE = "data/book_index.txt";
    /**
     * There is no separator after %s, so the value must end with one. "/book/" gives
     * "/book/data/book_index.txt".
     */
    public static final String BOOK_INDEX_PATH = "%s" + BOOK_INDEX_FILE;

    //パラメータ
    public static final String BOOK_INDEX_ID = "id";//id
    public static final String BOOK_INDEX_LEVEL = "level";//階層レベル
    public static final String BOOK_INDEX_PARENT_ID = "parent_id";//親id
    public static final String BOOK_INDEX_NAME = "name";//インデックス名
    public static final String BOOK_INDEX_SORT = "sort";//表示順
    public static final String BOOK_INDEX_COLOR = "color";//色
    /**
     * CatalogFileAccess uses page 1 when this value is not a number.
     */
    public static final String BOOK_INDEX_LINK = "link_page_no";//リンクページ番号
    public static final String BOOK_INDEX_URL = "link_url";//URL
    public static final String BOOK_INDEX_TEL = "tel";//電話番号
    public static final String BOOK_INDEX_OPTION = "option";//オプションの有無
}
