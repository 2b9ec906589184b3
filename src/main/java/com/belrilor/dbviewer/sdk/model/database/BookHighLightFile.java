package com.belrilor.dbviewer.sdk.model.database;

/**
 * <pre>
 *
 * クラス名 : </b> BookHighLightFile </b><br/>
 * 機　　能 : ハイライトファイルmodel<br>
 *
 *   <用途>
 * 閲覧  ： データファイル 読み込み中
 * 　    : ハイライトファイル　読み込み
 * 書籍登録 ：
 *  </pre>
 */
public class BookHighLightFile {
    public static final String BOOK_HIGHLIGHT_FILE = "highlight.txt";
    public static final String BOOK_HIGHLIGHT_PATH = "%s/" + BOOK_HIGHLIGHT_FILE;

    //パラメータ
    public static final String BOOK_HIGHLIGHT_ID = "id";//連番
    /**
     * Coordinates below are 0 to 1 ratios, not pixels.
     */
    public static final String BOOK_HIGHLIGHT_TEXT = "text";//文字数＋文章
    public static final String BOOK_HIGHLIGHT_OPTION = "option";//オプションの有無①,②
    public static final String BOOK_HIGHLIGHT_X = "x";//配置座標位置X[0-1の比率]
    public static final String BOOK_HIGHLIGHT_Y = "y";//配置座標位置Y[0-1の比率]
    public static final String BOOK_HIGHLIGHT_WIDTH = "width";//幅[0-1の比率]
    public static final String BOOK_HIGHLIGHT_HEIGHT = "height";//高さ[0-1の比率]
    /**
     * These use the same key strings "width" and "height" as BOOK_HIGHLIGHT_WIDTH and HEIGHT. The
     * key alone cannot tell the two meanings apart.
     */
    public static final String BOOK_HIGHLIGHT_SETTING_WIDTH = "width";//枠/配置数/サイズ：幅
    public static final String BOOK_HIGHLIGHT_SETTING_HEIGHT = "height";//枠/配置数/サイズ：高さ
}
