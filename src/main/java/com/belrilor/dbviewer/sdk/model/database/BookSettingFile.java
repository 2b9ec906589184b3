package com.belrilor.dbviewer.sdk.model.database;

/**
 * クラス名 : </b> BookSettingFile </b><br/>
 * 機　　能 : 設定ファイルモデル　　<br>
 *
 *   <用途>
 * 閲覧  ： データフォルダ 読み込み
 * 　    : 操作ボタン 読み込み
 * 書籍登録 ：
 */
public class BookSettingFile {
    /**
     * This is the only JSON book file here. Its keys are camelCase, unlike the snake_case keys of
     * the .txt files.
     */
    public static final String BOOK_SETTING_FILE = "setting.json";
    public static final String BOOK_SETTING_PATH = "%s/" + BOOK_SETTING_FILE;

    //パラメータ
    public static final String BOOK_SETTING_DATA_PATH = "dataPath";//データパス

    public static final String BOOK_SETTING_VIEW_MODE = "viewMode";//初期閲覧モード

    public static final String BOOK_SETTING_MOVE_TYPE = "moveType";//タッチフリック無効設定
}
