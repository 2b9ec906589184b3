/*
 * Reads a book's JSON data files through CommonUtils.readBookData and turns them into model
 * objects. Each public method reads one file, named by a Constant path under the given directory,
 * and parses it as either one JSON object or an array of objects. It copies each key that is
 * present into the matching setter, so absent keys leave the model's own defaults. The only shared
 * state is the Context given at construction, which every read receives; the methods do not depend
 * on each other and can be called in any order. Parse errors and wrong value types surface as
 * exceptions thrown to the caller.
 */
package com.belrilor.dbviewer.sdk.model.database;

import android.content.Context;
import android.text.TextUtils;

import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookDesignModel;
import com.belrilor.dbviewer.sdk.model.BookEmbedModel;
import com.belrilor.dbviewer.sdk.model.BookHideModel;
import com.belrilor.dbviewer.sdk.model.BookHighlight;
import com.belrilor.dbviewer.sdk.model.BookHighlightSetting;
import com.belrilor.dbviewer.sdk.model.BookLinkOtherModel;
import com.belrilor.dbviewer.sdk.model.BookMovieModel;
import com.belrilor.dbviewer.sdk.model.BookNewsModel;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.BookSettingModel;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the Context, so one instance can serve every reader method below for the
 * same book directory.
 */
public class BookDataFileAccess implements Serializable {

    /**
     * Passed unchanged to every CommonUtils.readBookData call; this class never reads it for
     * anything else.
     */
    private Context mContext;

    public BookDataFileAccess(Context context) {
        this.mContext = context;
    }

    /**
     * Parses the basic-info file as one JSON object and returns a model even when the file yields
     * nothing. Scalar keys are read directly with getString or getInt. Most feature flags are
     * stored as JSON arrays, and only the element at Constant.JSON_BOOK_TXT_FIELD_IDX is taken. A
     * key that is missing leaves the model field untouched, but a key that is present with the
     * wrong shape throws (for example a string where getJSONArray expects an array).
     */
    public BookBasicModel getBookBasicInfo(String externalFilesDirPath) throws Exception {
        BookBasicModel bookBasicModel = new BookBasicModel();
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, Constant.BOOK_BASIC_PATH);
        // A null or empty read returns the blank model without parsing; new JSONObject("") would
        // otherwise throw for the empty input.
        if (data != null && !"".equals(data)) {
            JSONObject json = new JSONObject(data);
            if (json.has("title")) {
                bookBasicModel.setTitle(json.getString("title"));
            }
            if (json.has("book_id")) {
                bookBasicModel.setBookId(json.getString("book_id"));
            }
            if (json.has("uni_id")) {
                bookBasicModel.setUniId(json.getString("uni_id"));
            }
            if (json.has("thumb_width")) {
                bookBasicModel.setThumbWidth(json.getInt("thumb_width"));
            }
            if (json.has("thumb_height")) {
                bookBasicModel.setThumbHeight(json.getInt("thumb_height"));
            }
            if (json.has("slice_width")) {
                bookBasicModel.setSliceWidth(json.getInt("slice_width"));
            }
            if (json.has("slice_height")) {
                bookBasicModel.setSliceHeight(json.getInt("slice_height"));
            }
            if (json.has("twopage")) {
                bookBasicModel.setTwoPage(json.getInt("twopage"));
            }
            if (json.has("page_open_dir")) {
                bookBasicModel.setPageOpenDir(json.getInt("page_open_dir"));
            }
            if (json.has("total_page")) {
                bookBasicModel.setTotalPage(json.getInt("total_page"));
            }
            if (json.has("pdf")) {
                // Array-shaped flag: getJSONArray throws if the value is not an array, and getInt
                // throws if the array is too short to reach index Constant.JSON_BOOK_TXT_FIELD_IDX
                // or that element is not numeric.
                bookBasicModel.setmPdf(json.getJSONArray("pdf").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if (json.has("all_pdf")) {
                bookBasicModel.setmAll_pdf(json.getJSONArray("all_pdf").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if (json.has("crop")) {
                bookBasicModel.setmCrop(json.getJSONArray("crop").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("link")){
                bookBasicModel.setmLink(json.getJSONArray("link").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("bookindex")){
                bookBasicModel.setmBookindex(json.getJSONArray("bookindex").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("bookindex_launch")){
                // Unlike the neighbouring bookindex flag, bookindex_launch is a plain integer, not
                // an array.
                bookBasicModel.setmBookindex_launch(json.getInt("bookindex_launch"));
            }
            if(json.has("txtsearch")){
                bookBasicModel.setmTxtsearch(json.getJSONArray("txtsearch").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("booklink")){
                bookBasicModel.setmBooklink(json.getJSONArray("booklink").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("video")){
                bookBasicModel.setmVideo(json.getJSONArray("video").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("audio")){
                bookBasicModel.setmAudio(json.getJSONArray("audio").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            // The key is matched exactly as spelled, "hightlight", and stored through
            // setmHighlight; renaming it here without changing the data file would leave the flag
            // at its default.
            if(json.has("hightlight")){
                bookBasicModel.setmHighlight(json.getJSONArray("hightlight").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("embed")){
                bookBasicModel.setmEmbed(json.getJSONArray("embed").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("print")){
                bookBasicModel.setmPrint(json.getJSONArray("print").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("news")){
                bookBasicModel.setmNews(json.getJSONArray("news").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("label")){
                bookBasicModel.setmLabel(json.getJSONArray("label").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("memo")){
                bookBasicModel.setmMemo(json.getJSONArray("memo").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("auto_move")){
                bookBasicModel.setmAuto_move(json.getJSONArray("auto_move").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX));
            }
            if(json.has("enabled_move_type")){
                // Here the selected array element is an object rather than an int, and each of its
                // real/slide/none keys is optional and copied on its own.
                JSONObject jsonMoveType = json.getJSONArray("enabled_move_type").getJSONObject(Constant.JSON_BOOK_TXT_FIELD_IDX);
                if(jsonMoveType.has("real")){
                    bookBasicModel.setEnableMoveTypeReal(jsonMoveType.getInt("real"));
                }
                if(jsonMoveType.has("slide")){
                    bookBasicModel.setEnableMoveTypeSlide(jsonMoveType.getInt("slide"));
                }
                if(jsonMoveType.has("none")){
                    bookBasicModel.setEnableMoveTypeNone(jsonMoveType.getInt("none"));
                }
            }
            if(json.has("dl_num")){
                bookBasicModel.setDownloadNumber(json.getInt("dl_num"));
            }
            if(json.has("analytics_flg")){
                // Converted to a boolean that is true only for the value 1; for example 0 or 2
                // both give false.
                bookBasicModel.setAnalyticsEnable(json.getJSONArray("analytics_flg").getInt(Constant.JSON_BOOK_TXT_FIELD_IDX) == 1);
            }
            if(json.has("webpropertyid")){
                bookBasicModel.setWebPropertyId(json.getString("webpropertyid"));
            }
            if(json.has("public")){
                // Reads a fixed index 4 instead of Constant.JSON_BOOK_TXT_FIELD_IDX, so the
                // "public" array must have at least five elements or getInt throws.
                bookBasicModel.setPublicFlg(json.getJSONArray("public").getInt(4));
            }
            if(json.has("cover")){
                // The sense is inverted: cover 0 enables the cover, and any other value, for
                // example 1, disables it.
                bookBasicModel.setBookCoverEnable(json.getInt("cover")==0);
            }
            if(json.has("contents_dl")){
                bookBasicModel.setContentsDL(json.getInt("contents_dl"));
            }
            if(json.has("mybookshelf_flg")){
                bookBasicModel.setMyBookShelfFLG(json.getInt("mybookshelf_flg"));
            }
            if(json.has("server_login_required")){
                // Read as a string, while the nearby auth_required below is read as an int.
                bookBasicModel.setServerLoginRequired(json.getString("server_login_required"));
            }
            if(json.has("auth_required")){
                bookBasicModel.setAuthRequired(json.getInt("auth_required"));
            }
        }
        return bookBasicModel;
    }

    /**
     * Parses the embed file as a JSON array and builds one BookEmbedModel per element, in array
     * order. An element with none of the known keys still adds a default model, so the list length
     * always equals the array length. getJSONObject throws if an element is not an object.
     */
    public List<BookEmbedModel> getBookEmbedInfo(String externalFilesDirPath) throws Exception {
        List<BookEmbedModel> embedModelList = new ArrayList<>();
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, Constant.BOOK_EMBED_PATH);
        // A null or empty read returns the empty list, so callers can iterate the result without a
        // null check.
        if (data != null && !"".equals(data)) {
            JSONArray jsonArrayEmbed = new JSONArray(data);
            for (int i = 0; i < jsonArrayEmbed.length(); i++) {
                BookEmbedModel bookEmbedModel = new BookEmbedModel();
                JSONObject jsonEmbed = jsonArrayEmbed.getJSONObject(i);
                if (jsonEmbed.has("id")) {
                    bookEmbedModel.setId(jsonEmbed.getString("id"));
                }
                if (jsonEmbed.has("page_no")) {
                    bookEmbedModel.setPageNo(jsonEmbed.getInt("page_no"));
                }
                if (jsonEmbed.has("type")) {
                    bookEmbedModel.setType(jsonEmbed.getInt("type"));
                }
                if (jsonEmbed.has("name")) {
                    bookEmbedModel.setName(jsonEmbed.getString("name"));
                }
                if (jsonEmbed.has("x")) {
                    bookEmbedModel.setX(jsonEmbed.getInt("x"));
                }
                if (jsonEmbed.has("y")) {
                    bookEmbedModel.setY(jsonEmbed.getInt("y"));
                }
                if (jsonEmbed.has("width")) {
                    bookEmbedModel.setWidth(jsonEmbed.getInt("width"));
                }
                if (jsonEmbed.has("height")) {
                    bookEmbedModel.setHeight(jsonEmbed.getInt("height"));
                }
                if (jsonEmbed.has("option")) {
                    // option is an int for embeds, while the movie, news and page readers read
                    // option as a string.
                    bookEmbedModel.setOption(jsonEmbed.getInt("option"));
                }
                if (jsonEmbed.has("file_name")) {
                    bookEmbedModel.setFileName(jsonEmbed.getString("file_name"));
                }
                if (jsonEmbed.has("link_page_no")) {
                    // link_page_no is kept as a string here, not parsed as a page number.
                    bookEmbedModel.setLinkPageNo(jsonEmbed.getString("link_page_no"));
                }
                if (jsonEmbed.has("link_url")) {
                    bookEmbedModel.setLinkUrl(jsonEmbed.getString("link_url"));
                }
                if (jsonEmbed.has("tel")) {
                    bookEmbedModel.setTel(jsonEmbed.getString("tel"));
                }
                embedModelList.add(bookEmbedModel);
            }
        }
        return embedModelList;
    }

    /**
     * Parses the link file as a JSON array of link areas. Besides copying fields, it works out a
     * link type from which of link_page_no, link_url and tel are non-empty, and uses that type to
     * fill in url when the element has no explicit "url" key. Each element gives exactly one
     * model, in array order.
     */
    public List<BookLinkOtherModel> getBookLinkOtherInfo(String externalFilesDirPath) throws Exception {

        List<BookLinkOtherModel> linkOtherModelList = new ArrayList<>();
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, Constant.BOOK_LINK_OTHER_PATH);
        if (data != null && !"".equals(data)) {
            JSONArray jsonArrayLinkOthers = new JSONArray(data);
            for (int i = 0; i < jsonArrayLinkOthers.length(); i++) {

                BookLinkOtherModel bookLinkOtherModel = new BookLinkOtherModel();
                // Link type derived from the filled fields: 1 web, 2 page, 3 tel, 4 mail, 5 other
                Integer countNumber = null;
                // The three source fields are checked in the order link_page_no, link_url, tel,
                // and each non-empty one overwrites countNumber. The last one wins: an element
                // with both a link_page_no and a tel ends with 3. countNumber stays null when all
                // three are absent or empty.
                JSONObject jsonEmbed = jsonArrayLinkOthers.getJSONObject(i);

                if (jsonEmbed.has("id")) {
                    bookLinkOtherModel.setId(jsonEmbed.getString("id"));
                }

                if (jsonEmbed.has("page_no")) {
                    bookLinkOtherModel.setPageNo(jsonEmbed.getInt("page_no"));
                }

                if (jsonEmbed.has("link_page_no")) {
                    String linkPageNo = jsonEmbed.getString("link_page_no");
                    // TextUtils.isEmpty treats both null and "" as empty, so only a non-empty page
                    // number selects type 2. The raw value is stored either way.
                    if(!TextUtils.isEmpty(linkPageNo))
                        countNumber=2;
                    bookLinkOtherModel.setLinkPageNo(linkPageNo);
                }

                if (jsonEmbed.has("link_url")) {

                    String url = jsonEmbed.getString("link_url");
                    if(!TextUtils.isEmpty(url)){
                        // CommonUtils.isPathOnline decides the web case (1). Otherwise the mailto:
                        // test lowercases the url first, so "MAILTO:x" also gives 4. Any other
                        // non-empty url, such as a relative file name, gives 5.
                        if(CommonUtils.isPathOnline(url))
                            countNumber=1;
                        else if(url.toLowerCase().startsWith("mailto:"))
                            countNumber=4;
                        else
                            countNumber=5;

                    }

                    // The url is stored as read, with any mailto: prefix still present; only the
                    // derived url further down strips it.
                    bookLinkOtherModel.setLinkUrl(url);
                }

                if (jsonEmbed.has("tel")) {
                    String tel = jsonEmbed.getString("tel");
                    if(!TextUtils.isEmpty(tel))
                        countNumber=3;

                    bookLinkOtherModel.setTel(tel);
                }

                if (jsonEmbed.has("link_color")) {
                    bookLinkOtherModel.setLinkColor(jsonEmbed.getInt("link_color"));
                }

                if (jsonEmbed.has("x")) {
                    bookLinkOtherModel.setX(jsonEmbed.getInt("x"));
                }

                if (jsonEmbed.has("y")) {
                    bookLinkOtherModel.setY(jsonEmbed.getInt("y"));
                }

                if (jsonEmbed.has("width")) {
                    bookLinkOtherModel.setWidth(jsonEmbed.getInt("width"));
                }

                if (jsonEmbed.has("height")) {
                    bookLinkOtherModel.setHeight(jsonEmbed.getInt("height"));
                }

                if (jsonEmbed.has("type")) {
                    // This JSON type is overwritten at the derivation step below when "url" is
                    // absent and a type was derived, so the JSON value survives only when "url"
                    // exists or nothing was derived.
                    bookLinkOtherModel.setType(jsonEmbed.getInt("type"));
                }

                if (jsonEmbed.has("option")) {
                    bookLinkOtherModel.setOption(jsonEmbed.getInt("option"));
                }

                // An explicit "url" key takes priority: the derived type and url are then ignored
                // completely. With no "url" and countNumber still null, url and type are left as
                // read or at their defaults.
                if (jsonEmbed.has("url")) {
                    bookLinkOtherModel.setUrl(jsonEmbed.getString("url"));
                } else if (countNumber != null) {
                    bookLinkOtherModel.setType(countNumber);
                    // Maps the derived type to the field that becomes url: 2 copies the page
                    // number, 3 copies the tel, and 4 copies the mail address. Types 1 (web) and 5
                    // (other) both fall to the default branch and copy link_url unchanged.
                    switch (countNumber) {
                        case 2:
                            bookLinkOtherModel.setUrl(bookLinkOtherModel.getLinkPageNo());
                            break;
                        case 3:
                            bookLinkOtherModel.setUrl(bookLinkOtherModel.getTel());
                            break;
                        // Type 4 can be chosen only when link_url started with "mailto:" in any
                        // letter case, so the url has at least 7 characters and substring(7)
                        // cannot go out of range; for example "mailto:x" yields "x".
                        case 4:
                            // strip the "mailto:" prefix
                            bookLinkOtherModel.setUrl(bookLinkOtherModel.getLinkUrl().substring(7));
                            break;
                        default:
                            bookLinkOtherModel.setUrl(bookLinkOtherModel.getLinkUrl());
                            break;
                    }
                }

                if (jsonEmbed.has("icon")) {
                    bookLinkOtherModel.setIcon(jsonEmbed.getString("icon"));
                }

                if (jsonEmbed.has("popup_size")) {
                    // The value's text is wrapped in brackets so it always parses as an array. For
                    // example '{"width":50,"height":40}' becomes '[{"width":50,"height":40}]',
                    // giving one object, and two comma-separated objects give two.
                    String popupSizeJson = "[" + jsonEmbed.getString("popup_size") + "]";
                    if (!popupSizeJson.equals("")) {
                        JSONArray jsonArrayPopUps = new JSONArray(popupSizeJson);
                        // When several popup objects are present, each one overwrites the fields
                        // set by the earlier ones, so the last object's width, height and units
                        // win.
                        for (int k = 0; k < jsonArrayPopUps.length(); k++) {
                            JSONObject jsonPopUp = jsonArrayPopUps.getJSONObject(k);
                            if (jsonPopUp.has("width")) {
                                // Popup dimensions are read as doubles and narrowed to float, so
                                // fractional sizes such as 50.5 are kept.
                                bookLinkOtherModel.setPopUpWidth((float) jsonPopUp.getDouble("width"));
                            }
                            if (jsonPopUp.has("height")) {
                                bookLinkOtherModel.setPopUpHeight((float) jsonPopUp.getDouble("height"));
                            }
                            if (jsonPopUp.has("width_unit")) {
                                bookLinkOtherModel.setPopUpWidthUnit(jsonPopUp.getInt("width_unit"));
                            }
                            if (jsonPopUp.has("height_unit")) {
                                bookLinkOtherModel.setPopUpHeightUnit(jsonPopUp.getInt("height_unit"));
                            }
                        }
                    }
                }

                linkOtherModelList.add(bookLinkOtherModel);
            }
        }
        return linkOtherModelList;
    }

    /**
     * Parses the design file as one JSON object. The "link" object holds up to five colour groups,
     * link_color1 to link_color5, which map to indices 0 to 4 of the model's link colour list.
     * Each group's colour and alpha for the default and over states is optional.
     */
    public BookDesignModel getBookDesignInfo(String externalFilesDirPath) throws Exception {

        BookDesignModel bookDesignModel = new BookDesignModel();
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, Constant.BOOK_DESIGN_PATH);
        // A null or empty read returns the default design model unparsed.
        if (data != null && !"".equals(data)) {
            JSONObject jsonDesign = new JSONObject(data);
            if (jsonDesign.has("id")) {
                bookDesignModel.setId(jsonDesign.getString("id"));
            }
            if (jsonDesign.has("skin_no")) {
                bookDesignModel.setSkinNo(jsonDesign.getString("skin_no"));
            }
            if (jsonDesign.has("bgcolor")) {
                bookDesignModel.setBgColor(jsonDesign.getString("bgcolor"));
            }

            if (jsonDesign.has("link")) {
                // getJSONObject throws if "link" is present but is not an object.
                JSONObject jsonLinks = jsonDesign.getJSONObject("link");
                if (jsonLinks.has("link_color1")) {
                    JSONObject jsonLinkColor1 = jsonLinks.getJSONObject("link_color1");
                    if (jsonLinkColor1.has("default_color")) {
                        // This method only calls get(0) to get(4) on getLinkColorList and never
                        // adds to it, so the model must already hold an entry at each index used,
                        // or List.get throws IndexOutOfBoundsException.
                        bookDesignModel.getLinkColorList().get(0).setDefaultColor(jsonLinkColor1.getString("default_color"));
                    }
                    if (jsonLinkColor1.has("default_alpha")) {
                        // Alpha values are read as doubles and narrowed to float; colours stay as
                        // strings with no format check.
                        bookDesignModel.getLinkColorList().get(0).setDefaultAlpha((float) jsonLinkColor1.getDouble("default_alpha"));
                    }
                    if (jsonLinkColor1.has("over_color")) {
                        bookDesignModel.getLinkColorList().get(0).setOverColor(jsonLinkColor1.getString("over_color"));
                    }
                    if (jsonLinkColor1.has("over_alpha")) {
                        bookDesignModel.getLinkColorList().get(0).setOverAlpha((float) jsonLinkColor1.getDouble("over_alpha"));
                    }
                }
                if (jsonLinks.has("link_color2")) {
                    JSONObject jsonLinkColor2 = jsonLinks.getJSONObject("link_color2");
                    if (jsonLinkColor2.has("default_color")) {
                        bookDesignModel.getLinkColorList().get(1).setDefaultColor(jsonLinkColor2.getString("default_color"));
                    }
                    if (jsonLinkColor2.has("default_alpha")) {
                        bookDesignModel.getLinkColorList().get(1).setDefaultAlpha((float) jsonLinkColor2.getDouble("default_alpha"));
                    }
                    if (jsonLinkColor2.has("over_color")) {
                        bookDesignModel.getLinkColorList().get(1).setOverColor(jsonLinkColor2.getString("over_color"));
                    }
                    if (jsonLinkColor2.has("over_alpha")) {
                        bookDesignModel.getLinkColorList().get(1).setOverAlpha((float) jsonLinkColor2.getDouble("over_alpha"));
                    }
                }
                if (jsonLinks.has("link_color3")) {
                    JSONObject jsonLinkColor3 = jsonLinks.getJSONObject("link_color3");
                    if (jsonLinkColor3.has("default_color")) {
                        bookDesignModel.getLinkColorList().get(2).setDefaultColor(jsonLinkColor3.getString("default_color"));
                    }
                    if (jsonLinkColor3.has("default_alpha")) {
                        bookDesignModel.getLinkColorList().get(2).setDefaultAlpha((float) jsonLinkColor3.getDouble("default_alpha"));
                    }
                    if (jsonLinkColor3.has("over_color")) {
                        bookDesignModel.getLinkColorList().get(2).setOverColor(jsonLinkColor3.getString("over_color"));
                    }
                    if (jsonLinkColor3.has("over_alpha")) {
                        bookDesignModel.getLinkColorList().get(2).setOverAlpha((float) jsonLinkColor3.getDouble("over_alpha"));
                    }
                }
                if (jsonLinks.has("link_color4")) {
                    JSONObject jsonLinkColor4 = jsonLinks.getJSONObject("link_color4");
                    if (jsonLinkColor4.has("default_color")) {
                        bookDesignModel.getLinkColorList().get(3).setDefaultColor(jsonLinkColor4.getString("default_color"));
                    }
                    if (jsonLinkColor4.has("default_alpha")) {
                        bookDesignModel.getLinkColorList().get(3).setDefaultAlpha((float) jsonLinkColor4.getDouble("default_alpha"));
                    }
                    if (jsonLinkColor4.has("over_color")) {
                        bookDesignModel.getLinkColorList().get(3).setOverColor(jsonLinkColor4.getString("over_color"));
                    }
                    if (jsonLinkColor4.has("over_alpha")) {
                        bookDesignModel.getLinkColorList().get(3).setOverAlpha((float) jsonLinkColor4.getDouble("over_alpha"));
                    }
                }
                if (jsonLinks.has("link_color5")) {
                    JSONObject jsonLinkColor5 = jsonLinks.getJSONObject("link_color5");
                    if (jsonLinkColor5.has("default_color")) {
                        bookDesignModel.getLinkColorList().get(4).setDefaultColor(jsonLinkColor5.getString("default_color"));
                    }
                    if (jsonLinkColor5.has("default_alpha")) {
                        bookDesignModel.getLinkColorList().get(4).setDefaultAlpha((float) jsonLinkColor5.getDouble("default_alpha"));
                    }
                    if (jsonLinkColor5.has("over_color")) {
                        bookDesignModel.getLinkColorList().get(4).setOverColor(jsonLinkColor5.getString("over_color"));
                    }
                    if (jsonLinkColor5.has("over_alpha")) {
                        bookDesignModel.getLinkColorList().get(4).setOverAlpha((float) jsonLinkColor5.getDouble("over_alpha"));
                    }
                }
            }
            if (jsonDesign.has("newscolor")) {
                // The design-level news colour is a string here, while each news item's news_color
                // is read as an int.
                bookDesignModel.setNewsColor(jsonDesign.getString("newscolor"));
            }

        }
        return bookDesignModel;
    }

    /**
     * Parses the movie file as a JSON array, one BookMovieModel per element in array order. A null
     * or empty read gives an empty list, and a non-object element makes getJSONObject throw.
     */
    public List<BookMovieModel> getBookMovieInfo(String externalFilesDirPath) throws Exception {

        List<BookMovieModel> bookMovieModelList = new ArrayList<>();
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, Constant.BOOK_MOVIE_PATH);
        if (data != null && !"".equals(data)) {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                BookMovieModel bookMovieModel = new BookMovieModel();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("id")) {
                    bookMovieModel.setId(jsonObject.getString("id"));
                }
                if (jsonObject.has("page_no")) {
                    bookMovieModel.setPageNo(jsonObject.getInt("page_no"));
                }
                if (jsonObject.has("type")) {
                    bookMovieModel.setType(jsonObject.getInt("type"));
                }
                if (jsonObject.has("name")) {
                    bookMovieModel.setName(jsonObject.getString("name"));
                }
                if (jsonObject.has("x")) {
                    bookMovieModel.setX(jsonObject.getInt("x"));
                }
                if (jsonObject.has("y")) {
                    bookMovieModel.setY(jsonObject.getInt("y"));
                }
                if (jsonObject.has("width")) {
                    bookMovieModel.setWidth(jsonObject.getInt("width"));
                }
                if (jsonObject.has("height")) {
                    bookMovieModel.setHeight(jsonObject.getInt("height"));
                }
                if (jsonObject.has("option")) {
                    // For movies option is a string, unlike the int option of embeds.
                    bookMovieModel.setOption(jsonObject.getString("option"));
                }
                bookMovieModelList.add(bookMovieModel);
            }
        }
        return bookMovieModelList;
    }

    /**
     * Parses the news file as a JSON array, one BookNewsModel per element in array order, with
     * position, size, text, colour and option copied when present. A null or empty read gives an
     * empty list.
     */
    public List<BookNewsModel> getBookNewsInfo(String externalFilesDirPath) throws Exception {

        List<BookNewsModel> bookNewsModelList = new ArrayList<>();
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, Constant.BOOK_NEWS_PATH);
        if (data != null && !"".equals(data)) {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                BookNewsModel bookNewsModel = new BookNewsModel();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("id")) {
                    bookNewsModel.setId(jsonObject.getString("id"));
                }
                if (jsonObject.has("page_no")) {
                    bookNewsModel.setPageNo(jsonObject.getInt("page_no"));
                }
                if (jsonObject.has("text")) {
                    bookNewsModel.setText(jsonObject.getString("text"));
                }
                if (jsonObject.has("x")) {
                    bookNewsModel.setX(jsonObject.getInt("x"));
                }
                if (jsonObject.has("y")) {
                    bookNewsModel.setY(jsonObject.getInt("y"));
                }
                if (jsonObject.has("width")) {
                    bookNewsModel.setWidth(jsonObject.getInt("width"));
                }
                if (jsonObject.has("height")) {
                    bookNewsModel.setHeight(jsonObject.getInt("height"));
                }
                if (jsonObject.has("news_color")) {
                    // Per-item news colour is an int, unlike the string newscolor in the design
                    // file.
                    bookNewsModel.setNewsColor(jsonObject.getInt("news_color"));
                }
                if (jsonObject.has("option")) {
                    bookNewsModel.setOption(jsonObject.getString("option"));
                }
                bookNewsModelList.add(bookNewsModel);
            }
        }

        return bookNewsModelList;
    }

    /**
     * Parses the page file as a JSON array into one BookPageModel per element. Entries keep file
     * order, with no sorting or removal of duplicates by page_no, so callers that look up a page
     * must search the list themselves.
     */
    public List<BookPageModel> getBookPageInfo(String externalFilesDirPath) throws Exception {

        List<BookPageModel> bookPageModelList = new ArrayList<>();
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, Constant.BOOK_PAGE_PATH);
        if (data != null && !"".equals(data)) {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                BookPageModel bookPageModel = new BookPageModel();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("id")) {
                    bookPageModel.setId(jsonObject.getString("id"));
                }
                if (jsonObject.has("page_no")) {
                    bookPageModel.setPageNo(jsonObject.getInt("page_no"));
                }
                if (jsonObject.has("text")) {
                    bookPageModel.setText(jsonObject.getString("text"));
                }
                if (jsonObject.has("option")) {
                    bookPageModel.setOption(jsonObject.getString("option"));
                }
                bookPageModelList.add(bookPageModel);
            }
        }

        return bookPageModelList;
    }

    /**
     * Parses the settings file as a JSON array. Its keys are camelCase (moveType, viewMode,
     * dataPath), unlike the snake_case keys in the other files. moveType is kept as a string.
     */
    public List<BookSettingModel> getBookSetting(String externalFilesDirPath) throws Exception {
        List<BookSettingModel> bookSettingModelList = new ArrayList<>();
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, Constant.BOOK_SETTING_PATH);
        if (data != null && !"".equals(data)) {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                BookSettingModel bookSettingModel = new BookSettingModel();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("moveType")) {
                    bookSettingModel.setMoveType(jsonObject.getString("moveType"));
                }
                if (jsonObject.has("viewMode")) {
                    bookSettingModel.setViewMode(jsonObject.getInt("viewMode"));
                }
                if (jsonObject.has("dataPath")) {
                    bookSettingModel.setDataPath(jsonObject.getString("dataPath"));
                }
                bookSettingModelList.add(bookSettingModel);
            }
        }

        return bookSettingModelList;
    }

    /**
     * Parses the hide file as a JSON array, one BookHideModel per element. The print, label and
     * crop values are ints copied as is, with no range check, and duplicate page_no entries are
     * all kept.
     */
    public List<BookHideModel> getBookHideForPage(String externalFilesDirPath) throws Exception {
        List<BookHideModel> bookHideModelList = new ArrayList<>();
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, Constant.BOOK_HIDE_PATH);
        if (data != null && !"".equals(data)) {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                BookHideModel bookHideModel = new BookHideModel();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("page_no")) {
                    bookHideModel.setmPage_no(jsonObject.getInt("page_no"));
                }
                if (jsonObject.has("print")) {
                    bookHideModel.setmPrint(jsonObject.getInt("print"));
                }
                if (jsonObject.has("label")) {
                    bookHideModel.setmLabel(jsonObject.getInt("label"));
                }
                if (jsonObject.has("crop")) {
                    bookHideModel.setmCrop(jsonObject.getInt("crop"));
                }
                bookHideModelList.add(bookHideModel);
            }
        }

        return bookHideModelList;
    }

    /**
     * Reads one page's highlight file; the path is built by String.format with pageNo, so
     * Constant.BOOK_HIGHLIGHT_PATH must hold an integer format specifier. Unlike the other readers
     * there is no null or empty check before parsing, so an empty read makes the JSONArray
     * constructor throw instead of returning an empty list.
     */
    public List<BookHighlight> getBookHighlightInfo(String externalFilesDirPath,int pageNo) throws Exception {
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, String.format(Constant.BOOK_HIGHLIGHT_PATH,pageNo));
        JSONArray jsonArray = new JSONArray(data);
        List<BookHighlight> bookHighlightList = new ArrayList<>();
        for (int i = 0;i<jsonArray.length();i++) {
            BookHighlight bookHighlight =new BookHighlight();
            JSONObject jsonObject  = jsonArray.getJSONObject(i);
            if(jsonObject.has("id")){
                bookHighlight.setId(jsonObject.getString("id"));
            }
            if(jsonObject.has("width")){
                // Highlight geometry is read as doubles narrowed to float, while embed, link,
                // movie and news geometry is read as ints.
                bookHighlight.setWidth((float)jsonObject.getDouble("width"));
            }
            if(jsonObject.has("height")){
                bookHighlight.setHeight((float)jsonObject.getDouble("height"));
            }
            if(jsonObject.has("x")){
                bookHighlight.setX((float)jsonObject.getDouble("x"));
            }
            if(jsonObject.has("y")){
                bookHighlight.setY((float)jsonObject.getDouble("y"));
            }
            if(jsonObject.has("text")){
                bookHighlight.setText(jsonObject.getString("text"));
            }
            if(jsonObject.has("option")){
                // option is an int here, matching embeds rather than movies and pages.
                bookHighlight.setOption(jsonObject.getInt("option"));
            }
            bookHighlightList.add(bookHighlight);
        }

        return bookHighlightList;
    }

    /**
     * Parses the highlight settings file as one JSON object holding only an int width and height.
     * A null or empty read returns the default settings model.
     */
    public BookHighlightSetting getBookHighlightSettingInfo(String externalFilesDirPath) throws Exception {
        BookHighlightSetting bookHighlightSetting = new BookHighlightSetting();
        String data = CommonUtils.readBookData(mContext, externalFilesDirPath, Constant.BOOK_HIGHLIGHT_SETTING_PATH);
        if (data != null && !"".equals(data)) {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("width")) {
                bookHighlightSetting.setWidth(jsonObject.getInt("width"));
            }
            if (jsonObject.has("height")) {
                bookHighlightSetting.setHeight(jsonObject.getInt("height"));
            }
        }

        return bookHighlightSetting;
    }
}
