package com.belrilor.dbviewer.sdk.model.database;

import java.io.File;

/**
 * <pre>
 *
 * クラス名 : </b> BookMovieFile </b><br/>
 * 機　　能 : 動画要求ファイルモデル<br>
 *
 *   <用途>
 * 閲覧  ： データファイル 読み込み中
 * 　    : 動画・ファイル 読み込み
 * 書籍登録 ：
 *  </pre>
 */
public class BookMovieFile {
    // データファイルの配置（dataフォルダ内にファイルを配置）
    public static final String BOOK_MOVIE_FILE = "movie.txt";
    /**
     * Built with File.separator, so on Android this is "data/movie.txt", relative to the book
     * folder.
     */
    public static final String BOOK_MOVIE_PATH = "data" + File.separator + BOOK_MOVIE_FILE;

    //パラメータ
    public static final String BOOK_MOVIE_ID = "id";//連番
    public static final String BOOK_MOVIE_PAGE_NO = "page_no";//ページ番号
    public static final String BOOK_MOVIE_NAME = "name";//配置名：説明文
    /**
     * ContentFileAccess parses this value as an integer and lists the movie only when it is 1 or
     * 2. A non-numeric value throws NumberFormatException.
     */
    public static final String BOOK_MOVIE_TYPE = "type";//タイプ
    /**
     * phone, tablet and pc hold a file name for each device kind.
     */
    public static final String BOOK_MOVIE_PHONE = "phone";//対応端末：スマートフォンファイル名
    public static final String BOOK_MOVIE_TABLET = "tablet";//対応端末：タブレットファイル名
    public static final String BOOK_MOVIE_PC = "pc";//対応端末：PCファイル名
    public static final String BOOK_MOVIE_ANDROID = "android";//対応端末：Android
    public static final String BOOK_MOVIE_IOS = "ios";//対応端末：iOS
    public static final String BOOK_MOVIE_OPTION = "option";//オプションの有無①,②
    public static final String BOOK_MOVIE_X = "x";//配置座標位置X[0-1の比率]
    public static final String BOOK_MOVIE_Y = "y";//配置座標位置Y[0-1の比率]
    public static final String BOOK_MOVIE_WIDTH = "width";//幅[0-1の比率]
    public static final String BOOK_MOVIE_HEIGHT = "height";//高さ[0-1の比率]
}
