/*
 * Keeps an in-memory copy of company records read through CompanyDbAccess, reads settings from the
 * query parameters of a Uri handed in with setData, and runs a one-time download of default books
 * before the splash screen moves on to the bookshelf. An integer flag in the default
 * SharedPreferences records how far that download has got: checkVersionApp resets it whenever the
 * stored app version differs, and checkListBookDefault reads it to fetch the list from the server,
 * resume from a saved list, or finish at once. addBooksQueueDownload handles each book URL on its
 * own, removing it from the shared list on every outcome and saving the rest back to preferences.
 * When the list becomes empty, saveDataBooksDefault stores the collected books, queues their
 * downloads and moves to the bookshelf.
 */
package com.belrilor.dbviewer.presenter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrilor.dbviewer.model.database.BookCategoryAccess;
import com.belrilor.dbviewer.model.database.BookDbAccess;
import com.belrilor.dbviewer.model.database.CompanyDbAccess;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.model.entity.CompanyEntity;
import com.belrilor.dbviewer.ui.activity.DBViewer;
import com.belrilor.dbviewer.ui.view.ISplashView;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryPresenter {

    /**
     * Constants
     */
    private final static String LOAD_DEFAULT_BOOKS_FINISHED = "LOAD_DEFAULT_BOOKS_FINISHED";
    /**
     * Preference key holding the not yet handled book URLs as JSON array text, so a restart can
     * resume where the last run stopped.
     */
    private final static String DATA_BOOKS_DEFAULT = "DATA_BOOKS_DEFAULT";
    private final static String VERSION_CODE = "VERSION_CODE";
    private final static String VERSION_NAME = "VERSION_NAME";
    private final static String URL_GET_DEFAULT_LIST_BOOK = "http://books.example/api/book_list.php";

    /**
     * Variables
     */
    private CompanyDbAccess mCompanyDbAccess;
    /**
     * Null until loadCompanyData runs, so every lookup below needs that call first.
     */
    private List<CompanyEntity> mCompanyList;

    private ISplashView mISplashView;

    private DBViewer mContext;

    SharedPreferences sharedPreferences;

    private BookPresenter mBookPresenter;
    private BookDbAccess mBookDbAccess;
    private BookCategoryAccess mBookCategoryAccess;

    /**
     * One slot per URL passed to addBooksQueueDownload, filled by list position rather than by
     * callback order; slots stay null for books that were skipped.
     */
    private BookEntity[] mlistBookDownloadDefault;

    /**
     * Every query getter dereferences this Uri, so setData with a non-null value must come first;
     * existsData reports whether it has.
     */
    private Uri mData;

    /**
     * Leaves the splash view and the book and category access objects null, so the default-book
     * methods work only with the other constructor. The context must be a DBViewer, or the cast
     * throws ClassCastException.
     */
    public LibraryPresenter(Context context, BookPresenter bookPresenter) {
        mContext = (DBViewer) context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mBookPresenter = bookPresenter;
        mCompanyDbAccess = new CompanyDbAccess();
        checkVersionApp();
    }

    public LibraryPresenter(Context context, BookPresenter bookPresenter, ISplashView iSplashView) {
        this.mContext = (DBViewer) context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mBookPresenter = bookPresenter;
        mCompanyDbAccess = new CompanyDbAccess();
        this.mISplashView = iSplashView;
        mBookDbAccess = new BookDbAccess();
        mBookCategoryAccess = new BookCategoryAccess();
        checkVersionApp();
    }

    /**
     * Replaces the cached list with a fresh read; records inserted or deleted later are not
     * reflected until this runs again.
     */
    public void loadCompanyData() {
        mCompanyList = mCompanyDbAccess.getAllRecord();
    }

    /**
     * Linear scan of the cached list; the first matching id wins, and the two getters below return
     * null when nothing matches.
     */
    public boolean isExistCompany(int companyId) {
        for (CompanyEntity company : mCompanyList) {
            if (company.getCompanyId() == companyId)
                return true;
        }
        return false;
    }

    public String getCompanyUrl(int companyId) {
        for (CompanyEntity company : mCompanyList) {
            if (company.getCompanyId() == companyId)
                return company.getCompanyUrl();
        }
        return null;
    }

    public String getCompanyName(int companyId) {
        for (CompanyEntity company : mCompanyList) {
            if (company.getCompanyId() == companyId)
                return company.getCompanyName();
        }
        return null;
    }

    public boolean insertCompany(int companyId, String companyName, String url) {
        ContentValues values = new ContentValues();
        values.put("company_id", companyId);
        values.put("company_name", companyName);
        values.put("company_url", url);
        return mCompanyDbAccess.insertRecord(values);
    }

    public void deleteCompany(int companyId) {
        mCompanyDbAccess.deleteRecord(companyId);
    }

    public int getCount() {
        return mCompanyList.size();
    }

    public List<CompanyEntity> getCompanyList() {
        return mCompanyList;
    }

    public void setData(Uri data) {
        mData = data;
    }

    public boolean existsData() {
        return mData != null;
    }

    public String getHostUrl() {
        return mData.getQueryParameter("host");
    }

    public String getOnlineUrl() {
        return CommonUtils.joinPaths(getHostUrl(), getCatalog());
    }

    public String getBookTxtUrl() {
        return CommonUtils.joinPaths(getOnlineUrl(), Constant.BOOK_BASIC_PATH);
    }

    /**
     * Only the exact value "1" counts; a missing parameter or any other value gives false.
     */
    public boolean isDownload() {
        String download = mData.getQueryParameter("download");
        return download != null && download.equals("1");
    }

    public String getCatalog() {
        return mData.getQueryParameter("catalog");
    }

    /**
     * A missing or non-numeric parameter makes Integer.valueOf throw, and the catch falls back to
     * page 1: "page=3" gives 3, while "page=abc" or no page gives 1.
     */
    public int getPage() {
        String page = mData.getQueryParameter("page");
        try {
            return Integer.valueOf(page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }
    public String getCookie(){
        return  mData.getQueryParameter("c_value");
    }

    public String getUid() {
        return mData.getQueryParameter("p_uid");
    }

    public String getMigration() {
        return mData.getQueryParameter("migration");
    }

    public String getUserid() {
        return mData.getQueryParameter("userid");
    }
    public String getUserpw() {
        return  mData.getQueryParameter("userpw");
    }
    public String getAction() {
        return  mData.getQueryParameter("action");
    }
    /**
     * Khong can list book default nua
     */
    public void noDownloadListBookDefault(){
        // Marks the default download as finished so later launches skip it, then moves straight to
        // the bookshelf.
        sharedPreferences.edit().putInt(LOAD_DEFAULT_BOOKS_FINISHED, Constant.NO_DOWNLOAD_LIST_BOOKS_DEFAULT).apply();
        checkRegisterNotification();
    }
    /**
     * Runs from both constructors. A first install has no stored name or code, so it counts as a
     * version change and forces the list to be fetched.
     */
    public void checkVersionApp(){
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionNamePres = sharedPreferences.getString(VERSION_NAME,"");
        int versionCodePres = sharedPreferences.getInt(VERSION_CODE,Constant.VERSION_CODE_NULL);
        String versionNameApp = info.versionName;
        int versionCodeApp = info.versionCode;

        // Any difference in name or code, upgrade or downgrade alike, stores the current pair and
        // sets the flag back to fetching the list from the server.
        if(versionNamePres.equals("") || versionCodePres == Constant.VERSION_CODE_NULL || !versionNamePres.equals(versionNameApp) || versionCodePres != versionCodeApp){
            //save new version name & code
            sharedPreferences.edit().putString(VERSION_NAME, versionNameApp).apply();
            sharedPreferences.edit().putInt(VERSION_CODE, versionCodeApp).apply();
            //set flag download book default
            sharedPreferences.edit().putInt(LOAD_DEFAULT_BOOKS_FINISHED, Constant.GET_LIST_BOOKS_DEFAULT_URL).apply();
        }
    }

    /**
     * With no network it leaves for the bookshelf and keeps the flag unchanged, so the same step
     * is tried again on a later call.
     */
    public void checkListBookDefault(){
        if (!CommonUtils.isNetworkAvailable(mContext)) {
            mISplashView.goMyBookshelf();
            return;
        }
        // A missing flag reads as the fetch state, so a fresh preference file starts by asking the
        // server.
        int statusLoadBook = sharedPreferences.getInt(LOAD_DEFAULT_BOOKS_FINISHED,Constant.GET_LIST_BOOKS_DEFAULT_URL);
        if(statusLoadBook == Constant.GET_LIST_BOOKS_DEFAULT_URL){//lay danh sach book default
            requetURLGetBooksDefault();
        }
        else if(statusLoadBook == Constant.GET_LIST_BOOKS_DEFAULT_LOCAL){//da co danh sach, tai tu danh sach luu tren mobile
            List<String> listUrlBookDefault = loadDataBooksDefault();
            if(listUrlBookDefault.size() > 0)
                addBooksQueueDownload(listUrlBookDefault);
            else
                checkRegisterNotification();
        }else{//tai xong
            checkRegisterNotification();
        }

    }
    /**
     * Lấy danh sách book default trên server
     */
    public void requetURLGetBooksDefault(){
        if(!CommonUtils.isNetworkAvailable(mContext)) {
            mISplashView.goMyBookshelf();
            return;
        }

        mISplashView.showProgressDialogDownloadBookDefault();
        // On success the flag moves to the local state before the list is saved, so a later
        // checkListBookDefault resumes from the saved URLs instead of fetching again. On error the
        // flag stays at the fetch state and the user sees the timeout message.
        StringRequest stringRequest = new StringRequest(URL_GET_DEFAULT_LIST_BOOK, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // response
                sharedPreferences.edit().putInt(LOAD_DEFAULT_BOOKS_FINISHED, Constant.GET_LIST_BOOKS_DEFAULT_LOCAL).apply();
                List<String> listUrl = getListURLBookDefault(response);
                saveDataBooksDefault(listUrl);//luu het danh sach url len mobile
                addBooksQueueDownload(listUrl);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sharedPreferences.edit().putInt(LOAD_DEFAULT_BOOKS_FINISHED, Constant.GET_LIST_BOOKS_DEFAULT_URL).apply();
                mISplashView.dismissProgressDialogDownloadBookDefault();
                mISplashView.showMessageTimeOutGetBookDefault();
            }
        });
        DownloadPresenter.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Hack url book default vao queue Download
     */
    public void addBooksQueueDownload(final List<String> listURLBookDefault){
        // Each URL gets a size probe on a pool thread and then a settings request. Every outcome,
        // whether added, already present, bad JSON, request error or too large, removes the URL
        // and saves the rest, so the list reaches zero exactly once, after the last book, and the
        // final insert runs then.
        if(CommonUtils.isNetworkAvailable(mContext)) {
            mlistBookDownloadDefault = new BookEntity[listURLBookDefault.size()];
            mISplashView.showProgressDialogDownloadBookDefault();
            //call request queue
            for (int i = 0; i < listURLBookDefault.size(); i++) {
                // lay url Count byte cua book
                final int finali = i;
                final String str = listURLBookDefault.get(finali);
                // the size probe is network access, which the main thread may not do: it runs on a
                // pool thread and the book setting is requested from onPostExecute
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        int fileSize = 0;
                        try {
                            URL url = new URL(str);
                            URLConnection urlConnection = url.openConnection();
                            urlConnection.connect();
                            // getContentLength gives -1 when the server sends no length, and a
                            // failed probe leaves 0; both values pass the free-space test below
                            // whenever the free space is positive.
                            fileSize = urlConnection.getContentLength();
                            ((HttpURLConnection) urlConnection).disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return fileSize;
                    }

                    @Override
                    protected void onPostExecute(Integer fileSize) {
                        /**
                         * Cho nay co ham check kich thuoc free storage de khong con dung nua
                         * Nen sau nay sua kich thuoc hay phai cho nay
                         * Cho nay co the bi bug thieu bo nho... cai nay luc test phai chu y
                         */
                        // neu size < free storage thi cho vao queue download
                        if (fileSize < CommonUtils.getFreeSpace()) {
                            // The settings URL is the book URL cut after its "book" segment plus
                            // the basic settings path (see getPathHost).
                            StringRequest stringRequest = new StringRequest(CommonUtils.joinPaths(getPathHost(str), Constant.BOOK_BASIC_PATH), new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        // response
                                        JSONObject object = new JSONObject(response);

                                        BookEntity bookEntity;
                                        String uniId = object.getString("uni_id");
                                        BookEntity bookFinding = mBookDbAccess.getBookUniqueKey(uniId);
                                        // A book whose uni_id is already in the database is not
                                        // inserted again; its URL is simply dropped from the
                                        // pending list.
                                        if (bookFinding == null) {//check book exist theo uniId
                                            String title = object.getString("title");
                                            String tplVer = object.getString("tpl_ver");
                                            String timestamp = object.getString("timestamp");
                                            String dlFilename = object.getString("dl_filename");
                                            File baseDir = mContext.getExternalFilesDir(null);
                                            File bookDir = new File(baseDir, uniId);
                                            // uni_id becomes a directory name, so a value such as
                                            // "../x" that resolves outside the app files folder is
                                            // rejected and treated like broken settings JSON.
                                            if (!isInsideFolder(baseDir, bookDir)) {
                                                throw new JSONException("Invalid uni_id: " + uniId);
                                            }
                                            String path = bookDir.getPath();
                                            String host = getPathHost(str);
                                            int verNum = object.getInt("ver_num");
                                            int dlNum = object.getInt("dl_num");
                                            int totalPage = object.getInt("total_page");
                                            long dlSize = object.getLong("dl_size");
                                            if (host == null) host = "";
                                            // The source URL str is kept as the download URL that
                                            // saveDataBooksDefault later hands to the download
                                            // receiver.
                                            bookEntity = new BookEntity(-1, title, 0, 0, tplVer,
                                                    host, uniId, "", -1, verNum, path, timestamp, 0,totalPage, 3, str, dlFilename, dlSize, dlNum);
                                            mlistBookDownloadDefault[finali] = bookEntity;

                                            // remove(Object) drops the first equal string, so
                                            // duplicate URLs in the list are removed one per
                                            // callback.
                                            listURLBookDefault.remove(str);
                                            saveDataBooksDefault(listURLBookDefault);
                                        }else{
                                            listURLBookDefault.remove(str);
                                            saveDataBooksDefault(listURLBookDefault);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        //json book_setting error
                                        listURLBookDefault.remove(str);
                                        saveDataBooksDefault(listURLBookDefault);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    //403, 404: book setting not found; a timeout or any other error skips the book as well
                                    listURLBookDefault.remove(str);
                                    saveDataBooksDefault(listURLBookDefault);
                                }
                            });
                            DownloadPresenter.getInstance().addToRequestQueue(stringRequest);
                        } else {//larger than the free storage: the book is skipped
                            listURLBookDefault.remove(str);
                            saveDataBooksDefault(listURLBookDefault);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else{
            //no network
            mISplashView.dismissProgressDialogDownloadBookDefault();
            mISplashView.goMyBookshelf();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator stops a sibling folder such as "files2" from matching a base of "files". A null
     * base falls back to the current directory, and an IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private String getPathHost(String data) {
        String[] split = data.split("/");
        String value = "";
        for (int i = 0; i < split.length; i++) {
            if (split[i].startsWith("http://") || split[i].startsWith("https://")) {
                value += split[i] + "//";
            } else {
                value += split[i] + "/";
            }
            if (split[i].equalsIgnoreCase("book")) {
                return value;
            }
        }
        return value;
    }

    /**
     * A non-empty list is only persisted. An empty list means every URL has been handled, so the
     * collected books are committed and the flow ends.
     */
    private void saveDataBooksDefault(final List<String> listURLBookDefault){
        if (listURLBookDefault.size() > 0) {
            JSONArray jsonArray = new JSONArray(listURLBookDefault);
            sharedPreferences.edit().putString(DATA_BOOKS_DEFAULT, jsonArray.toString()).apply();
        }else{
            //insert sach vao list sach va queue download

            if (mlistBookDownloadDefault != null) {
                for (int i = 0; i < mlistBookDownloadDefault.length; i++) {
                    BookEntity bookEntity = mlistBookDownloadDefault[i];
                    if (bookEntity == null) continue;
                    // The id is read again after each insert, so new books get consecutive ids:
                    // with a current maximum of 7, two books get 8 and 9, and their sort numbers
                    // match.
                    int lastId = mBookDbAccess.getIdMax() + 1;
                    bookEntity.setmBookId(lastId);
                    bookEntity.setSortNo(lastId);
                    mBookDbAccess.insertBook(bookEntity);
                    mBookCategoryAccess.insertBookCategory(bookEntity.getBookId(),-1);
                    mContext.getDownloadReceiver().addNewDownload(bookEntity.getBookId(), bookEntity.getDownloadUrl());
                }
            }
            // The saved URL list is not rewritten on this path; only the flag changes, to the
            // finished state.
            sharedPreferences.edit().putInt(LOAD_DEFAULT_BOOKS_FINISHED, Constant.NO_DOWNLOAD_LIST_BOOKS_DEFAULT).apply();
            mISplashView.dismissProgressDialogDownloadBookDefault();
            checkRegisterNotification();
        }
    }

    /**
     * Text that is missing or does not parse leaves the list empty, which checkListBookDefault
     * treats as nothing left to download.
     */
    private List<String> loadDataBooksDefault(){
        List<String> listDataBookDefault = new ArrayList<>();
        String data = sharedPreferences.getString(DATA_BOOKS_DEFAULT, "");
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                listDataBookDefault.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listDataBookDefault;
    }

    /**
     * Lay json server tra ve de set list url book default
     */
    private List<String> getListURLBookDefault(String response){
        List<String> listURL = new ArrayList<>();
        // Expects an array whose first object holds a "books" array of objects with a "url"
        // string. A parse error partway keeps the URLs read before it.
        if(response == null || "".equals(response)) return listURL;
        try {
            JSONArray jsonArray = new JSONArray(response);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            JSONArray jsonArrayData = jsonObject.getJSONArray("books");
            for (int i = 0; i < jsonArrayData.length(); i++) {
                // Only the first 10 entries are used, indices 0 to 9.
                if(i >= 10) return listURL;//chi lay 10 cuon
                jsonObject = jsonArrayData.getJSONObject(i);
                String url = jsonObject.getString("url");
                listURL.add(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listURL;
    }

    /**
     * Hack lai ham display truc tiep
     * Dung ngay
     */
    public void checkRegisterNotification(){
        // Currently only moves the splash view on to the bookshelf; every end of the default-book
        // flow passes through here.
        mISplashView.goMyBookshelf();
    }

}
