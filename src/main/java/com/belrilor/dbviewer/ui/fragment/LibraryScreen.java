/*
 * Shows a web library browser in a fragment. Every page the WebView tries to open is first sent as
 * a POST to a lookup API by LibraryHelper, and its reply decides which URL the WebView actually
 * loads and which bookmark data the header button carries. LibraryHelper keeps its own
 * back/forward list of request data, drives the previous and next buttons, and retries lookups
 * that time out. LibraryWebClient intercepts navigation and clicks, and hands custom-scheme links
 * to the presenter for login, logout, book viewing or download. LibraryWebChromeClient turns
 * JavaScript dialogs into app dialogs and handles bookmark save/remove replies, while setLoading
 * and setRefresh switch between the page, the spinner and the retry panel.
 */
package com.belrilor.dbviewer.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.BookEntity;
import com.belrilor.dbviewer.presenter.AuthenticatePresenter;
import com.belrilor.dbviewer.presenter.DownloadPresenter;
import com.belrilor.dbviewer.presenter.LibraryPresenter;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;
import com.belrilor.dbviewer.ui.exception.NotEnoughFreeSpaceException;
import com.belrilor.dbviewer.ui.exception.RequiredUpdateApplicationException;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.belrilor.dbviewer.utils.Constant;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザの読み込めるホームページを表示する。
 * 
 */
public class LibraryScreen extends BaseFragment {

	private static final String TAG = LibraryScreen.class.getSimpleName();

	/**
	 * Number of extra lookup attempts after timeouts; onErrorResponse traces the count.
	 */
	private static final int LIBRARY_RETRY_MAX = 3;

	private WebView mContent;
	private ImageButton mPrevious;
	private ImageButton mNext;
	private ImageButton mBookmark;
	private View mLoading;
	private View mRefresh;
	private ImageButton mRefreshBtn;

	/**
	 * Title applied in onPageFinished; it comes from the lookup reply's name or from the default
	 * header string.
	 */
	private String mTitle;
	/**
	 * A single Toast is reused for bookmark and download notices, so new text replaces the shown
	 * text instead of queueing another toast.
	 */
	private Toast mToast;

	private LibraryWebChromeClient mWebChromeClient;
	private LibraryWebClient mWebClient;
	private LibraryHelper mHelper;
	private LibraryPresenter mPresenter;

	/**
	 * Inflated once and reused when the view is recreated, so the same WebView instance survives.
	 */
	private View mRootView;

	/**
	 * New arguments reload the page at once only while the fragment is on screen; otherwise
	 * onCreateView applies them through loadArguments.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (isVisible()) {
			loadArguments();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Company data is loaded before any view exists because loadArguments asks the presenter
		// for a company name by id.
		mPresenter = new LibraryPresenter(mActivity, mActivity.getBookPresenter());
		mPresenter.loadCompanyData();

		mWebClient = new LibraryWebClient();
		mHelper = new LibraryHelper();
		mWebChromeClient = new LibraryWebChromeClient();
		// Created with empty text; callers set the text before each show.
		mToast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
	}

	/**
	 * Back always opens the exit dialog and consumes the event, so back never walks the page
	 * history.
	 */
	@Override
	public boolean onBackPressed() {
		CommonUtils.showExitDialog(mActivity, getFragmentManager());
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (null == mRootView) {
			mRootView = inflater.inflate(R.layout.fragment_library_screen,
					container, false);
			CommonUtils.setupViewInitial(mRootView, mActivity);
		}

		// Runs on every view creation, so returning to this fragment restarts loading from the
		// current arguments.
		loadArguments();

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// When offline on resume, only the message and the retry panel are shown; no reload is
		// attempted here.
		if (!CommonUtils.isNetworkAvailable(mActivity)) {
			CommonUtils.showMessageDialog(
					mActivity,
					getFragmentManager(),
					null,
					getResources().getString(
							R.string.msg_no_internet_connection), null);
			setRefresh(true);
		}
	}

	@Override
	public void onDestroyView() {
		DownloadPresenter.getInstance().cancelPendingRequests(
				Constant.LIBRARY_SCREEN_TAG);
		super.onDestroyView();
	}

	/**
	 * Rebinds the header views, resets history and starts the first lookup. An id argument wins
	 * over a url, and with neither the default search page is requested.
	 */
	private void loadArguments() {
		// Set Header
		View header = mActivity.setHeader(R.layout.header_main_screen);

		findViews(mRootView, header);
		setListeners();

		// Load Content
		Bundle bundle = getArguments();

		// -1 marks a missing id; stored ids are expected to differ from -1.
		Integer id = bundle.getInt(
				"LIBRARY_ID_ARGUMENT_NAME", -1);
		String url = bundle.getString(
				"LIBRARY_URL_ARGUMENT_NAME", null);

		setLoading(true);
		// History is cleared first so the new page becomes the only entry and both navigation
		// buttons start disabled.
		mHelper.clearHistory();
		if (id != -1) {
			mHelper.loadUrl(id);
			// Name from the locally loaded company data; onResponse later replaces it with the
			// reply's name.
			mTitle = mPresenter.getCompanyName(id);
			mActivity.setTitle(mTitle);
		} else {
			mActivity.setTitle(R.string.library_screen_header_title);
			if (url == null) {
				mHelper.loadUrl("https://library-search.example/search/");
			} else {
				mHelper.loadUrl(url);
			}
		}

		if (mNext != null && mPrevious != null) {
			mActivity.setViewState(mPrevious, false);
			mActivity.setViewState(mNext, false);
		}
	}

	private void findViews(View parent, View header) {
		mContent = (WebView) parent.findViewById(R.id.wv_content);
		// Page scripts need JavaScript; their alert and confirm calls reach
		// LibraryWebChromeClient.
		mContent.getSettings().setJavaScriptEnabled(true);

		String packageName = mActivity.getPackageName();
		// The WebView's default user agent gets the app package name and a fixed token appended,
		// so every page request carries them.
		String userAgent = mContent.getSettings().getUserAgentString()
				.concat(" " + packageName);
		userAgent = userAgent.concat(" Meclib/3.1.0");
		mContent.getSettings().setUserAgentString(userAgent);

		// The header view comes from the activity, so these buttons are looked up again each time
		// the header is set.
		mPrevious = (ImageButton) header
				.findViewById(R.id.button_library_prev);
		mPrevious.setVisibility(View.VISIBLE);
		mActivity.setViewState(mPrevious, false);

		mNext = (ImageButton) header
				.findViewById(R.id.button_library_next);
		mNext.setVisibility(View.VISIBLE);
		mActivity.setViewState(mNext, false);

		mBookmark = (ImageButton) header.findViewById(R.id.button_library_bookmark);
		// Hidden until onPageFinished finds bookmark tags set by a lookup reply.
		mBookmark.setVisibility(View.GONE);

		mLoading = parent.findViewById(R.id.pb_loading);
		mRefresh = parent.findViewById(R.id.rl_refresh);
		mRefreshBtn = (ImageButton) parent.findViewById(R.id.btn_refresh);
	}

	/**
	 * One LibraryWebClient serves as both page client and click listener for all four buttons, and
	 * onClick dispatches by view id.
	 */
	private void setListeners() {
		mContent.setWebViewClient(mWebClient);
		mContent.setWebChromeClient(mWebChromeClient);

		mPrevious.setOnClickListener(mWebClient);
		mNext.setOnClickListener(mWebClient);
		mBookmark.setOnClickListener(mWebClient);
		mRefreshBtn.setOnClickListener(mWebClient);
	}

	/**
	 * Manual navigation history. Each entry is a LibraryRequest whose data (an Integer id or a
	 * String URL) is resent to the lookup API when revisited; the WebView's own history is not
	 * used. Methods synchronize on the helper, so history changes and Volley callbacks do not
	 * interleave.
	 */
	private class LibraryHelper implements Response.Listener<String>, Response.ErrorListener {

		/**
		 * Visited entries in order; entries after mCurrentIndex are the forward history.
		 */
		private List<LibraryRequest> mRequestList = new ArrayList<LibraryRequest>();
		private int mCurrentIndex = 0;
		/**
		 * Timeout retries for the current entry; reset whenever a different entry is requested.
		 */
		private int mRetry = 0;

		/**
		 * Example: with 3 entries, index 1 allows both back and forward, and index 2 allows only
		 * back.
		 */
		public synchronized boolean canGoBack() {
			return mCurrentIndex > 0 && mRequestList.size() > 1
					&& mCurrentIndex < mRequestList.size();
		}

		public synchronized boolean canGoForward() {
			return mCurrentIndex >= 0 && mRequestList.size() > 1
					&& mCurrentIndex < mRequestList.size() - 1;
		}

		/**
		 * Steps back and resends that entry's stored data as a fresh request. Pending lookups are
		 * cancelled first, so an older reply cannot load a page over the one just chosen.
		 */
		public synchronized void goBack() {
			if (canGoBack()) {
				setLoading(true);
				mRetry = 0;
				--mCurrentIndex;
				LibraryRequest request = new LibraryRequest(
						mRequestList.get(mCurrentIndex).getData(), this, this);
				DownloadPresenter.getInstance().cancelPendingRequests(TAG);
				DownloadPresenter.getInstance().addToRequestQueue(request, TAG);
				// The header buttons are only touched while the fragment is visible.
				if (isVisible()) {
					mActivity.setViewState(mPrevious, canGoBack());
					mActivity.setViewState(mNext, canGoForward());
				}
			}
		}

		public synchronized void goForward() {
			if (canGoForward()) {
				setLoading(true);
				mRetry = 0;
				++mCurrentIndex;
				LibraryRequest request = new LibraryRequest(
						mRequestList.get(mCurrentIndex).getData(), this, this);
				DownloadPresenter.getInstance().cancelPendingRequests(TAG);
				DownloadPresenter.getInstance().addToRequestQueue(request, TAG);
				if (isVisible()) {
					mActivity.setViewState(mPrevious, canGoBack());
					mActivity.setViewState(mNext, canGoForward());
				}
			}
		}

		/**
		 * Drops every entry and pending lookup but leaves mCurrentIndex alone; the following
		 * loadUrl sets it to the new last entry.
		 */
		public synchronized void clearHistory() {
			DownloadPresenter.getInstance().cancelPendingRequests(TAG);
			mRequestList.clear();
		}

		/**
		 * Pushes a new entry after the current one and discards forward history. Example: with 4
		 * entries and index 1, entries 3 and 2 are removed, the new one is appended at 2 and the
		 * index becomes 2, so forward is disabled.
		 */
		public synchronized void loadUrl(Object data) {
			// Integer ids never contain this path, so they stay Integer and are later sent as the
			// id parameter; matching list links are upgraded from http to https before being
			// stored.
			if (data.toString().indexOf("library-search.example/list/") != -1) {
				data = data.toString().replace("http://", "https://");
			}
			LibraryRequest request = new LibraryRequest(data, this, this);
			while (mCurrentIndex < mRequestList.size() - 1) {
				mRequestList.remove(mRequestList.size() - 1);
			}
			mRequestList.add(request);
			mCurrentIndex = mRequestList.size() - 1;
			mRetry = 0;
			DownloadPresenter.getInstance().cancelPendingRequests(TAG);
			DownloadPresenter.getInstance().addToRequestQueue(request, TAG);
			if (isVisible()) {
				mActivity.setViewState(mPrevious, canGoBack());
				mActivity.setViewState(mNext, canGoForward());
			}
		}

		/**
		 * Resends the current entry without touching history or mRetry. Both timeout retries and
		 * the refresh button use it. It needs a non-empty list with a valid index.
		 */
		public synchronized void reloadUrl() {
			LibraryRequest request = new LibraryRequest(mRequestList.get(
					mCurrentIndex).getData(), this, this);
			DownloadPresenter.getInstance().cancelPendingRequests(TAG);
			DownloadPresenter.getInstance().addToRequestQueue(request, TAG);
		}

		@Override
		public synchronized void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				//Load Bookmark Company
				int id = json.getInt("id");
				String url = json.getString("url");
				String name = json.getString("name");
				// Same http-to-https upgrade as in loadUrl, applied to the URL from the server.
				if (url.indexOf("http://library-search.example/list/?url=") != -1) {
					url = url.replace("http://", "https://");
				}
				mBookmark.setTag(R.id.library_bookmark_id_tag, id);
				mBookmark.setTag(R.id.library_bookmark_url_tag, url);
				mBookmark.setTag(R.id.library_bookmark_name_tag, name);

				// A String entry loads the address that was asked for. An Integer id entry has no
				// URL of its own, so the URL from the reply is used.
				Object path = mRequestList.get(mCurrentIndex).getData();
				if (!(path instanceof Integer)) {
					mContent.loadUrl((String) path);
					Log.d(TAG, "Webview Load URL [has Bookmark] = " + path);
				} else {
					mContent.loadUrl(url);
					Log.d(TAG, "Webview Load URL [has Bookmark] = " + url);
				}
				// Shown as the header title when onPageFinished runs.
				mTitle = name;
			} catch (JSONException e) {
				e.printStackTrace();
				// With the tags cleared, onPageFinished hides the bookmark button and onClick
				// ignores it.
				mBookmark.setTag(R.id.library_bookmark_id_tag, null);
				mBookmark.setTag(R.id.library_bookmark_url_tag, null);
				mBookmark.setTag(R.id.library_bookmark_name_tag, null);

				// String.valueOf also covers Integer entries.
				String path = String.valueOf(mRequestList.get(mCurrentIndex).getData());
				boolean isOnline = CommonUtils.isViewBookOnline(path);
				if (!isOnline) {
					path = "http://" + path;
				}

				// The probe runs on the thread pool because it opens a network connection, and its
				// result is applied in onPostExecute.
				new AsyncTask<String, Void, String>() {

					// Kept so the failure message can name the probed address.
					private String path;

					@Override
					protected String doInBackground(String... params) {
						path = params[0];
						HttpURLConnection conn = null;
						try {
							conn = (HttpURLConnection) new URL(
									path).openConnection();
							conn.connect();
							int code = conn.getResponseCode();
							// Any status except 404 counts as loadable, including redirects and
							// server errors; a connection failure leaves the result null.
							if (code != HttpURLConnection.HTTP_NOT_FOUND) {
								return path;
							}
						} catch (Exception e) {
							Log.e(TAG, "LibraryHelper > onResponse > ", e);
						} finally {
							if (conn != null) {
								conn.disconnect();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						// Results that arrive after the fragment stops being visible are dropped.
						if (isVisible()) {
							if (result != null) {
								mContent.loadUrl(result);
								Log.d(TAG, "Webview Load URL [hasn't Bookmark] = " + result);
							} else {
								// The retry panel is reused with its button hidden and its title
								// replaced by a message naming the address.
								setRefresh(true);
								mRefreshBtn.setVisibility(View.INVISIBLE);
								TextView tvTitle = (TextView) mRefresh
										.findViewById(R.id.refresh_title);
								tvTitle.setText(getString(
										R.string.msg_can_not_load_website, path));
							}
							mTitle = getResources().getString(
									R.string.library_screen_header_title);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
			}
		}

		@Override
		public synchronized void onErrorResponse(VolleyError error) {
			if (error instanceof TimeoutError && mRetry < LIBRARY_RETRY_MAX) {
				error.printStackTrace();
				++mRetry;
				reloadUrl();
			} else {
				// The error dialog is skipped while the retry panel is already showing.
				if (mRefresh.getVisibility() != View.VISIBLE) {
					CommonUtils.showErrorDialog(mActivity, error, null);
				}
				setRefresh(true);
			}
		}
	}

	/**
	 * Lookup request, always a POST to one fixed API endpoint. The page to look up travels as a
	 * form parameter, and the data object is kept so the history can resend it.
	 */
	private class LibraryRequest extends StringRequest {

		private Object mData;

		public LibraryRequest(Object data, Response.Listener<String> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, "https://library-search.example/api/get_library.php", listener, errorListener);
			mData = data;
		}

		public Object getData() {
			return mData;
		}

		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			Map<String, String> params = super.getParams();
			if (params == null) {
				params = new HashMap<String, String>();
			}

			// Integer data is sent as id. Anything else is cast to String and sent as url.
			if (mData instanceof Integer) {
				params.put("id", String.valueOf((Integer) mData));
			} else {
				params.put("url", (String) mData);
			}

			return params;
		}
	}

	private class LibraryWebClient extends WebViewClient implements
			android.view.View.OnClickListener {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isVisible() && url.startsWith("meclib://?host=")) {
				//Set Cookie if its from Menu
				mPresenter.setData(Uri.parse(url));
				// No catalog means an account action. It runs 200 ms later through a Handler bound
				// to the calling thread's looper.
				if (mPresenter.getCatalog() == null) {
					// The action is read now; uid and cookie are read from the presenter when the
					// delayed task runs.
					final String action = mPresenter.getAction();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (action.equals("login")) {
								String uid = mPresenter.getUid();
								String cookie = mPresenter.getCookie();
								// A non-empty cookie is stored with the user id in the private
								// preferences file, and the hashed password is then checked on the
								// thread pool. Exceptions there are swallowed and no result is
								// reported.
								if (cookie != null && !cookie.isEmpty()) {
									Context context = getActivity().getApplicationContext();
									SharedPreferences settings = context
											.getSharedPreferences("MyPrefsFile",
													Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = settings
											.edit();
									editor.putString("COOKIE", cookie);
									editor.putString("COOKIE_USERNAME", uid);
									editor.commit();

									new AsyncTask<Void, Void, Exception>() {

										@Override
										protected Exception doInBackground(final Void... params) {
											try {
												AuthenticatePresenter instance = (AuthenticatePresenter)
														AuthenticatePresenter.getInstance();
												instance.checkHashedPassword(mPresenter.getHostUrl());
											} catch (Exception e) { }
											return null;
										}
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							} else if (action.equals("logout")) {
								Context context = getActivity().getApplicationContext();
								SharedPreferences settings = context.getSharedPreferences(
										"MyPrefsFile", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("COOKIE", null);
								editor.putString("COOKIE_USERNAME", null);
								editor.putString("COOKIE_PASSWORD", null);
								editor.putString("COOKIE_PASSWORD_HASHED", null);
								editor.putString("COOKIE_PASSWORD_WHICH", null);
								editor.commit();
							}
						}
					}, 200);
				} else if (mPresenter.isDownload()) {
					final String cookie = mPresenter.getCookie();
					String uid = mPresenter.getUid();
					if (cookie != null && !cookie.isEmpty()) {
						Context context = getActivity().getApplicationContext();
						SharedPreferences settings = context
								.getSharedPreferences("MyPrefsFile",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings
								.edit();
						editor.putString("COOKIE", cookie);
						editor.putString("COOKIE_USERNAME", uid);
						editor.commit();
					}
					//Load Book [Download]
					loadBook(url, cookie);
				} else if (mPresenter.getCatalog().equals("book")){
					//Load Book [View]
					String cookie = mPresenter.getCookie();
					loadBook(url, cookie);
				}
			} else {
				setLoading(true);
				mHelper.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("meclib", "[onPageFinished]　　url:" + url);
			if (isVisible()) {
				mActivity.setViewState(mPrevious, mHelper.canGoBack());
				mActivity.setViewState(mNext, mHelper.canGoForward());
				mActivity.setTitle(mTitle);
				if (mBookmark.getTag(R.id.library_bookmark_id_tag) != null) {
					boolean result = mPresenter.isExistCompany((int) mBookmark.getTag(R.id.library_bookmark_id_tag));
					if (result) {
						mBookmark.setImageResource(R.drawable.icon_unbookmark_company);
					} else {
						mBookmark.setImageResource(R.drawable.icon_bookmark_company);
					}
					mBookmark.setVisibility(View.VISIBLE);
				} else {
					mBookmark.setVisibility(View.GONE);
				}
			}
			// The spinner is hidden even when the fragment is not visible.
			setLoading(false);
			super.onPageFinished(view, url);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_library_prev:
				mHelper.goBack();
				break;
			case R.id.button_library_next:
				mHelper.goForward();
				break;
			// Hides the retry panel, shows the spinner and resends the current history entry.
			case R.id.btn_refresh:
				setRefresh(false);
				setLoading(true);
				mHelper.reloadUrl();
				break;
			case R.id.button_library_bookmark:
				// The button acts only when the last lookup reply carried bookmark data.
				if (mBookmark.getTag(R.id.library_bookmark_id_tag) != null) {
					bookmarkCurrentPage((int) mBookmark.getTag(R.id.library_bookmark_id_tag),
							(String) mBookmark.getTag(R.id.library_bookmark_name_tag),
							(String) mBookmark.getTag(R.id.library_bookmark_url_tag));
				}
				break;
			}
		}
	}

	/**
	 * Also the Volley listener for bookmark requests. bookmarkCurrentPage must call
	 * setBookmarkInfo before it queues the request, and only the details of the latest call are
	 * held.
	 */
	private class LibraryWebChromeClient extends WebChromeClient implements Response.Listener<String>, Response.ErrorListener {

		private int mBookmarkId;
		private String mBookmarkUrl;
		private String mBookmarkName;

		public void setBookmarkInfo(int id, String url, String name) {
			mBookmarkId = id;
			mBookmarkUrl = url;
			mBookmarkName = name;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// The alert is confirmed at once, so the page script continues without waiting for the
			// user to close the dialog.
			CommonUtils.showMessageDialog(mActivity, getFragmentManager(), null, message, null);
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// Returning true leaves the page script waiting until the user picks; the positive
			// button confirms and the negative one cancels.
			CommonUtils.showConfirmDialog(mActivity, getFragmentManager(), message, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			return true;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Removes the progress dialog opened by bookmarkCurrentPage before the error is shown.
			BaseDialog.getInstance().dismiss();
			CommonUtils.showErrorDialog(mActivity, error, null);
		}

		@Override
		public void onResponse(String response) {
			Log.d(TAG, "Bookmark response = " + response);
			try {
				JSONObject object = new JSONObject(response);
				int result = object.getInt("result");
				if (result == 1) {
					boolean isBookmared = mPresenter.isExistCompany(mBookmarkId);
					if (!isBookmared) {
						mPresenter.insertCompany(mBookmarkId, mBookmarkName, mBookmarkUrl);
						mBookmark.setImageResource(R.drawable.icon_unbookmark_company);
						mToast.setText(getResources().getString(R.string.favorite_screen_hint_added_bookmark, mBookmarkName));
					} else {
						mPresenter.deleteCompany(mBookmarkId);
						mBookmark.setImageResource(R.drawable.icon_bookmark_company);
						mToast.setText(getResources().getString(R.string.favorite_screen_hint_deleted_bookmark, mBookmarkName));
					}
					mPresenter.loadCompanyData();
					mActivity.refreshMenu(mPresenter.getCompanyList());
					mToast.show();
				} else {
					 CommonUtils.showMessageDialog(mActivity, getFragmentManager(), null,
							 getResources().getString(R.string.msg_no_internet_connection), null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				CommonUtils.showMessageDialog(mActivity, getFragmentManager(), null, e.getMessage(), null);
			}
			// Runs on every path, including JSON failures.
			BaseDialog.getInstance().dismiss();
		}

	}

	/**
	 * Turning loading on hides the page and the retry panel; turning it off shows the page and
	 * leaves the retry panel unchanged.
	 */
	private void setLoading(boolean showLoading) {
		if (showLoading) {
			mContent.setVisibility(View.GONE);
			mRefresh.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
		} else {
			mLoading.setVisibility(View.GONE);
			mContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Showing the panel also restores its button and default title, which the failed-probe path in
	 * onResponse hides or overrides.
	 */
	private void setRefresh(boolean showRefresh) {
		if (showRefresh) {
			mContent.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mRefresh.setVisibility(View.VISIBLE);
			mRefreshBtn.setVisibility(View.VISIBLE);
			TextView tvTitle = (TextView) mRefresh
					.findViewById(R.id.refresh_title);
			tvTitle.setText(getString(R.string.library_refresh_title));
		} else {
			mRefresh.setVisibility(View.GONE);
			mContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The endpoint is chosen from the local store: stored ids go to remove, others to save. The
	 * reply is handled by LibraryWebChromeClient.onResponse.
	 */
	private void bookmarkCurrentPage(final int id, final String name, final String url) {
		if (CommonUtils.isNetworkAvailable(mActivity)) {
			CommonUtils.showProgressDialog(mActivity, getFragmentManager());
			Log.d(TAG, "Bookmark id = " + id + " ||| name = " + name
					+ " ||| url = " + url);
			String requestUrl = (mPresenter.isExistCompany(id))
					? "https://library-search.example/api/remove_bookmark.php"
					: "https://library-search.example/api/save_bookmark.php";
			Log.d(TAG, "Bookmark requestUrl = " + requestUrl);
			mWebChromeClient.setBookmarkInfo(id, url, name);
			StringRequest request = new StringRequest(Request.Method.POST, requestUrl, mWebChromeClient, mWebChromeClient) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					// ANDROID_ID is read when Volley builds the request body; device_os is always
					// the same fixed value.
					String deviceId;
					deviceId = Settings.Secure.getString(getActivity()
							.getApplicationContext().getContentResolver(),
							Settings.Secure.ANDROID_ID);

					Map<String, String> params = new HashMap<String, String>();
					params.put("id", String.valueOf(id));
					params.put("url", url);
					params.put("device_id", deviceId);
					params.put("device_os", "2");
					return params;
				}
			};
			DownloadPresenter.getInstance().addToRequestQueue(request);
		} else {
			CommonUtils.showMessageDialog(
					mActivity,
					getFragmentManager(),
					null,
					getResources().getString(
							R.string.msg_no_internet_connection), null);
		}
	}

	/**
	 * In download mode this checks the queue limit, then authenticates and validates the book off
	 * the main thread before queueing it. Otherwise it opens the online viewer when the network is
	 * available.
	 */
	private void loadBook(final String url, final String cookie) {
		if (mPresenter.isDownload()) {
			int count = mActivity.getBookPresenter().getWaitingCount();
			Log.d("BookLoader", "loadBook count = " + count);
			// With a waiting count equal to MAX_NUMBER_ITEM_DOWNLOAD, the maximum-items message is
			// shown instead.
			if (count < Constant.MAX_NUMBER_ITEM_DOWNLOAD) {
				final Dialog dialog = CommonUtils.showProgressDialog(mActivity, getFragmentManager());
				new AsyncTask<Void, Void, Exception>() {

					private String mBookResponse;

					@Override
					protected Exception doInBackground(final Void... params) {
						try {
							int code;
							// With a stored cookie the hashed password is checked; without one,
							// plain authentication is attempted with null.
							if (cookie != null && !cookie.isEmpty()) {
								AuthenticatePresenter instance = (AuthenticatePresenter)
										AuthenticatePresenter.getInstance();
								code = instance.checkHashedPassword(mPresenter.getOnlineUrl());
							} else {
								AuthenticatePresenter instance = (AuthenticatePresenter)
										AuthenticatePresenter.getInstance();
								code = instance.checkAuthenticate(mPresenter.getOnlineUrl(), null);
							}
							if (code == HttpURLConnection.HTTP_OK) {
								try {
									mBookResponse = CommonUtils.downloadTxtData(mPresenter.getBookTxtUrl());
								} catch (FileNotFoundException e) {
									throw new NotEnoughFreeSpaceException(
											mPresenter.getOnlineUrl());
								}
								JSONObject object = new JSONObject(mBookResponse);
								String fileUrl = object.getString("dl_filename");
								String bookId = object.getString("uni_id");
								String version = object.getString("ver_code");
								if (version != null) {
									// Only the major part counts: "2.1" splits into "2" and "1",
									// and 2 is compared with the version constant. A non-numeric
									// major part throws NumberFormatException, which is shown as
									// an error.
									String[] values = version.split("\\.");
									if (values.length > 0 && Integer.parseInt(values[0]) >= Constant.CODE_VERSION_MECLIB_2) {
										throw new RequiredUpdateApplicationException();
									}
								}

								BookEntity book = mActivity.getBookPresenter().getBook(bookId);
								// Only books not yet stored are checked. A content length of -1
								// (unknown) never exceeds free space, so it passes; a 404 is
								// reported the same way as missing space.
								if (book == null) {
									String downloadUrl = CommonUtils.joinPaths(mPresenter.getOnlineUrl(), fileUrl);
									URL url = new URL(downloadUrl);
									URLConnection conn = url.openConnection();
									try {
										conn.connect();
										int fileLength = conn.getContentLength(); //Byte
										int responseCode = ((HttpURLConnection) conn)
												.getResponseCode();
										boolean notFound = responseCode
												== HttpURLConnection.HTTP_NOT_FOUND;
										boolean notEnoughSpace = fileLength > CommonUtils.getFreeSpace();
										if (notFound || notEnoughSpace) {
											throw new NotEnoughFreeSpaceException(mPresenter.getOnlineUrl());
										}
									} finally {
										((HttpURLConnection) conn).disconnect();
									}
								}
							} else {
								// A status other than 200 is wrapped as AuthFailureError so
								// onPostExecute can offer a login.
								return new AuthFailureError(
										new NetworkResponse(code, null, null, false));
							}
						} catch (Exception e) {
							mBookResponse = null;
							return e;
						}
						return null;
					}

					@Override
					protected void onPostExecute(Exception result) {
						// The progress dialog is removed before any result dialog appears.
						BaseDialog.getInstance().remove(dialog);

						if (result != null) {
							// After a successful login (code 0), the same url and cookie are
							// retried through loadBook.
							if (result instanceof AuthFailureError) {
								AuthenticatePresenter.getInstance()
										.showLogin(mActivity, mPresenter.getOnlineUrl(),
												new com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter.LoginListener() {
													@Override
													public void onResponse(int code) {
														if (code == 0) {
															loadBook(url, cookie);
														}
													}
												}, (AuthFailureError) result);
							} else {
								Log.e("BookLoader", "Load Book: ", result);
								CommonUtils.showErrorDialog(mActivity, result, null);
							}
						} else {
							if (mBookResponse != null) {
								try {
									parseBookResponse(mBookResponse);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Resources res = getResources();
				CommonUtils.showMessageDialog(
						mActivity,
						mActivity.getSupportFragmentManager(),
						res.getString(R.string.download_item_title_message_max_item_download),
						res.getString(R.string.download_item_message_max_item_download), null);
			}
		} else if (CommonUtils.isNetworkAvailable(mActivity)){ //View book online
			// The online URL is passed both as the book location and as the last argument.
			mActivity.startViewBook(mPresenter.getOnlineUrl(), mPresenter.getPage(), null, mPresenter.getOnlineUrl());
		} else {
			CommonUtils.showMessageDialog(
					mActivity,
					getFragmentManager(),
					null,
					getResources().getString(
							R.string.msg_no_internet_connection), null);
		}
	}

	/**
	 * Stores the descriptor and queues the download. A null entity from insert shows the
	 * already-downloaded-or-downloading message instead.
	 */
	private void parseBookResponse(String response) throws JSONException {
		BookEntity entity = mActivity.getBookPresenter().insert(response, mPresenter.getOnlineUrl());
		if (entity != null) {
			mActivity.getDownloadReceiver().addNewDownload(entity.getBookId(), entity.getDownloadUrl());
			//Local message
			mToast.setText(getResources().getString(R.string.library_screen_added_queue));
			mToast.show();
			BaseDialog.getInstance().resetSwitchState();
		} else {
			CommonUtils.showMessageDialog(
					mActivity,
					getFragmentManager(),
					getResources().getString(R.string.msg_downloaded_or_downloading_title),
					getResources().getString(R.string.library_screen_downloaded_or_downloading),
					null);
		}
	}
}
