/*
 * Holds the file name, a path template and the key names for the design.txt settings of a book.
 * BOOK_DESIGN_PATH is meant for String.format with a folder path, and the other constants are the
 * keys that readers of the file look up, such as colours, alpha values and link colours for each
 * link kind.
 */
package com.belrilor.dbviewer.sdk.model.database;

/**
 * <pre>
 *
 * クラス名 : </b> BookDesignFile </b><br/>
 * 機　　能 :  design.txtモデル<br>
 *
 *   <用途>
 *      書籍リスト表示
 *      書籍登録
 *      </pre>
 */
public class BookDesignFile {
    public static final String BOOK_DESIGN_FILE = "design.txt";
    /**
     * For example, formatting with "books/b1" gives "books/b1/design.txt"; the folder must be
     * given without a trailing slash, or the path gets a double slash.
     */
    public static final String BOOK_DESIGN_PATH = "%s/" + BOOK_DESIGN_FILE;

    //パラメータ
    public static final String BOOK_DESIGN_ID = "id";//連番
    public static final String BOOK_DESIGN_SKIN_NO = "skin_no";//スキン番号（N/A）
    public static final String BOOK_DESIGN_BGCOLOR = "bgcolor";//本体：背景カラー
    public static final String BOOK_DESIGN_ALPHA = "alpha";//本体：背景画像透過率（N/A)
    public static final String BOOK_DESIGN_COLOR = "color";//本体：文字カラー
    public static final String BOOK_DESIGN_OVER_COLOR = "over_color";//アクションアイコン：ボタン動作中カラー
    public static final String BOOK_DESIGN_OVER_ALPHA = "over_alpha";//アクションアイコン：ボタン動作中透過率
    public static final String BOOK_DESIGN_DEFAULT_COLOR = "default_color";//アクションアイコン：各ボタンカラー
    public static final String BOOK_DESIGN_DEFAULT_ALPHA = "default_alpha";//アクションアイコン：各ボタン透過率
    public static final String BOOK_DESIGN_LINK_COLOR1 = "link_color1";//リンク：URLリンクカラー
    public static final String BOOK_DESIGN_LINK_COLOR2 = "link_color2";//リンク：ページ間リンクカラー
    public static final String BOOK_DESIGN_LINK_COLOR3 = "link_color3";//リンク：ファイルリンクカラ(PDF)ー
    public static final String BOOK_DESIGN_LINK_COLOR4 = "link_color4";//リンク：ファイルリンクカラー（圧縮）
    public static final String BOOK_DESIGN_LINK_COLOR5 = "link_color5";//リンク：電話番号リンクカラ―
    public static final String BOOK_DESIGN_LINK = "link";//リンク表示
    public static final String BOOK_DESIGN_HIGHLIGHT = "highlight";//ハイライト表示
}
