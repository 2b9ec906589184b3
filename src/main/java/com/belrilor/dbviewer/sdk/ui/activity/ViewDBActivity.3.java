package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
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
import com.belrilor.dbviewer.sdk.model.ConfigurationObjectWrapper;
import com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.sdk.presenter.DownloadPresenter;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBReceiver;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.DrawBook;
import com.belrilor.dbviewer.sdk.ui.widget.DrawDemo;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import org.json.JSONObject;

public class ViewDBActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener,
        SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener,
        TapListener, TouchImageViewListener {

    private OnlySeekableSeekBar mSbControlPage;
    private View mMemo;
    private SeekBar skbBlur, skbBold;
    private String mBookPath;
    private DrawBook mDrawBook;
    private String mSearchKeyword;
    private int mBookStatus;

    // set book model
    private BookBasicModel mBookBasicInfo;
    private List<BookEmbedModel> mBookEmbedNormalList;
    private BookDesignModel mBookDesignInfo;
    private List<BookLinkOtherModel> mBookLinkOtherList;
    private List<BookMovieModel> mBookMovieList;
    private List<BookNewsModel> mBookNewsList;
    private List<BookPageModel> mBookPageList;
    private List<BookSettingModel> mBookSetting;
    private BookHighlightSetting mBookHighlightSetting;
    private List<BookHideModel> mBookHide;

    // set popup menu
    private PopupWindow mStickyPopup;

    //set highlight state
    private boolean mIsDisplayingClipping;

    private ViewDBReceiver mViewDBReceiver;
    private String mBookUrl;
    private Picasso mPicasso;

    // set view mode
    private ViewModeType mViewModeType;
    private ImageView mIvDownload;
    private ImageView mIvDownloadStatus;
    private Map<Integer, List<BookHighlight>> mBookHighLightMap = new HashMap<Integer, List<BookHighlight>>();

    private boolean mIsShowTableIndex = false;
    private boolean mIsMemoShowing = true;

    private Activity mActivity;

    /**
     * Hands the loaded book state to the activity recreated after a configuration change, so it
     * can restore without reloading. The current page comes from the seek bar progress.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        ConfigurationObjectWrapper wrap = new ConfigurationObjectWrapper();
        wrap.setBookPath(mBookPath);
        // mSbControlPage and mMemo are dereferenced unconditionally, so both views must exist
        // before a configuration change.
        wrap.setCurrentPage(mSbControlPage.getProgress());
        wrap.setViewModeType(mViewModeType);
        wrap.setViewDBReceiver(mViewDBReceiver);
        wrap.setBookBasicInfo(mBookBasicInfo);
        wrap.setBookEmbedNormalList(mBookEmbedNormalList);
        wrap.setBookDesignInfo(mBookDesignInfo);
        wrap.setBookLinkOtherList(mBookLinkOtherList);
        wrap.setBookMovieList(mBookMovieList);
        wrap.setBookNewsList(mBookNewsList);
        wrap.setBookPageList(mBookPageList);
        wrap.setBookSetting(mBookSetting);
        wrap.setBookHighlightSetting(mBookHighlightSetting);
        wrap.setBookHighLightList(mBookHighLightMap);
        wrap.setBookHide(mBookHide);
        wrap.setIsDisplayingClipping(mIsDisplayingClipping);
        wrap.setSearchKeyword(mSearchKeyword);
        wrap.setPicasso(mPicasso);
        wrap.setLoaded(mIsLoaded);
        // A popup that was never created is stored as not showing.
        if (mStickyPopup != null)
            wrap.setIsShowMenuSticky(mStickyPopup.isShowing());
        else
            wrap.setIsShowMenuSticky(false);
        // Memo settings are saved only while the memo panel is visible. Menu item 1 marks the memo
        // panel as open and 0 marks none; in the 0 case blur, bold, type, status and color are
        // left unset on the wrapper.
        if (mMemo.getVisibility() == View.VISIBLE) {
            //save value memo
            wrap.setMenuItemShow(1);
            wrap.setMemoBlur(skbBlur.getProgress());
            wrap.setMemoBold(skbBold.getProgress());
            wrap.setMemoType(mDrawBook.getType());
            wrap.setMemoStatus(mIsMemoShowing);

            //set color memo
            DrawDemo.ColorType colorType = mDrawBook.getColorType();
            if (colorType == DrawDemo.ColorType.WHITE) {
                wrap.setMemoColor(0);
            } else if (colorType == DrawDemo.ColorType.BLACK) {
                wrap.setMemoColor(1);
            } else if (colorType == DrawDemo.ColorType.GREEN) {
                wrap.setMemoColor(2);
            } else if (colorType == DrawDemo.ColorType.RED) {
                wrap.setMemoColor(3);
            } else if (colorType == DrawDemo.ColorType.BLUE) {
                wrap.setMemoColor(4);
            } else if (colorType == DrawDemo.ColorType.YELLOW) {
                wrap.setMemoColor(5);
            } else if (colorType == DrawDemo.ColorType.SKY_BLUE) {
                wrap.setMemoColor(6);
            }
        } else {
            wrap.setMenuItemShow(0);
        }
        wrap.setIsShowTableIndex(mIsShowTableIndex);
        return wrap;
    }

    /**
     * Sets the download button from network state, the intent's book status and server checks. The
     * tag on mIvDownload holds the action for onDownload: 1 update, 2 re-authenticate, 3 first
     * download, null none. The tag on mIvDownloadStatus holds the last authentication error code.
     * Passing true only refreshes the icons and never starts an update by itself.
     */
    private void checkDownloadStatus(final boolean isSetStatusOnly) {
        // Nothing is shown until the basic info is loaded, since every branch uses its unique id.
        if (mBookBasicInfo == null) return;
        // Both tags are cleared first so a stale action or error code from an earlier check does
        // not survive a branch that sets no new one.
        mIvDownloadStatus.setTag(null);
        mIvDownload.setTag(null);

        //get book status
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing extra gives -1, which falls into the disabled branch when offline. With no
            // extras at all, mBookStatus keeps its previous value.
            mBookStatus = bundle.getInt("book_status", -1);
        }

        // Offline, only the intent status decides: 5 shows the lock icon and enables the
        // re-authenticate action, 6 shows the update icon, and anything else disables the button.
        if (!CommonUtils.isNetworkAvailable(this)) {
            if (mBookStatus == 5) {
                mIvDownload.setTag(2);
                mIvDownloadStatus.setVisibility(View.VISIBLE);
                mIvDownload.setEnabled(true);
                mIvDownloadStatus.setImageResource(R.drawable.reading_book_lock);
            } else if (mBookStatus == 6) {
                mIvDownload.setTag(1);
                mIvDownloadStatus.setVisibility(View.VISIBLE);
                mIvDownloadStatus.setImageResource(R.drawable.reading_book_update);
            } else {
                mIvDownload.setEnabled(false);
                mIvDownload.setAlpha(0.2F);
                mIvDownloadStatus.setVisibility(View.GONE);
            }
        } else {
            // For a path that is not online, the button starts disabled and is re-enabled only
            // when the server reports status 2 or 1.
            if (!CommonUtils.isPathOnline(mBookPath)) {
                mIvDownload.setEnabled(false);
                mIvDownload.setAlpha(0.2F);
                mIvDownloadStatus.setVisibility(View.GONE);

                DownloadPresenter downloadPresenter = DownloadPresenter.getInstance();
                // The first check looks for status 2 (authentication needed). Only when it is not
                // 2 is a second check issued, which looks for status 1 (update available).
                downloadPresenter.checkUpdate(mBookBasicInfo.getUniId(), new DownloadPresenter.CheckUpdateListener() {
                    @Override
                    public void setUpdate(int status, boolean loginStatus) {
                        if (status == 2) {
                            mIvDownload.setTag(2);
                            mIvDownload.setEnabled(true);
                            mIvDownload.setAlpha(1.0F);
                            mIvDownloadStatus.setVisibility(View.VISIBLE);
                            mIvDownloadStatus.setImageResource(R.drawable.reading_book_lock);
                        } else {
                            DownloadPresenter.getInstance().checkUpdate(mBookBasicInfo.getUniId(),
                                    new DownloadPresenter.CheckUpdateListener() {
                                        @Override
                                        public void setUpdate(int status, boolean loginStatus) {
                                            if (status == 1) {
                                                mIvDownload.setTag(1);
                                                mIvDownload.setEnabled(true);
                                                mIvDownload.setAlpha(1.0F);
                                                mIvDownloadStatus.setVisibility(View.VISIBLE);
                                                mIvDownloadStatus.setImageResource(R.drawable.reading_book_update);
                                                // The update starts by itself only when the caller
                                                // asked for more than the status, and the server
                                                // says the user is logged in.
                                                if (!isSetStatusOnly && loginStatus) {
                                                    onDownload(1);
                                                }
                                            } else if (status != 2) {
                                                mIvDownload.setEnabled(false);
                                                mIvDownload.setAlpha(0.2F);
                                                mIvDownloadStatus.setVisibility(View.GONE);
                                            }
                                        }

                                        @Override
                                        public void setAuthenticateError(int totalErrorCode) {
                                            // The error code is kept on the status icon;
                                            // onDownload case 2 reads it back to choose between
                                            // showing the login directly and checking again.
                                            mIvDownloadStatus.setTag(totalErrorCode);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void setAuthenticateError(int totalErrorCode) {
                        mIvDownloadStatus.setTag(totalErrorCode);
                    }
                });
            } else {
                // Authentication is checked on a worker thread and the result is handled on the UI
                // thread in onPostExecute. THREAD_POOL_EXECUTOR runs it alongside other AsyncTasks
                // instead of queuing behind them.
                AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                    private Exception mError;

                    @Override
                    protected Integer doInBackground(Void... params) {
                        try {
                            return AuthenticatePresenter.getInstance().checkAuthenticate(mBookPath, null);
                        } catch (Exception e) {
                            mError = e;
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Integer status) {
                        // A null status means the check threw, and the button is left as it is.
                        if (status != null) {
                            // Any result other than HTTP 200 asks for login. Login result 0 goes
                            // on to the downloaded-version check, 2 closes the viewer, and
                            // anything else leaves the screen as it is.
                            if (status != 200) {
                                AuthenticatePresenter.getInstance().showLogin((FragmentActivity) mActivity,
                                        mBookPath, new AuthenticatePresenter.LoginListener() {
                                            @Override
                                            public void onResponse(int statusCode) {
                                                switch (statusCode) {
                                                    case 0:
                                                        checkBookDownloadedAndUpdate();
                                                        break;
                                                    case 2:
                                                        mActivity.finish();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }, null);
                            } else {
                                checkBookDownloadedAndUpdate();
                            }
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Compares the locally downloaded version with the book's download number. -1 means it was
     * never downloaded (tag 3, first download). A lower version gets tag 1 and the update icon.
     * Otherwise the button is disabled.
     */
    private void checkBookDownloadedAndUpdate() {
        int versionDownloaded = DownloadPresenter.getInstance().getDownloadVersion(mBookBasicInfo.getUniId());
        if (versionDownloaded == -1) {
            mIvDownload.setTag(3);
            mIvDownloadStatus.setVisibility(View.VISIBLE);
            mIvDownloadStatus.setVisibility(View.GONE);
        } else if (versionDownloaded < mBookBasicInfo.getDownloadNumber()) {
            mIvDownload.setTag(1);
            mIvDownloadStatus.setVisibility(View.VISIBLE);
            mIvDownloadStatus.setImageResource(R.drawable.reading_book_update);
        } else {
            mIvDownload.setEnabled(false);
            mIvDownload.setAlpha(0.2F);
        }
    }

    /**
     * Runs the action for a download-button tag: 2 re-authenticate, 3 download, 1 update after
     * confirmation; other values do nothing. Offline it only shows a message.
     */
    private void onDownload(final Integer status) {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showMessageDialog(this, null, getResources().getString(R.string.msg_no_internet_connection), null);
            return;
        }

        // The queue size is read once. Both download branches refuse when 100 or more items are
        // already waiting.
        final int waitingTask = DownloadPresenter.getInstance().getWaitingCount();
        switch (status) {
            case 2:
                String onlineUrl = DownloadPresenter.getInstance().getOnlineUrl(mBookBasicInfo.getUniId());
                final Object codeTag = mIvDownloadStatus.getTag();
                // Re-authentication happens only when the book has an online URL and an Integer
                // error code was stored; otherwise this case does nothing.
                if (!TextUtils.isEmpty(onlineUrl) && codeTag != null && codeTag instanceof Integer) {
                    final int errorCode = (Integer) codeTag;
                    // A stored code other than -1 goes straight to login, passed as an
                    // AuthFailureError carrying that code. -1 triggers a fresh server check first.
                    if (errorCode != -1) {
                        AuthenticatePresenter.getInstance().showLogin(this, onlineUrl,
                                new AuthenticatePresenter.LoginListener() {
                                    @Override
                                    public void onResponse(int statusCode) {
                                        switch (statusCode) {
                                            case 0:
                                                mIvDownload.setTag(null);
                                                mIvDownloadStatus.setVisibility(View.GONE);
                                                DownloadPresenter.getInstance().clearAuthenticateStatue(mBookBasicInfo.getUniId());
                                                Log.v("TAG", "checkDownloadStatus(false)-HAS_AUTHENTICATE");
                                                // After a successful login, the stale state is
                                                // cleared and the status is checked again with
                                                // false, so an available update may start by itself.
                                                checkDownloadStatus(false);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }, new AuthFailureError(new NetworkResponse(errorCode, null, null, false)));
                    } else {
                        AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {

                            @Override
                            protected Integer doInBackground(String... params) {
                                try {
                                    return AuthenticatePresenter.getInstance().checkAuthenticate(params[0], null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(Integer statusCode) {
                                if (statusCode != null) {
                                    if (statusCode == 200) {
                                        mIvDownload.setTag(null);
                                        mIvDownloadStatus.setVisibility(View.GONE);
                                        DownloadPresenter.getInstance().clearAuthenticateStatue(mBookBasicInfo.getUniId());
                                        // True here means a successful re-check only refreshes the
                                        // icons.
                                        checkDownloadStatus(true);
                                    } else {
                                        // The new code is stored and case 2 is entered again,
                                        // which then decides again from this code.
                                        mIvDownloadStatus.setTag(statusCode);
                                        onDownload(status);
                                    }
                                } else {
                                    CommonUtils.showMessageDialog(ViewDBActivity.this, null, getResources()
                                            .getString(R.string.msg_no_internet_connection), null);
                                }
                            }
                        };
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onlineUrl);
                    }
                }
                break;
            case 3:
                // add to download if same download queue less than 100 items
                if (waitingTask < 100) {
                    DownloadPresenter.getInstance().downloadOrUpdateBook(mBookPath, mBookBasicInfo.getUniId(),
                            new DownloadPresenter.UpdateListener() {

                                @Override
                                public void onError(Exception e) {
                                    if (e instanceof AuthFailureError) {
                                        AuthenticatePresenter.getInstance().showLogin((FragmentActivity) mActivity,
                                                mBookPath, new AuthenticatePresenter.LoginListener() {
                                                    @Override
                                                    public void onResponse(int statusCode) {
                                                        switch (statusCode) {
                                                            case 0:
                                                                onDownload(statusCode);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }, null);
                                    } else if (e instanceof FileNotFoundException) {
                                        CommonUtils.showMessageDialog(mActivity,
                                                getResources().getString(R.string.msg_can_not_download_title),
                                                getResources().getString(R.string.msg_can_not_download, mBookPath),
                                                null);
                                    } else {
                                        CommonUtils.showMessageDialog(mActivity, null, getResources()
                                                .getString(R.string.view_db_can_not_connect_to_server), null);
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    // The book is queued. The action tag is cleared and the button
                                    // disabled.
                                    Toast.makeText(mActivity, R.string.view_db_add_download_queue, Toast.LENGTH_SHORT)
                                            .show();
                                    mIvDownload.setTag(null);
                                    mIvDownload.setEnabled(false);
                                    mIvDownload.setAlpha(0.2F);
                                }
                            });
                } else {
                    CommonUtils.showMessageDialog(this,
                            getString(R.string.download_item_title_message_max_item_download),
                            getString(R.string.download_item_message_max_item_download), null);
                }
                break;
            case 1:
                if (waitingTask < 100) {
                    CommonUtils.showConfirmDialog(mActivity,
                            getResources().getString(R.string.msg_can_not_download_title),
                            getResources().getString(R.string.view_db_update_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DownloadPresenter.getInstance().downloadOrUpdateBook(mBookPath,
                                            mBookBasicInfo.getUniId(),

                                            new DownloadPresenter.UpdateListener() {

                                                @Override
                                                public void onError(Exception e) {
                                                    if (e instanceof AuthFailureError) {
                                                        AuthenticatePresenter.getInstance().showLogin((FragmentActivity) mActivity,
                                                                mBookPath, new AuthenticatePresenter.LoginListener() {
                                                                    @Override
                                                                    public void onResponse(int statusCode) {
                                                                        switch (statusCode) {
                                                                            case 0:
                                                                                onDownload(statusCode);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                }, null);
                                                    } else if (e instanceof MissingResourceException) {
                                                        mIvDownload.setTag(null);
                                                        mIvDownloadStatus.setVisibility(View.GONE);
                                                    } else {
                                                        CommonUtils.showMessageDialog(mActivity, null, getResources()
                                                                .getString(R.string.view_db_can_not_connect_to_server), null);
                                                    }
                                                }

                                                @Override
                                                public void onComplete() {
                                                    // Once the update is queued, the viewer closes.
                                                    mActivity.finish();
                                                }
                                            });
                                }
                            }, null);
                } else {
                    CommonUtils.showMessageDialog(this,
                            getString(R.string.download_item_title_message_max_item_download),
                            getString(R.string.download_item_message_max_item_download), null);
                }
                break;
        }
    }

    /**
     * Reads data/book.txt under mBookUrl (for a book URL ending in /b1, that is
     * /b1/data/book.txt). The viewer closes only when the fifth entry of the "public" array is 0.
     */
    private void checkOnlineBookText() {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            private Exception mError;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    StringBuilder builder = new StringBuilder();
                    String config = "book.txt";
                    String bookConfigUrl = "/data/" + config;
                    String urlStr = mBookUrl + bookConfigUrl;
                    URL url = new URL(urlStr);
                    URLConnection con = url.openConnection();
                    // Authentication setup must come before connect(), since URLConnection rejects
                    // request properties once connected.
                    AuthenticatePresenter.getInstance().setupURLConnection(con, urlStr);
                    con.connect();
                    InputStream is = con.getInputStream();
                    // No charset is given, so the platform default charset decodes the file.
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));

                    String line;
                    while ((line = in.readLine()) != null) {
                        builder.append(line);
                        // readLine strips line endings, so each one is put back.
                        builder.append('\n');
                    }

                    String response = builder.toString();

                    // 1/0 allow/disallow reading book online
                    // get index 4
                    return new JSONObject(response).getJSONArray("public").getInt(4);
                } catch (Exception e) {
                    mError = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Integer status) {
                // Only an explicit 0 blocks reading. A null (any failure) or any other value lets
                // the viewer stay open.
                if (status != null && status == 0) {
                    CommonUtils.showMessageDialog(mActivity, null, getResources()
                                    .getString(R.string.msg_alert_no_allowed_reading_book),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.finish();
                                }
                            });
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
