/*
 * Holds the app's shared constants: bundle and intent keys, JSON and query field names, server
 * endpoints and URL format strings, broadcast extra keys, status codes, delays and storage paths.
 * It extends the SDK's Constant class, so that class's static members can also be reached through
 * this one. Most fields are final, but a few are plain static fields that any code may reassign at
 * run time.
 */
package com.belrilor.dbviewer.utils;

import android.os.Environment;

import java.io.File;

public class Constant extends com.belrilor.dbviewer.sdk.utils.Constant {
    public static final String URL = "url";
    public static final String BUNDLE_KEY_CATEGORY_LIST_SCREEN_MODE = "BUNDLE_KEY_CATEGORY_LIST_SCREEN_MODE";
    public static final String CATEGORY_TYPE_PARAM_NAME = "CATEGORY_TYPE_PARAM_NAME";
    /**
     * Negative sentinel for the category root level; the select-category constants below use 0 for
     * their root level instead.
     */
    public static final int CATEGORY_ROOT_LEVEL = -1;

    public static final int CHECK_NETWORK_AVAILABLE_TIME_DELAY = 2000;

    public static final String LIBRARY_ID_ARGUMENT_NAME = "LIBRARY_ID_ARGUMENT_NAME";
    public static final String LIBRARY_URL_ARGUMENT_NAME = "LIBRARY_URL_ARGUMENT_NAME";
    /**
     * Codes 1 and 2 are distinct so callers can branch on them; NO_DOWNLOAD_LIST_BOOKS_DEFAULT
     * uses -1, outside both.
     */
    public static final int GET_LIST_BOOKS_DEFAULT_URL = 1;
    public static final int GET_LIST_BOOKS_DEFAULT_LOCAL = 2;
    public static final int MAX_NUMBER_ITEM_DOWNLOAD = 100;


    /**
     * Alpha values on the 0 to 1 scale used by Android views: 0.2 is mostly transparent, 1 is
     * fully opaque.
     */
    public static final float DISABLE_ALPHA = 0.2f;
    public static final float ENABLE_ALPHA = 1f;
    /**
     * A host value is appended directly after the equals sign; the parameter name here matches
     * LIBRARY_QUERY_HOST.
     */
    public static final String PREFIX_BOOK_URL = "meclib://?host=";
    public static final String LIBRARY_SCREEN_TAG = "LibraryScreen";
    /**
     * Not final, so code elsewhere can change the splash duration at run time.
     */
    public static int SPLASH_SCREEN_TIME = 1000;

    //myBook
    public static final String SELECTED_BOOKS = "SELECTED_BOOKS";

    //CATEGORY BOOK
    public static final String CATEGORY_ID_PARENT_LOAD_DATA = "CATEGORY_ID_PARENT_LOAD_DATA";
    public static final String SELECTED_CATEGORY = "SELECTED_CATEGORY";
    public static final String SELECTED_CATEGORY_LIST = "SELECTED_CATEGORY_LIST";
    public static final String SELECT_CATEGORY_EDIT_MODE = "SELECT_CATEGORY_EDIT_MODE";
    public static final String SELECTED_PATH = "SELECTED_PATH";

    //Download Item Screen
    public static final String SELECTED_DOWNLOADS = "SELECTED_DOWNLOADS";


    public static final int SELECT_CATEGORY_ROOT_ID = -1;
    public static final int SELECT_CATEGORY_ROOT_LEVEL = 0;
    /**
     * Selection levels count from the root at 0, so the first selectable level is 0 + 1 = 1; the
     * root itself has id -1 and index 0.
     */
    public static final int SELECT_CATEGORY_MIN_LEVEL = SELECT_CATEGORY_ROOT_LEVEL + 1;

    public static final int SELECT_CATEGORY_ROOT_INDEX = 0;
    //Download Server
    public static final String DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE = "DOWNLOAD_SERVICE_PARAMS_COMMAND_TYPE";
    public static final String DOWNLOAD_SERVICE_PARAMS_DATA = "DOWNLOAD_SERVICE_PARAMS_DATA";
    /**
     * Service marker strings are wrapped in braces, the same style as the local broadcast keys
     * further down.
     */
    public static final String DOWNLOAD_SERVICE_ERROR = "{DOWNLOAD_SERVICE_ERROR}";
    public static final String DOWNLOAD_SERVICE_PAUSE = "{DOWNLOAD_SERVICE_PAUSE}";

    public static final String DOWNLOAD_SERVICE_REFRESH_DATA = "{DOWNLOAD_SERVICE_REFRESH_DATA}";
    public static final String DOWNLOAD_SERVICE_FORCE_RESTART = "{DOWNLOAD_SERVICE_FORCE_RESTART}";
    public static final int DOWNLOAD_SERVICE_WAITING_TIME = 1000;
    public static final int DOWNLOAD_SERVICE_PERCENT = 100;

    //Download Process
    public static final int DOWNLOAD_ITEM_PAUSE = 1000;
    public static final int DOWNLOAD_ITEM_PAUSE_NO_CONNECTION_INTERNET = 2000;
    public static final int DOWNLOAD_UNZIP_CHUNK_SIZE = 4096;

    /**
     * Field names of a book's JSON metadata, several of them abbreviated, such as ver_num and
     * dl_size.
     */
    public static final String JSON_BOOK_TXT_UNIQUE_ID = "uni_id";
    public static final String JSON_BOOK_TXT_VERSION_NUMBER = "ver_num";
    public static final String JSON_BOOK_TXT_TITLE = "title";
    public static final String JSON_BOOK_TXT_DOWNLOAD_NUMBER = "dl_num";
    public static final String JSON_BOOK_TXT_DOWNLOAD_SIZE = "dl_size";
    public static final String JSON_BOOK_TXT_TIME_STAMP = "timestamp";
    public static final String JSON_BOOK_TXT_TPL_VERSION = "tpl_ver";
    public static final String JSON_BOOK_TXT_TOTAL_PAGE = "total_page";
    public static final String JSON_BOOK_TXT_CODE_VERSION = "ver_code";
    public static final String JSON_BOOK_TXT_DOWNLOAD_FILENAME = "dl_filename";
    public static final String JSON_BOOK_TXT_SERVER_LOGIN_REQUIRED = "server_login_required";
    public static final String JSON_BOOK_TXT_AUTH_REQUIRED = "auth_required";
    public static final String EXECUTE_MIGRATION = "1";
    /**
     * DOWNLOAD_FOLDER_SUFFIX is EXTENSION_FILE_DATA_BOOK_ZIP with a leading dot, so the two must
     * be edited together to stay aligned.
     */
    public static final String DOWNLOAD_FOLDER_SUFFIX = ".meclib";
    public static final String UNZIP_FOLDER_SUFFIX = "_kk";
    public static final String UNZIP_FOLDER_PREFIX = "unzip";

    public static final String BOOKS = "books";
    /**
     * Path of a book's first page image; FAVORITE_PAGE_PATH yields the same path for page 1, since
     * %04d zero-pads to four digits, so page 12 gives /jpg_s/0012.jpg.
     */
    public static final String MY_BOOKSHELF_BOOK_COVER_PATH = "/jpg_s/0001.jpg";
    public static final String FAVORITE_PAGE_PATH = "/jpg_s/%04d.jpg";
    public static final String DATA_BOOKS_DEFAULT = "DATA_BOOKS_DEFAULT";
    public static final String LOAD_DEFAULT_BOOKS_FINISHED = "LOAD_DEFAULT_BOOKS_FINISHED";
    public static final int NO_DOWNLOAD_LIST_BOOKS_DEFAULT = -1;
    public static final String VERSION_CODE = "VERSION_CODE";
    public static final String VERSION_NAME = "VERSION_NAME";
    /**
     * -1 marks a missing version code.
     */
    public static final int VERSION_CODE_NULL = -1;


    //Registry
    public static final String LIBRARY_QUERY_HOST = "host";
    public static final String LIBRARY_QUERY_CATALOG = "catalog";
    public static final String LIBRARY_QUERY_COOKIE = "c_value";
    public static final String LIBRARY_QUERY_UID = "p_uid";
    public static final String LIBRARY_QUERY_ACTION = "action";
    public static final String LIBRARY_QUERY_DOWNLOAD = "download";
    public static final String LIBRARY_QUERY_USERID = "userid";
    public static final String LIBRARY_QUERY_USERPW = "userpw";
    public static final String LIBRARY_QUERY_PAGE = "page";
    /**
     * Serves both as the extension of book archives and as the last folder name in the
     * PATH_FOLDER_*_FILE_DATA_BOOK_ZIP paths below.
     */
    public static final String EXTENSION_FILE_DATA_BOOK_ZIP = "meclib";
    public static final String LIBRARY_BOOKMARK_URL = "url";
    public static final String LIBRARY_BOOKMARK_NAME = "name";
    public static final String LIBRARY_BOOKMARK_DEVICE_ID = "device_id";
    public static final String LIBRARY_BOOKMARK_OS = "device_os";
    public static final String LIBRARY_BOOKMARK_OS_ANDROID = "2";
    public static final String LIBRARY_BOOKMARK_ID = "id";
    public static final String LIBRARY_BOOKMARK_RESULT = "result";
    public static final String EXECUTE_MIGRATION_KEY = "executeMigration";
    public static final String MIGRATION = "migration";
    public static final String LOCAL_HELP_SUB_DIRECTORY = "top";

    //API
    public static final String URL_LIST_BOOKS_DEFAULT = "http://app.example/api/book_list.php";
    /**
     * Holds the same address as APP_VERSION_URL; they are separate constants, so editing one
     * leaves the other unchanged.
     */
    public static final String URL_GET_LIST_BOOK_DEFAULT = "http://app.example/api/get_version.php";
    public static final String APP_VERSION_URL = "http://app.example/api/get_version.php";
    public static final String GET_LIBRARY_INFO_URL = "http://app.example/api/get_library.php";
    public static final String SAVE_BOOKMARK_URL = "http://app.example/api/save_bookmark.php";
    public static final String REMOVE_BOOKMARK_URL = "http://app.example/api/remove_bookmark.php";
    public static final String LIBRARY_URL = "https://app.example/search/";
    public static final int APP_VERSION = 200;
    public static final int CODE_VERSION_MECLIB_2 = 7;
    /**
     * Both formats take two arguments: the scheme goes before "://" and the host after it.
     */
    public static final String COOKIE_LOGIN_URL_FORMAT = "%s://%s/library/api/app_cookie_login"; // api for login
    public static final String AUTHENTICATE_CHECK_URL_FORMAT = "%s://%s/library/api/check-book-auth"; // api for book auth check


    /**
     * Keys for values carried by local broadcasts about download and unzip progress, each wrapped
     * in braces.
     */
    public static final String LOCAL_BROADCAST_UNZIP_PROGRESS = "{LOCAL_BROADCAST_UNZIP_PROGRESS}";
    public static final String LOCAL_BROADCAST_UNZIP_BOOK_ID = "{LOCAL_BROADCAST_UNZIP_BOOK_ID}";
    public static final String LOCAL_BROADCAST_DOWNLOAD_BOOK_ID = "{LOCAL_BROADCAST_DOWNLOAD_BOOK_ID}";
    public static final String LOCAL_BROADCAST_IS_UNZIP = "{LOCAL_BROADCAST_IS_UNZIP}";
    public static final String LOCAL_BROADCAST_DOWNLOAD_PROGRESS = "{LOCAL_BROADCAST_DOWNLOAD_PROGRESS}";
    public static final String LOCAL_BROADCAST_DOWNLOAD_IS_COMPLETE = "{LOCAL_BROADCAST_DOWNLOAD_IS_COMPLETE}";
    public static final String LOCAL_BROADCAST_DOWNLOAD_FILTER = "{LOCAL_BROADCAST_DOWNLOAD_FILTER}";
    public static final String LOCAL_BROADCAST_DOWNLOAD_ERROR_MESSAGE = "{LOCAL_BROADCAST_DOWNLOAD_ERROR_MESSAGE}";
    public static final String LOCAL_BROADCAST_DOWNLOAD_STACKTRACE = "{LOCAL_BROADCAST_DOWNLOAD_STACKTRACE}";
    /**
     * Request code for viewing a book; on Android a result is matched to the request code it was
     * started with.
     */
    public static final int REQUEST_CODE_VIEW_BOOK = 123;
    /**
     * These and the two external-params keys below are static but not final, so they can be
     * reassigned at run time.
     */
    public static String HTM = "htm";
    public static String HTML = "html";
    public static String INDEX_FILE_HTML = "index";
    public static String DOWNLOAD_URL_FROM_EXTERNAL_PARAMS = "DOWNLOAD_URL_FROM_EXTERNAL_PARAMS";
    public static String DOWNLOAD_COOKIE_FROM_EXTERNAL_PARAMS = "DOWNLOAD_COOKIE_FROM_EXTERNAL_PARAMS";


    //Exception Handler
    public static final String EXCEPTION_HANDLER_CREATE_ERROR_MSG = "You can't create many Uncaught Exception Handler instances.";
    /**
     * Six integer fields: the first is zero-padded to four digits and the other five to two.
     */
    public static final String EXCEPTION_HANDLER_LOGS_FILE_NAME = "Log_%04d%02d%02d_%02d%02d%02d.txt";
    public static final String EXCEPTION_HANDLER_LOGS_FOLDER_NAME = "Logs";

    /**
     * Computed once when the class loads, from the external storage directory at that moment.
     */
    public static final String PATH_FOLDER_SDCARD_FILE_DATA_BOOK_ZIP = Environment.getExternalStorageDirectory().getPath() + File.separator + EXTENSION_FILE_DATA_BOOK_ZIP;
    /**
     * Resolved at class load like the field above; these two put an app folder, directly or under
     * Android/data, between the storage root and the archive folder.
     */
    public static final String PATH_FOLDER_DEVICE_FILE_DATA_BOOK_ZIP = Environment.getExternalStorageDirectory().getPath() + File.separator + "com.belrilor.meclib" + File.separator + EXTENSION_FILE_DATA_BOOK_ZIP;
    public static final String PATH_FOLDER_DEVICE2_FILE_DATA_BOOK_ZIP = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.belrilor.meclib" + File.separator + EXTENSION_FILE_DATA_BOOK_ZIP;
    /**
     * Unlike the three paths above, this one and PATH_FOLDER_DOWNLOAD are relative, starting with
     * a separator, so a root must be prefixed before use.
     */
    public static final String PATH_FOLDER_DEVICE3_FILE_DATA_BOOK_ZIP = File.separator + "Android" + File.separator + "data" + File.separator + "com.belrilor.meclib" + File.separator + EXTENSION_FILE_DATA_BOOK_ZIP;
    public static final String PATH_FOLDER_DOWNLOAD = File.separator + "download";

    /**
     * Not final, so this count can be changed at run time.
     */
    public static int MENU_STATIC_ITEMS_COUNT = 5; //this is number of static items in drawer menu list
    public static final int DIALOG_LOCK_TIME = 1000;

    //LOGIN
    //BASIC
    public static final int AUTHENTICATE_SUCCESS = 0;
    /**
     * The three outcomes 0, 1 and 2 are distinct, so a test for 0 alone identifies success.
     */
    public static final int AUTHENTICATE_FAILED = 1;
    public static final int AUTHENTICATE_USER_CANCELED = 2;
    /**
     * Preference file names and keys for stored credentials, with one set for basic and one for
     * cookie login.
     */
    public static final String AUTHENTICATE_BASIC_PREFS_NAME = "BASIC";
    public static final String AUTHENTICATE_BASIC_USERNAME = "BASIC_USERNAME";
    public static final String AUTHENTICATE_BASIC_PASSWORD = "BASIC_PASSWORD";
    /**
     * Joins two strings with a colon; the header format then prefixes "Basic ", the form HTTP
     * Basic authentication sends in the Authorization header with that pair Base64-encoded.
     */
    public static final String AUTHENTICATE_HEADERS_AUTHORIZATION_BASE64_FORMAT = "%s:%s";
    public static final String AUTHENTICATE_HEADERS_AUTHORIZATION_FORMAT = "Basic %s";
    public static final String AUTHENTICATE_HEADERS_AUTHORIZATION = "Authorization";


    //COOKIE
    public static final String AUTHENTICATE_COOKIE_PREFS_NAME = "COOKIE";
    /**
     * Standard HTTP header names: a client sends stored cookies in Cookie, and a server issues
     * them in Set-Cookie.
     */
    public static final String AUTHENTICATE_HEADERS_COOKIE = "Cookie";
    public static final String AUTHENTICATE_HEADERS_SET_COOKIE = "Set-Cookie";
    public static final String AUTHENTICATE_COOKIE_USERNAME = "COOKIE_USERNAME";
    public static final String AUTHENTICATE_COOKIE_PASSWORD = "COOKIE_PASSWORD";
    public static final String AUTHENTICATE_COOKIE_PASSWORD_WHICH = "COOKIE_PASSWORD_WHICH";
    public static final String AUTHENTICATE_COOKIE_PASSWORD_HASHED = "COOKIE_PASSWORD_HASHED";
    /**
     * Takes the same two arguments, scheme then host, as the URL formats under API.
     */
    public static final String AUTHENTICATE_FORBIDDEN_URL_FORMAT = "%s://%s/library/api/book-auth"; // 禁止ページ取得用URL
    public static final String AUTHENTICATE_FORBIDDEN_BOOK_ID = "book_id"; // 禁止ページ取得用URL - Key
    public static final String AUTHENTICATE_FORBIDDEN_COOKIE_NAME = "public_group_user"; // 禁止ページ取得用URL - Cookie相当
    public static final String AUTHENTICATE_FORBIDDEN_COOKIE_VALUE = "cookie_value"; // 禁止ページ取得用URL - Cookie相当
    public static final String AUTHENTICATE_FORBIDDEN_MESSAGE = "message"; // 禁止ページ取得用URL - レスポンスJSON内の公表メッセージ
    public static final String AUTHENTICATE_FORBIDDEN_USER_ID = "user_id"; // 禁止ページ取得用URL - レスポンスJSON内の暗号化済みユーザ有無ID
    public static final String AUTHENTICATE_FORBIDDEN_USER_PASS = "user_pass"; // 禁止ページ取得用URL - レスポンスJSON内の暗号化済みユーザパスワード
}
