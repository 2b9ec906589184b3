package com.belrilor.dbviewer.sdk.model.database;

import java.io.File;

/**
 * <pre>
 *
 * クラス名 : </b> BookEmbedFile </b><br/>
 * 機　　能 :  embed.txtモデル<br>
 *
 *   <用途>
 * 閲覧  ： データファイル 読み込み中
 * 書籍登録 ：
 *  </pre>
 */
public class BookEmbedFile {
    // データファイルの配置（dataフォルダ内にファイルを配置）
    public static final String BOOK_EMBED_FILE = "embed.txt";
    /**
     * Built with File.separator, so on Android this is "data/embed.txt", relative to the book
     * folder.
     */
    public static final String BOOK_EMBED_PATH = "data" + File.separator + BOOK_EMBED_FILE;

    //パラメータ
    public static final String BOOK_EMBED_ID = "id";//連番
    public static final String BOOK_EMBED_PAGE_NO = "page_no";//ページ番号
    public static final String BOOK_EMBED_NAME = "name";//配置名：説明文
    /**
     * ContentFileAccess reads embed entries with the BookMovieFile keys. Those use the same
     * strings "type", "page_no" and "name", so renaming one side breaks the other.
     */
    public static final String BOOK_EMBED_TYPE = "type";//タイプ(1：ページ内、2：ページ間)
    public static final String BOOK_EMBED_LINK_PAGE_NO = "link_page_no";//リンクページ番号
    public static final String BOOK_EMBED_LINK_URL = "link_url";//URLリンク
    public static final String BOOK_EMBED_TEL = "tel";//リンク：電話
    public static final String BOOK_EMBED_OPTION = "option";//オプションの有無①,②
    /**
     * x, y, width and height are 0 to 1 ratios. For example, x 0.25 against a width of 800 gives
     * 200.
     */
    public static final String BOOK_EMBED_X = "x";//配置座標位置X[0-1の比率]
    public static final String BOOK_EMBED_Y = "y";//配置座標位置Y[0-1の比率]
    public static final String BOOK_EMBED_WIDTH = "width";//幅[0-1の比率]
    public static final String BOOK_EMBED_HEIGHT = "height";//高さ[0-1の比率]
    public static final String BOOK_EMBED_FILE_NAME = "file_name";//ページ内配置（N/A)
}
