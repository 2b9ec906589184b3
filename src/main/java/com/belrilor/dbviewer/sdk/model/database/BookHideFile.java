package com.belrilor.dbviewer.sdk.model.database;

/**
 * <pre>
 *
 * クラス名 : </b> BookHideFile </b><br/>
 * 機　　能 :  hide.txtモデル<br>
 *
 *   <用途>
 *      書籍登録
 *      </pre>
 */
public class BookHideFile {
    /**
     * Key names for hide.txt entries. Each constant is the key string in the file.
     */
    public static final String BOOK_HIDE_FILE = "hide.txt";
    public static final String BOOK_HIDE_PATH = "%s/" + BOOK_HIDE_FILE;

    //パラメータ
    public static final String BOOK_HIDE_ID = "id";//id
    /**
     * Entries are matched to pages by page_no.
     */
    public static final String BOOK_HIDE_PAGE_NO = "page_no";//ページ番号
    public static final String BOOK_HIDE_LABEL = "label";//ラベル
    public static final String BOOK_HIDE_MEMO = "memo";//内容
    public static final String BOOK_HIDE_PRINT = "print";//印刷
    public static final String BOOK_HIDE_PDF = "pdf";//PDF
    public static final String BOOK_HIDE_CROP = "crop";//画像クロップ
}
