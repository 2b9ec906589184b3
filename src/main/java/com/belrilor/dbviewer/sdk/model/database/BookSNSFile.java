package com.belrilor.dbviewer.sdk.model.database;

/**
 * <pre>
 *
 * クラス名 : </b> BookSNSFile </b><br/>
 * 機　　能 : sns.txtモデル<br>
 *
 *   <用途>
 * 閲覧  ： データファイル 読み込み中
 *  </pre>
 */
public class BookSNSFile {
    /**
     * Each entry in sns.txt carries a type, a tag text and an option value.
     */
    public static final String BOOK_SNS_FILE = "sns.txt";
    public static final String BOOK_SNS_PATH = "%s/" + BOOK_SNS_FILE;

    //パラメータ
    public static final String BOOK_SNS_ID = "id";//id
    public static final String BOOK_SNS_TYPE = "type";//タイプ
    public static final String BOOK_SNS_TAG_TEXT = "tag_text";//タグ文字列
    public static final String BOOK_SNS_OPTION = "option";//オプション回答
}
