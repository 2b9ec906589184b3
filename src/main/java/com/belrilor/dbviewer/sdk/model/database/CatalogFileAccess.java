/*
 * Turns a JSON array of index entries into CatalogModel objects, using the key names from
 * BookIndexFile. Each array element must be an object with every key present. Level, sort and
 * option must be decimal integer strings. Only the link page number has a fallback. An empty or
 * null input gives an empty list and no parsing.
 */
package com.belrilor.dbviewer.sdk.model.database;

import com.belrilor.dbviewer.sdk.model.CatalogModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <b>クラス名 : </b>CatalogFileAccess<br/><b>機　　能 :
 * </b>カタログファイルアクセスクラス<br/>
 */
public class CatalogFileAccess {
    /**
     * カタログファイルからカタログリストを取得する。
     *
     * @param jsonParts
     * @return List<CatalogModel> list
     * @throws Exception
     */
    public List<CatalogModel> getListCatalog(String jsonParts) throws Exception {
        // The list keeps the order of the JSON array, and no sorting by the sort field happens
        // here.
        List<CatalogModel> list = new ArrayList<>();
        if (jsonParts != null && !"".equals(jsonParts)) {
            JSONArray jsonArray = new JSONArray(jsonParts);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString(BookIndexFile.BOOK_INDEX_ID);
                // A non-numeric level makes Integer.parseInt throw NumberFormatException, which
                // aborts the whole parse; there is no per-entry skip.
                int level = Integer.parseInt(jsonObject.getString(BookIndexFile.BOOK_INDEX_LEVEL));
                String parentId = jsonObject.getString(BookIndexFile.BOOK_INDEX_PARENT_ID);
                String name = jsonObject.getString(BookIndexFile.BOOK_INDEX_NAME);
                int sort = Integer.parseInt(jsonObject.getString(BookIndexFile.BOOK_INDEX_SORT));
                String color = jsonObject.getString(BookIndexFile.BOOK_INDEX_COLOR);
                // Default used when link_page_no is not an integer, for example an empty string,
                // so such an entry links to page 1.
                int linkPageNo = 1;
                try {
                    // Only this parse is guarded; a missing key still throws JSONException from
                    // getString.
                    linkPageNo = Integer.parseInt(jsonObject.getString(BookIndexFile.BOOK_INDEX_LINK));
                } catch (NumberFormatException e) {
                }
                String url = jsonObject.getString(BookIndexFile.BOOK_INDEX_URL);
                String tel = jsonObject.getString(BookIndexFile.BOOK_INDEX_TEL);
                // Unlike linkPageNo, option has no fallback, so a blank option string fails the
                // whole list.
                int option = Integer.parseInt(jsonObject.getString(BookIndexFile.BOOK_INDEX_OPTION));
                list.add(new CatalogModel(id, level, parentId, name, sort, color, linkPageNo, url, tel, option));
            }
        }
        return list;
    }
}
