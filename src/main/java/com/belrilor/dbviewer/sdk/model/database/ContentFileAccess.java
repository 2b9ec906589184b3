/*
 * Builds the content lists a book viewer shows from JSON arrays of movie, embed and link entries,
 * and from a scan of the data folder. Each JSON method parses its array and keeps only certain
 * type values. For each kept entry it creates a ContentListModel tagged "MOVIE", "EMBED" or
 * "CONTENT". getTypeContent maps a dotted file extension to a content type id, and the link and
 * folder-scan methods both use it. getListContentListFileLinkOther takes an existing list, such as
 * the output of getListContentListFileLink, and returns only the folder items that the list does
 * not already name.
 */
package com.belrilor.dbviewer.sdk.model.database;

import com.belrilor.dbviewer.sdk.model.ContentListModel;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * クラス名 : ContentFileAccess<br/>
 * 機能 : コンテンツファイルアクセスクラス<br/>
 */
public class ContentFileAccess {
    /**
     * A link entry is treated as a content file only when its type equals this value; it is a
     * public, non-final instance field, so a caller can change it for this instance.
     */
    public int TYPE_CONTENT = 5;

    /**
     * 動画リストの取得
     *
     * @param jsonParts: JSON文字列
     * @return List<ContentListModel>
     * @throws JSONException
     */
    public List<ContentListModel> getListContentListFileMovie(String jsonParts) throws JSONException {
        // Stays empty for null or empty input.
        List<ContentListModel> list = new ArrayList<>();
        if (jsonParts != null && !"".equals(jsonParts)) {
            JSONArray jsonArray = new JSONArray(jsonParts);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Every entry must have a numeric type string; a non-number throws
                // NumberFormatException and stops the whole list.
                int type = Integer.parseInt(jsonObject.getString(BookMovieFile.BOOK_MOVIE_TYPE));
                //ページ間動画も対応
                if (type == 1 || type == 2) {
                    String name = jsonObject.getString(BookMovieFile.BOOK_MOVIE_NAME);
                    int pageNo = Integer.parseInt(jsonObject.getString(BookMovieFile.BOOK_MOVIE_PAGE_NO));
                    list.add(new ContentListModel("MOVIE", type, name, pageNo));
                }
            }
        }
        return list;
    }

    /**
     * 埋め込みリストの取得
     *
     * @param jsonParts :JSON文字列
     * @param isVideo   : ページ内のみ表示
     * @return : List<ContentListModel>
     * @throws JSONException
     */
    public List<ContentListModel> getListContentListFileEmbed(String jsonParts, boolean isVideo) throws JSONException {
        // Stays empty for null or empty input.
        List<ContentListModel> list = new ArrayList<>();
        if (jsonParts != null && !"".equals(jsonParts)) {
            JSONArray jsonArray = new JSONArray(jsonParts);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int type = Integer.parseInt(jsonObject.getString(BookMovieFile.BOOK_MOVIE_TYPE));
                // Parsed before the type filter, so every entry, even a skipped one, needs a
                // numeric page_no.
                int pageNo = Integer.parseInt(jsonObject.getString(BookMovieFile.BOOK_MOVIE_PAGE_NO));
                //ページ間は isVideo が false の場合のみ
                if (type == 1 || !isVideo && type == 2) {
                    String name = jsonObject.getString(BookMovieFile.BOOK_MOVIE_NAME);
                    list.add(new ContentListModel("EMBED", type, name, pageNo));
                }
            }
        }
        return list;
    }

    /**
     * リンクリストの取得
     *
     * @param jsonParts : JSON文字列
     * @param dataPath: データフォルダのパス
     * @return : List<ContentListModel>
     * @throws JSONException
     */
    public List<ContentListModel> getListContentListFileLink(String jsonParts, String dataPath) throws JSONException {
        // Stays empty for null or empty input.
        List<ContentListModel> list = new ArrayList<>();
        if (jsonParts != null && !"".equals(jsonParts)) {
            JSONArray jsonArray = new JSONArray(jsonParts);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Here the type is read with getInt, unlike the string parsing in the other
                // methods.
                int type = jsonObject.getInt(BookLinkFile.BOOK_LINK_TYPE);
                if (type == TYPE_CONTENT) {
                    int pageNo = Integer.parseInt(jsonObject.getString(BookLinkFile.BOOK_LINK_PAGE_NO));
                    // The file path comes from a "url" key, not from
                    // BookLinkFile.BOOK_LINK_LINK_URL.
                    String url = jsonObject.getString("url");
                    // Links whose file does not exist under dataPath are dropped without notice.
                    if (CommonUtils.isFileExit(dataPath + File.separator + url)) {
                        String[] file = CommonUtils.getNameFileExtensionFile(dataPath + File.separator + url);
                        // file[1] is matched against dotted extensions such as ".png", and file[0]
                        // is joined with it to form the displayed name.
                        int idContent = getTypeContent(file[1]);
                        // HTMLはフォルダ名を名前とする
                        String name = idContent == 4 && url.contains("/")
                                ? url.substring(0, url.indexOf("/"))
                                : file[0] + file[1];
                        list.add(new ContentListModel("CONTENT", idContent, name, pageNo, file[1]));
                    }
                }
            }
        }
        return list;
    }

    /**
     * コンテンツタイプIDを取得
     *
     * @param ext : String - ファイル拡張子
     * @return : int : コンテンツタイプID（1:画像、3:音声、2:動画、4:HTML、その他:0）
     */
    private int getTypeContent(String ext) {
        // 0 is kept for any extension outside the four groups, including an empty string.
        int idContent = 0;

        String[] extImages = {".jpeg", ".jpg", ".jp2", ".png", ".gif", ".bmp"}; // 最終の.bmpは、添字は5番目となります。

        String[] extAudios = {".wav", ".wma", ".mp3", ".ogg", ".m4a", ".cda", ".ogg", ".m4a", ".cda"}; // 最終の.cdaは、添字は8番目となります。

        String[] extVideos = {".wmv", ".avi", ".mpeg", ".mpg", ".vob", ".ogm", ".mov", ".rm", ".divx", ".mp4"}; // 最終の.mp4は、添字は9番目となります。

        String[] extHtmls = {".html", ".htm"}; // 最終の.htmは、添字は1番目となります。

        // 拡張子を確認（画像、音声、動画、HTML以外は0）
        if (ext.equalsIgnoreCase(extImages[0])
                || ext.equalsIgnoreCase(extImages[1])
                || ext.equalsIgnoreCase(extImages[2])
                || ext.equalsIgnoreCase(extImages[3])
                || ext.equalsIgnoreCase(extImages[4])
                || ext.equalsIgnoreCase(extImages[5])) {
            idContent = 1;
        } else if (ext.equalsIgnoreCase(extAudios[0])
                || ext.equalsIgnoreCase(extAudios[1])
                || ext.equalsIgnoreCase(extAudios[2])
                || ext.equalsIgnoreCase(extAudios[3])
                || ext.equalsIgnoreCase(extAudios[4])
                || ext.equalsIgnoreCase(extAudios[5])
                || ext.equalsIgnoreCase(extAudios[6])
                || ext.equalsIgnoreCase(extAudios[7])
                || ext.equalsIgnoreCase(extAudios[8])) {
            idContent = 3;
        } else if (ext.equalsIgnoreCase(extVideos[0])
                || ext.equalsIgnoreCase(extVideos[1])
                || ext.equalsIgnoreCase(extVideos[2])
                || ext.equalsIgnoreCase(extVideos[3])
                || ext.equalsIgnoreCase(extVideos[4])
                || ext.equalsIgnoreCase(extVideos[5])
                || ext.equalsIgnoreCase(extVideos[6])
                || ext.equalsIgnoreCase(extVideos[7])
                || ext.equalsIgnoreCase(extVideos[8])
                || ext.equalsIgnoreCase(extVideos[9])) {
            idContent = 2;
        } else if (ext.equalsIgnoreCase(extHtmls[0])
                || ext.equalsIgnoreCase(extHtmls[1])) {
            idContent = 4;
        }
        return idContent;
    }

    /**
     * データフォルダーから独自リンクのリストを取得
     *
     * @param path      : String - ファイルパス
     * @param list       : List<ContentListModel>
     * @return : List<ContentListModel>
     */
    public List<ContentListModel> getListContentListFileLinkOther(String path, List<ContentListModel> list) {
        // Only entries not already in the given list are collected here; the given list is not
        // changed.
        List<ContentListModel> otherLinkList = new ArrayList<>();
        ContentListModel contentListModel;
        File dir = new File(path);
        // A missing path or a plain file gives an empty result.
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                int idContent;
                String name;
                String ext;
                if (file.isFile()) {
                    // A file with no extension gets ext "." and, through getTypeContent, type 0.
                    ext = "." + FilenameUtils.getExtension(file.getName());
                    idContent = getTypeContent(ext);
                    name = FilenameUtils.getBaseName(file.getName()) + ext;
                } else {
                    // Every subdirectory is treated as an HTML item named after the folder, with
                    // ext ".html", to match how getListContentListFileLink names folder-based HTML
                    // links.
                    idContent = 4;
                    name = FilenameUtils.getBaseName(file.getName());
                    ext = ".html";
                }
                // Page number 0 marks these as folder items not tied to a page.
                contentListModel = new ContentListModel("CONTENT_OTHER", idContent, name, 0, ext);

                // 独自リンクが既に表として出力している場合は表示しない
                boolean isExit = false;
                // A match needs both name and extension to agree, ignoring case. For example,
                // folder "manual" becomes ("manual", ".html") and is dropped if the link list
                // already has "manual" with ".html".
                for (ContentListModel data : list) {
                    if (contentListModel.getContentName().equalsIgnoreCase(data.getContentName())
                            && contentListModel.getExtensionFile().equalsIgnoreCase(data.getExtensionFile())) {
                        isExit = true;
                    }
                }
                if (!isExit) otherLinkList.add(contentListModel);
            }
        }
        return otherLinkList;
    }
}
