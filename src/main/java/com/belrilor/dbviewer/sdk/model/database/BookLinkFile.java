package com.belrilor.dbviewer.sdk.model.database;

/**
 * <pre>
 *
 * クラス名 : </b> BookLinkFile </b><br/>
 * 機　　能 : link.txtモデル<br>
 *
 *   <用途>
 *      書籍登録
 *      </pre>
 */
public class BookLinkFile {
    /**
     * Key names for link.txt entries. Each constant is the key string in the file.
     */
    public static final String BOOK_LINK_FILE = "link.txt";
    public static final String BOOK_LINK_PATH = "%s/" + BOOK_LINK_FILE;

    //パラメータ
    public static final String BOOK_LINK_ID = "id";//id
    public static final String BOOK_LINK_PAGE_NO = "page_no";//ページ番号
    /**
     * ContentFileAccess reads this with getInt. Only type 5 entries become content files, and
     * those are read through the key "url", which is not defined here.
     */
    public static final String BOOK_LINK_TYPE = "type";//タイプ
    public static final String BOOK_LINK_LINK_PAGE_NO = "link_page_no";//リンクページ番号
    public static final String BOOK_LINK_LINK_URL = "link_url";//URL
    public static final String BOOK_LINK_TEL = "tel";//リンク：電話
    public static final String BOOK_LINK_OPTION = "option";//オプションの有無①,②
    /**
     * x, y, width and height are 0 to 1 ratios of the placement area.
     */
    public static final String BOOK_LINK_X = "x";//配置座標位置X[0-1の比率]
    public static final String BOOK_LINK_Y = "y";//配置座標位置Y[0-1の比率]
    public static final String BOOK_LINK_WIDTH = "width";//幅[0-1の比率]
    public static final String BOOK_LINK_HEIGHT = "height";//高さ[0-1の比率]
    public static final String BOOK_LINK_LINK_COLOR = "link_color";//独自リンクカラー
}
