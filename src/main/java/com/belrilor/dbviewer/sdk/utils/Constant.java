/*
 * Shared constants for the viewer: bundle and preference keys, paths inside a book folder, format
 * strings, request codes, HTTP header names and small numeric codes. Code elsewhere reads these
 * values and this class holds no logic. Every field is final except SIZE_UNZIP, which can be
 * reassigned at runtime. Several groups reuse the same small integers, so a number only makes
 * sense next to the constant group it came from.
 */
package com.belrilor.dbviewer.sdk.utils;

import java.io.File;

public class Constant {

    // share preference
    public static final String HELP_VERSION = "HELP_VERSION";

    // Content Download type
    public static final int CONTENT_TYPE_IMAGE = 1;
    public static final int CONTENT_TYPE_HTML = 2;

    // Bundle data
    public static final String BOOK = "book";
    public static final String BOOK_ID = "book_id";
    public static final String BOOK_PAGE = "page";
    public static final String BOOK_STATUS = "book_status";
    public static final String BOOK_URL = "book_url";
    public static final String BUNDLE_DATA = "bundle_data";
    public static final String BOOK_DATA_CHANGED = "changed";
    public static final String BOOK_SHARED_DATA = "shared_data";
    public static final String BOOK_SEARCH_TEXT = "search_text";
    public static final String BOOK_FILTER_BY_CATEGORY = "filter_category";
    public static final String DOWNLOAD_FILTER_BY_CATEGORY = "download_filter_category";
    // Print
    public static final String BOOK_DATA_PRINT = "data_print";
    /**
     * Value stored under BOOK_DATA_PRINT_TYPE, taken from the four BOOK_DATA_PRINT_* codes 0 to 3
     * below.
     */
    public static final String BOOK_DATA_PRINT_TYPE = "print_type";
    public static final int BOOK_DATA_PRINT_ALL = 0;
    public static final int BOOK_DATA_PRINT_MEMO = 1;
    public static final int BOOK_DATA_PRINT_STICKY = 2;
    public static final int BOOK_DATA_PRINT_PAGE_ONLY = 3;
    public static final int BOOK_BASIC_LANDSCAPE_ONE_PAGE = 1;
    public static final String ONE_PAGE = "ONE_PAGE";

    /**
     * Indexes 0 to 6 form one consecutive run. The two status values at 5 and 6 continue the same
     * numbering, so they do not collide with the path, id, name, page or search slots.
     */
    public static final int BOOK_PATH_INDEX = 0;
    public static final int BOOK_ID_INDEX = 1;
    public static final int BOOK_NAME = 2;
    public static final int BOOK_PAGE_NUMBER = 3;
    public static final int BOOK_TEXT_SEARCH = 4;
    public static final int BOOK_STATUS_NOT_AUTHENTICATED = 5;
    public static final int BOOK_STATUS_UPDATE = 6;


    // Cache folder variable
    public static final String FOLDER_UPLOAD_CONTENT = "upload_contents";
    public static final String FOLDER_CONTENT_CACHE = "content_movie";


    // Message from Service
    public static final String PROGRESS_DOWNLOAD_TITLE = "Downloading";
    public static final String PROGRESS_DOWNLOAD_BODY = "Loading. Please wait...";

    // Path of site help
    public static final String URL_HELP = "https://app-help.example/api/help/";
    public static final String HELP_VERSION_URL = "https://app-help.example/api/get_help_version.php";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";

    // MovieController KeyList
    public static final int CONTENT_TYPE_MOVIE = 1;
    public static final String CONTENT_TYPE_MOVIE_MP4 = ".mp4";
    public static final String CONTENT_TYPE_MOVIE_MP3 = ".mp3";

    public static final String PATH_FOLDER_DOWNLOAD = File.separator + "/Download/Meclib";

    /**
     * These are relative paths with File.separator between the folder and the file name, so they
     * only point at a file once they are joined to a base directory.
     */
    public static final String BOOK_BASIC_PATH = "data" + File.separator + "book.txt";
    public static final String BOOK_EMBED_PATH = "data" + File.separator + "embed.txt";
    public static final String BOOK_LINK_OTHER_PATH = "data" + File.separator + "link.txt";
    public static final String BOOK_DESIGN_PATH = "data" + File.separator + "design.txt";
    public static final String BOOK_MOVIE_PATH = "data" + File.separator + "movie.txt";
    public static final String BOOK_NEWS_PATH = "data" + File.separator + "news.txt";
    public static final String BOOK_PAGE_PATH = "data" + File.separator + "page.txt";
    public static final String BOOK_SETTING_PATH = "data" + File.separator + "setting.json";

    /**
     * Page image path built with String.format, where page 7 gives "jpg/0007.jpg" when the
     * separator is "/". The %04d zero-pads to four digits, and numbers of 10000 or more print in
     * full.
     */
    public static final String BOOK_JPG_PATH = "jpg" + File.separator + "%04d.jpg";
    /**
     * Unlike BOOK_JPG_PATH, this one and the next two formats produce no file extension, so the
     * caller adds any suffix.
     */
    public static final String BOOK_JPG_2_PATH = "jpg_2" + File.separator + "%04d";
    public static final String BOOK_JPG_4_PATH = "jpg_4" + File.separator + "/%04d";
    public static final String BOOK_JPG_6_PATH = "jpg_6" + File.separator + "/%04d";
    public static final String BOOK_JPG_S_PATH = "jpg_s" + File.separator + "/%04d.jpg";

    public static final String BOOK_SEARCH_PATH = "data" + File.separator + "txtsearch.txt";
    public static final String BOOK_HIDE_PATH = "data" + File.separator + "hide.txt";
    /**
     * One highlight file per page, padded with %04d the same way as the page images.
     */
    public static final String BOOK_HIGHLIGHT_PATH = "data" + File.separator + "highlight" + File.separator + "/%04d.txt";
    public static final String BOOK_HIGHLIGHT_SETTING_PATH = "data" + File.separator + "highlight.txt";

    /**
     * Link display modes. Both 0 and 1 mean a browser, and 2 means a pop-up.
     */
    public static final int BOOK_LINK_DISPLAY_BROWSER = 0;
    public static final int BOOK_LINK_DISPLAY_BROWSER_1 = 1;
    public static final int BOOK_LINK_DISPLAY_POP_UP = 2;
    public static final String BOOK_LINK_FOLDER_DATA = "upload_contents/";
    public static final String BOOK_LINK_STRING_URL = "url";

    //Book Otherlink type
    public static final int BOOK_LINK_TYPE_URL = 1;
    public static final int BOOK_LINK_TYPE_PAGE_NO = 2;
    public static final int BOOK_LINK_TYPE_TEL = 3;
    public static final int BOOK_LINK_TYPE_MAIL = 4;
    public static final int BOOK_LINK_TYPE_CONTENT = 5;



    /**
     * Request codes 101 to 105 are distinct, so each activity result can be matched to the screen
     * that was opened.
     */
    public static final int REQUEST_CODE_OPEN_CATALOG = 101;
    public static final int REQUEST_CODE_OPEN_SETTING = 102;
    public static final int REQUEST_CODE_OPEN_SEARCH = 103;
    public static final int REQUEST_CODE_OPEN_STICKY = 104;
    public static final int REQUEST_CODE_OPEN_VIDEO = 105;

    public static final String TOTAL_PAGE = "TOTAL_PAGE";

    //Data base
    public static final String DATABASE_NAME = "ViewBookDb.db";
    public static final int DATABASE_VERSION = 1;

    //Json of book.txt file
    public static final int JSON_BOOK_TXT_FIELD_IDX = 4;
    public static final String JSON_BOOK_TXT_PUBLISH = "public";

    // VideoActivity Use
    public static final String PARAM_OF_BOOK = "PARAM_BOOK_ID";
    public static final String PARAM_OF_PAGE = "PARAM_PAGE_ID";

    // Settings
    public static final int SETTING_FLIP_SLIDE = 0;
    public static final int SETTING_FLIP_REALTIME = 1;
    public static final int SETTING_DISPLAY_ON = 1;
    public static final int SETTING_DISPLAY_OFF = 0;

    // Setting Database
    public static final String SETTING_TABLE_BOOK_ID = "all";

    // Static paths
    public static final String ASSET_PATH = "file:///android_asset/";

    /**
     * Storage path relative to an external storage root, under the package's own data folder.
     */
    public static final String STORAGE_PATH = "/Android/data/com.belrilor.dbviewer.sdk/files/";
    public static final String CLIPPING_PATH = "Clipping";
    public static final String CLIPPING_SUFFIX_NAME = ".png";
    /**
     * Seven %d values joined with no separator, so formatting 1,2,3,4,5,6,7 gives "1234567", which
     * becomes the clipping file name once CLIPPING_SUFFIX_NAME is appended.
     */
    public static final String CLIPPING_NAME_FORMAT = "%d%d%d%d%d%d%d";
    /**
     * The default clipping size is 100 and the lower bound is 50.
     */
    public static final int CLIPPING_DEFAULT_SIZE = 100;
    public static final int CLIPPING_MIN_SIZE = 50;
    public static final String PRINT_PATH = "Image_Print";

    //Text search
    public static final String SEARCH_TXT_PATH = "/data/txtsearch.txt";
    /**
     * Regular expression that splits text on runs of whitespace, so "a  b\tc" splits into "a", "b"
     * and "c". With String.split, leading whitespace produces an empty first token.
     */
    public static final String SEARCH_SPLIT_RE = "\\s+";
    public static final String SEARCH_END_LINE = "\n";
    /**
     * Placeholder token in braces, meant to be replaced with a book path by string substitution.
     */
    public final static String PAGE_LIST_BOOK_PATH_ARG_NAME = "{PAGE_LIST_BOOK_PATH_ARG_NAME}";

    //Page list
    public final static String PAGE_LIST_JSON_TOTAL_PAGE_NAME = "total_page";
    public final static String PAGE_LIST_BOOK_TXT = "/data/book.txt";
    public final static String PAGE_LIST_FOLDER_NAME = "/jpg_s";
    /**
     * For the arguments ("/books/x", 12), this gives "/books/x/jpg_s/0012.jpg".
     * STICKY_NOTE_BOOK_PAGE_PATH uses the same format.
     */
    public final static String PAGE_LIST_PAGE_PATH_FORMAT = "%s/jpg_s/%04d.jpg";

    // Asset directory
    public final static String LOCAL_HELP_DIRECTORY = "help";
    public final static String LOCAL_HELP_ANDROID_DIRECTORY = "android_help";
    public final static String LOCAL_HELP_SUB_DIRECTORY = "book";
    /**
     * The %s is filled with a suffix, so "_en" gives "index_en.html" and an empty string gives
     * "index.html".
     */
    public final static String LOCAL_HELP_HTML = "index%s.html";

    // Catalog
    public final static int ORIGINAL_DP = 160;
    /**
     * This is the only non-final field, so any code can change its value at runtime for every
     * reader.
     */
    public static double SIZE_UNZIP = 2.5;
    public static final double DEVICE_TABLE_SIZE = 6.5;

    // Book page list
    public final static String STICKY_NOTE_BOOK_ID = "uni_id";
    public final static String STICKY_NOTE_BOOK_PAGE_PATH = "%s/jpg_s/%04d.jpg";

    // Sticky note
    public static final int STICKY_NOTE_RED_COLOR = 0;
    public static final int STICKY_NOTE_BLUE_COLOR = 1;
    public static final int STICKY_NOTE_YELLOW_COLOR = 2;
    public static final int STICKY_NOTE_SYSTEM = -2;
    public static final int STICKY_NOTE_OTHERS = -3;
    public static final int STICKY_COLOR_ALL = -1;

    // Memo
    public final static String MEMO_PATH = "MemoImage/%s/%d.png";
    public final static int MEMO_STROKE_WIDTH_DEFAULT_VALUE = 19;
    /**
     * The memo has up to 20 paths, a default stroke width of 19 and a default alpha of 127, which
     * is about half of the 0 to 255 alpha range.
     */
    public final static int MEMO_PATH_MAX_NUMBER = 20;
    public final static int MEMO_ALPHA_DEFAULT_VALUE = 127;

    public final static float MEMO_BOLD_MULTIPLICATION = 6.25f;
    public final static float MEMO_BLUR_MULTIPLICATION = 63.75f;

    // Category
    public static final String CATEGORY_CONTENT = "CONTENT";
    public static final String CATEGORY_EMBED = "EMBED";
    public static final String CATEGORY_MOVIE = "MOVIE";
    public static final String CATEGORY_CONTENT_OTHER = "CONTENT_OTHER";
    /**
     * These content categories number other, image, movie, audio and HTML as 0 to 4, which differs
     * from the CONTENT_TYPE_* codes above.
     */
    public static final int CATEGORY_CONTENT_TYPE_OTHER = 0;
    public static final int CATEGORY_CONTENT_TYPE_IMAGE = 1;
    public static final int CATEGORY_CONTENT_TYPE_MOVIE = 2;
    public static final int CATEGORY_CONTENT_TYPE_AUDIO = 3;
    public static final int CATEGORY_CONTENT_TYPE_HTML = 4;

    // Download
    public static final long DOWNLOAD_FREE_SPACE_LIMIT = 50 * 1024 * 1024;
    public static final String DOWNLOAD_FOLDER_PREFIX = "download";
    public static final String DOWNLOAD_PRESENTER_NO_SUCH_METHOD = "This method didn't created";
    public static final String DOWNLOAD_PRESENTER_CREATE_ERROR = "You can't create many Download Presenter instances.";

    // Download service
    public static final String DOWNLOAD_SERVICE_PROPERTY_USER_AGENT = "User-Agent";
    public static final String DOWNLOAD_SERVICE_PROPERTY_CONNECTION_NAME = "Connection";
    public static final String DOWNLOAD_SERVICE_PROPERTY_CONNECTION_VALUE = "Keep-Alive";
    public static final String DOWNLOAD_SERVICE_PROPERTY_ENCODING_NAME = "Accept-Encoding";
    public static final String DOWNLOAD_SERVICE_PROPERTY_ENCODING_VALUE = "gzip";
    /**
     * Range header for resuming a download, where 1024 gives "bytes=1024-" and asks for everything
     * from byte offset 1024 to the end.
     */
    public static final String DOWNLOAD_SERVICE_RESUME_NAME = "Range";
    public static final String DOWNLOAD_SERVICE_RESUME_VALUE_FORMAT = "bytes=%d-";
    public static final String DOWNLOAD_CONTENT_LENGHT = "Content-Length";

    public static final int DOWNLOAD_CONNECTION_TIMEOUT = 5000;
    public static final int DOWNLOAD_READ_TIMEOUT = 5000;
    /**
     * Read buffer size of 4096 bytes for download streams.
     */
    public static final int DOWNLOAD_BUFFER_LENGTH = 4096;

    // Book constant
    public final static int LAYOUT_WEIGHT_SUM_LIST_SCREEN_PORTRAIT = 2;
    public final static int LAYOUT_WEIGHT_SUM_LIST_SCREEN_LANSCAPE = 3;

    // Zoom
    public final static float MAX_SCALE = 4f;

    // Pop up setting
    public static final int BOOK_LINK_POPUP_SIZE_FULL = 0;
    public static final int BOOK_LINK_POPUP_SIZE_PIXEL = 1;

    /**
     * Authentication outcome codes 0 to 2, kept separate from the HTTP status codes below.
     */
    public static final int AUTHENTICATE_SUCCESS = 0;
    public static final int AUTHENTICATE_FAILED = 1;
    public static final int AUTHENTICATE_USER_CANCELED = 2;

    public static final String AUTHENTICATE_SHARED_PREFERENCES_NAME = "MyPrefsFile";
    /**
     * Standard HTTP status codes: 200 OK, 401 Unauthorized, 403 Forbidden and 404 Not Found.
     */
    public static final int AUTHENTICATE_STATUS_OK = 200;
    public static final int AUTHENTICATE_ERROR_UNAUTHORIZED_CODE = 401;
    public static final int AUTHENTICATE_ERROR_FORBIDDEN_CODE = 403;
    public static final int AUTHENTICATE_ERROR_FILE_NOT_FOUND = 404;
}
