/*
 * Attaches stored login data (a Basic Authorization header and a session cookie) to outgoing HTTP
 * requests made through URLConnection, OkHttp or Volley, and runs the interactive and blocking
 * login checks when a server answers 401 or 403. A 401 is answered by retrying the content URL
 * with Basic credentials and saving them once that succeeds; a 403 posts the credentials as a form
 * to library API endpoints built from the login URL's scheme and host, and saves the cookie value
 * returned in JSON. All state lives in one SharedPreferences file, where "COOKIE_PASSWORD_WHICH"
 * selects whether the plain ("0") or hashed ("1") password is current. Interactive flow runs
 * showLogin, then login, then a Volley listener or ForbiddenHelper, ending in
 * LoginListener.onResponse or in a failure dialog that reopens showLogin.
 */
package com.belrilor.dbviewer.presenter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.ui.dialog.BaseDialog;
import com.belrilor.dbviewer.utils.CommonUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the SDK presenter of the same simple name, so the overrides below are the hooks that
 * presenter calls; TAG, mInstance, LoginListener and ReturnCheckBookAuth come from that parent.
 */
public class AuthenticatePresenter extends com.belrilor.dbviewer.sdk.presenter.AuthenticatePresenter {
    /**
     * Kept for SharedPreferences access, which every save and read helper below goes through.
     */
    private Context mContext;
    /**
     * Holds the dialog built by the most recent getLoginDialog call; the positive-button handlers
     * read the username and password views from it.
     */
    private Dialog mLoginDialog;
    /**
     * Shared by the positive-button handlers, which set it, and the response and error handlers,
     * which remove it; it is null when showLogin ran with isShowLoading false.
     */
    private Dialog mProgressDialog;
    /**
     * Created lazily by getRequestQueue and reused for every login request sent from this
     * presenter.
     */
    private RequestQueue mRequestQueue;

    public AuthenticatePresenter(Context context) {
        // Records this object in the inherited mInstance field before the context is stored.
        mInstance = this;
        mContext = context;
    }

    @Override
    public void setupURLConnection(Object urlConnection, String loginURL) {
        // Only URLConnection and OkHttpClient are handled; any other object passes through
        // untouched. In this branch the headers are read once, now, so credentials saved after
        // this call do not reach this connection.
        if (urlConnection instanceof URLConnection) {
            URLConnection httpUrlConnection = (URLConnection) urlConnection;
            String basicInfo = getBasicInfo();
            if (basicInfo != null) {
                httpUrlConnection.setRequestProperty("Authorization", basicInfo);
            }

            String cookie = getCookie();
            // An empty stored cookie is skipped as well as a missing one, so no bare "Cookie"
            // header is sent.
            if (cookie != null && !cookie.isEmpty()) {
                httpUrlConnection.setRequestProperty("Cookie", cookie);
            }
        } else if (urlConnection instanceof OkHttpClient) {
            OkHttpClient okHttpClient = (OkHttpClient) urlConnection;
            // Unlike the URLConnection branch, the interceptor reads preferences again on every
            // request, so a login that finishes later still applies to later calls made with this
            // client.
            okHttpClient.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request.Builder builder = chain.request().newBuilder();
                    String basicInfo = getBasicInfo();
                    if (basicInfo != null) {
                        builder.addHeader("Authorization", basicInfo);
                    }
                    String cookie = getCookie();
                    if (cookie != null && !cookie.isEmpty()) {
                        builder.addHeader("Cookie", cookie);
                    }
                    Request request = builder.build();
                    return chain.proceed(request);
                }
            });
        }
    }

    @Override
    public RequestQueue newVolleyRequestQueue(Context context) {
        // The HurlStack override builds a new header map holding only the stored Authorization and
        // Cookie entries and passes that to super.executeRequest instead of additionalHeaders.
        return Volley.newRequestQueue(context, new HurlStack() {
            @Override
            public HttpResponse executeRequest(com.android.volley.Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String basicInfo = getBasicInfo();
                if (basicInfo != null) {
                    headers.put("Authorization", basicInfo);
                }
                String cookie = getCookie();
                if (cookie != null && !cookie.isEmpty()) {
                    headers.put("Cookie", cookie);
                }
                return super.executeRequest(request, headers);
            }
        });

    }

    @Override
    public StringRequest createRequest(String url, com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {
        // getHeaders runs when Volley sends the request, not when it is built, so credentials
        // saved between creation and dispatch are still used.
        return new StringRequest(url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String basicInfo = getBasicInfo();
                if (basicInfo != null) {
                    params.put("Authorization", basicInfo);
                }
                String cookie = getCookie();
                if (cookie != null && !cookie.isEmpty()) {
                    params.put("Cookie", cookie);
                }
                return params;
            }
        };
    }

    /**
     * Saves the Basic header value together with the raw username and password. For username "a"
     * and password "b" the string "a:b" is Base64-encoded without line breaks to "YTpi", giving
     * "Basic YTpi".
     */
    private void saveBasicInfo(String username, String password) {
        SharedPreferences data = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_MULTI_PROCESS);
        //3.SharedPreferencesの編集ができるエディタ
        SharedPreferences.Editor editor = data.edit();
        // NO_WRAP keeps the encoded value on one line; a wrapped value would put a line break
        // inside the header.
        editor.putString("BASIC", String.format("Basic %s", Base64.encodeToString(String.format("%s:%s", username, password).getBytes(), Base64.NO_WRAP)));
        editor.putString("BASIC_USERNAME", username);
        editor.putString("BASIC_PASSWORD", password);
        // Marks the plain password as current, so a later 403 check in checkAuthenticate uses
        // COOKIE_PASSWORD rather than the hashed value.
        editor.putString("COOKIE_PASSWORD_WHICH", "0");
        // commit writes synchronously, so getBasicInfo sees the new header as soon as this method
        // returns.
        editor.commit(); //保存
    }

    private String getBasicInfo() {
        SharedPreferences data = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_MULTI_PROCESS);
        // Returns the complete "Basic ..." header value, or null when no login has been saved.
        return data.getString("BASIC", null); //取り出し
    }

    /**
     * Stores the server cookie and the plain credentials that produced it and marks the plain
     * password as current; any stored COOKIE_PASSWORD_HASHED is left in place.
     */
    private void saveCookieInfo(String cookie, String username, String password) {
        SharedPreferences data = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_MULTI_PROCESS);
        //3.SharedPreferencesの編集ができるエディタ
        SharedPreferences.Editor editor = data.edit();
        editor.putString("COOKIE", cookie);
        editor.putString("COOKIE_USERNAME", username);
        editor.putString("COOKIE_PASSWORD", password);
        editor.putString("COOKIE_PASSWORD_WHICH", "0");
        editor.commit(); //保存
    }

    /**
     * Hashed counterpart of saveCookieInfo: writes COOKIE_PASSWORD_HASHED and sets the selector to
     * "1", leaving any plain COOKIE_PASSWORD in place.
     */
    private void saveCookieHashedInfo(String cookie, String username, String password) {
        SharedPreferences data = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_MULTI_PROCESS);
        //3.SharedPreferencesの編集ができるエディタ
        SharedPreferences.Editor editor = data.edit();
        editor.putString("COOKIE", cookie);
        editor.putString("COOKIE_USERNAME", username);
        editor.putString("COOKIE_PASSWORD_HASHED", password);
        editor.putString("COOKIE_PASSWORD_WHICH", "1");
        editor.commit(); //保存
    }

    /**
     * Builds the Cookie header value from the stored cookie, or returns null when none is stored.
     */
    private String getCookie() {
        SharedPreferences data = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_MULTI_PROCESS);
        String str = data.getString("COOKIE", null); //取り出し
        if (str != null) {
            HttpCookie cookie = new HttpCookie("public_group_user", str);
            // Version 0 makes toString produce the plain "name=value" form; a stored value "abc"
            // becomes "public_group_user=abc".
            cookie.setVersion(0);
            return cookie.toString();
        }
        return null;
    }

    // Form-encodes a value for a POST body; null is sent as "null".
    private static String encodeFormValue(String value) throws UnsupportedEncodingException {
        // For example "a b&c" becomes "a+b%26c", so spaces and ampersands in credentials cannot
        // split the form body.
        return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
    }

    private RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            // The application context keeps the queue from holding on to the activity that first
            // triggered a login. This queue does not add stored headers by itself; each login
            // request sets its own.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mRequestQueue;
    }

    @Override
    public void showLogin(final FragmentActivity activity, final String url, final LoginListener listener, final AuthFailureError error) {
        CommonUtils.showCustomDialog(activity, activity.getSupportFragmentManager(), getLoginDialog(activity, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mProgressDialog = CommonUtils.showProgressDialog(activity, activity.getSupportFragmentManager());
                // The views come from mLoginDialog, which getLoginDialog set while building the
                // dialog shown by this call.
                TextView usernameView = (TextView) mLoginDialog.findViewById(R.id.username);
                TextView passwordView = (TextView) mLoginDialog.findViewById(R.id.password);
                String username = usernameView.getText().toString().trim();
                // Trimming drops leading and trailing spaces from the password as well as the
                // username.
                String password = passwordView.getText().toString().trim();
                login(activity, username, password, url, listener, error);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // 2 reports a cancelled login; the success paths report 0.
                    listener.onResponse(2);
                }
            }
        }));
    }

    @Override
    public void showLogin(final FragmentActivity activity, final String url, final LoginListener listener, final AuthFailureError error, final boolean isShowLoading) {
        CommonUtils.showCustomDialog(activity, activity.getSupportFragmentManager(), getLoginDialog(activity, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isShowLoading) {
                    mProgressDialog = CommonUtils.showProgressDialog(activity, activity.getSupportFragmentManager());
                } else {
                    mProgressDialog = null;
                }
                TextView usernameView = (TextView) mLoginDialog.findViewById(R.id.username);
                TextView passwordView = (TextView) mLoginDialog.findViewById(R.id.password);
                String username = usernameView.getText().toString().trim();
                String password = passwordView.getText().toString().trim();
                login(activity, username, password, url, listener, error);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onResponse(2);
                }
            }
        }));
    }

    @Override
    public void showLogin(final FragmentActivity activity, final String url, final LoginListener listener, final AuthFailureError error, final String serverLoginRequired) {
        CommonUtils.showCustomDialog(activity, activity.getSupportFragmentManager(), getLoginDialog(activity, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mProgressDialog = CommonUtils.showProgressDialog(activity, activity.getSupportFragmentManager());
                TextView usernameView = (TextView) mLoginDialog.findViewById(R.id.username);
                TextView passwordView = (TextView) mLoginDialog.findViewById(R.id.password);
                String username = usernameView.getText().toString().trim();
                String password = passwordView.getText().toString().trim();
                login(activity, username, password, url, listener, error, serverLoginRequired);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onResponse(2);
                }
            }
        }));
    }

    /**
     * Shows the login-failed message; its OK button reopens the login dialog with the same URL,
     * listener and original error. This keeps the retry loop going until a login succeeds or the
     * user cancels.
     */
    private void showFailedDialog(final FragmentActivity activity, final String loginURL, final LoginListener listener, final AuthFailureError error) {
        CommonUtils.showMessageDialog(activity, activity.getSupportFragmentManager(), null, activity.getResources().getString(R.string.msg_login_failed), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                showLogin(activity, loginURL, listener, error);
            }
        });
    }

    /**
     * Variant that keeps serverLoginRequired, so the reopened dialog again goes through the
     * seven-argument login.
     */
    private void showFailedDialog(final FragmentActivity activity, final String loginURL, final LoginListener listener, final AuthFailureError error, final String serverLoginRequired) {
        CommonUtils.showMessageDialog(activity, activity.getSupportFragmentManager(), null, activity.getResources().getString(R.string.msg_login_failed), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                showLogin(activity, loginURL, listener, error, serverLoginRequired);
            }
        });
    }

    /**
     * Shows the reading-not-allowed message and finishes the activity on OK; the LoginListener is
     * not called on this path.
     */
    private void showDisabledDialog(final FragmentActivity activity, final String loginURL, final LoginListener listener, final AuthFailureError error) {
        CommonUtils.showMessageDialog(activity, activity.getSupportFragmentManager(), null, activity.getResources().getString(R.string.msg_alert_no_allowed_reading_book), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
            }
        });
    }

    /**
     * Sends one login request chosen by the status code of the original error, so
     * error.networkResponse must be non-null. A 401 retries book.txt with Basic credentials. A 403
     * posts the credentials to the book-auth API. Other codes send nothing and fire no callback.
     */
    private void login(final FragmentActivity activity, final String username, final String password, final String loginURL, final LoginListener listener, final AuthFailureError error) {
        StringRequest request = null;
        switch (error.networkResponse.statusCode) {
            case 401:
                String url = loginURL + "/data/book.txt";
                request = new StringRequest(url, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // Credentials are saved only after the server accepts them, so a rejected
                        // password never reaches preferences.
                        saveBasicInfo(username, password);
                        BaseDialog.getInstance().remove(mProgressDialog);
                        if (listener != null)
                            listener.onResponse(0);
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Only errors other than AuthFailureError get a toast; in both cases the
                        // failure dialog is then shown.
                        if (!(volleyError instanceof AuthFailureError))
                            Toast.makeText(activity, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                        BaseDialog.getInstance().remove(mProgressDialog);
                        showFailedDialog(activity, loginURL, listener, error);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // Built from the typed values rather than from preferences, since nothing
                        // is saved until this request succeeds.
                        params.put("Authorization", String.format("Basic %s", Base64.encodeToString(String.format("%s:%s", username, password).getBytes(), Base64.NO_WRAP)));
                        return params;
                    }
                };
                break;
            case 403:
                // Only scheme and host are kept, so any port or path in loginURL is dropped from
                // the API URL.
                String		scheme		= Uri.parse(loginURL).getScheme();
                String		host		= Uri.parse(loginURL).getHost();
                String		apiUrl		= String.format("%s://%s/library/api/book-auth", scheme, host);
                List<String>	path		= Uri.parse(loginURL).getPathSegments();
                final String		bookId		= path.get(path.size() - 2);
                ForbiddenHelper	helper	= new ForbiddenHelper(activity, loginURL, listener, error, username, password);
                // ForbiddenHelper serves as both success and error listener; created without
                // serverLoginRequired, it parses the reply as a JSON array holding cookie_value
                // and message.
                request = new StringRequest(com.android.volley.Request.Method.POST, apiUrl, helper, helper) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("book_id", bookId);
                        params.put("user_id", username);
                        params.put("user_pass", password);
                        return params;
                    }
                };
                break;
            default:
                break;
        }
        if (request != null) {
            // Tagging with the parent's TAG groups these requests so they can be found or
            // cancelled together through the queue.
            request.setTag(TAG);
            RequestQueue requestQueue = getRequestQueue(activity);
            requestQueue.add(request);
        }
    }

    /**
     * Same as the six-argument login for 401 and unknown codes. For a 403 it checks
     * serverLoginRequired: "1" posts to check-book-auth first, and any other value, null included,
     * posts straight to book-auth.
     */
    private void login(final FragmentActivity activity, final String username, final String password, final String loginURL, final LoginListener listener, final AuthFailureError error, final String serverLoginRequired) {
        StringRequest request = null;
        switch (error.networkResponse.statusCode) {
            case 401:
                String url = loginURL + "/data/book.txt";
                request = new StringRequest(url, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        saveBasicInfo(username, password);
                        BaseDialog.getInstance().remove(mProgressDialog);
                        if (listener != null)
                            listener.onResponse(0);
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!(volleyError instanceof AuthFailureError))
                            Toast.makeText(activity, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                        BaseDialog.getInstance().remove(mProgressDialog);
                        // The retry dialog here reopens the four-argument showLogin, so
                        // serverLoginRequired is not carried into the next attempt.
                        showFailedDialog(activity, loginURL, listener, error);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", String.format("Basic %s", Base64.encodeToString(String.format("%s:%s", username, password).getBytes(), Base64.NO_WRAP)));
                        return params;
                    }
                };
                break;
            case 403:
                String		apiUrl;
                String		scheme		= Uri.parse(loginURL).getScheme();
                String		host		= Uri.parse(loginURL).getHost();
                List<String>	path		= Uri.parse(loginURL).getPathSegments();
                final String		bookId		= path.get(path.size() - 2);
                ForbiddenHelper	helper;
                // "1".equals also handles a null flag, which falls to the book-auth branch.
                if ("1".equals(serverLoginRequired)) {
                    apiUrl		= String.format("%s://%s/library/api/check-book-auth", scheme, host);
                    // The helper carries the flag, so its onResponse reads the reply as a JSON
                    // object with enabled and retry and, when enabled, sends a second request to
                    // book-auth.
                    helper	= new ForbiddenHelper(activity, loginURL, listener, error, username, password, serverLoginRequired);
                    request = new StringRequest(com.android.volley.Request.Method.POST, apiUrl, helper, helper) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("book_id", bookId);
                            params.put("user_id", username);
                            params.put("user_pass", password);
                            return params;
                        }
                    };
                } else {
                    apiUrl		= String.format("%s://%s/library/api/book-auth", scheme, host);
                    helper	= new ForbiddenHelper(activity, loginURL, listener, error, username, password);
                    request = new StringRequest(com.android.volley.Request.Method.POST, apiUrl, helper, helper) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("book_id", bookId);
                            params.put("user_id", username);
                            params.put("user_pass", password);
                            return params;
                        }
                    };
                }
                break;
            default:
                break;
        }
        if (request != null) {
            request.setTag(TAG);
            RequestQueue requestQueue = getRequestQueue(activity);
            requestQueue.add(request);
        }
    }

    /**
     * Inflates dialog_login, which must contain the username and password views read in showLogin,
     * and keeps the built dialog in mLoginDialog.
     */
    private Dialog getLoginDialog(Context context, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.dialog_login);
        builder.setTitle(R.string.login_title);
        builder.setMessage(R.string.login_message);
        builder.setPositiveButton(R.string.msg_yes, listener);
        builder.setNegativeButton(R.string.msg_cancel, cancelListener);
        mLoginDialog = builder.create();
        // Back and outside touches cannot dismiss the dialog, so it closes only through its two
        // buttons and one of their handlers always runs.
        mLoginDialog.setCancelable(false);
        mLoginDialog.setCanceledOnTouchOutside(false);
        return mLoginDialog;
    }

    @Override
    public int checkAuthenticate(String loginURL, String bookId) throws Exception {
        int responseCode;
        String url = loginURL + "/data/book.txt";
        URL u = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        try {
            urlConnection.setRequestMethod("GET");
            String basicInfo = getBasicInfo();
            if (basicInfo != null) {
                urlConnection.setRequestProperty("Authorization", basicInfo);
            }
            // connect then getResponseCode sends the GET and waits for the status; the finally
            // block disconnects even if either throws.
            urlConnection.connect();

            responseCode = urlConnection.getResponseCode();
        } finally {
            urlConnection.disconnect();
        }
        switch (responseCode) {
            case 200:
                break;
            case 404:
                break;
            case 401:
                break;
            case 403:
                // When neither credential set below is complete, the 403 is returned unchanged.
                SharedPreferences data = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_MULTI_PROCESS);
                String cookieUsername = data.getString("COOKIE_USERNAME", null); //取り出し
                String cookiePassword = data.getString("COOKIE_PASSWORD", null);
                String cookiePasswordHash = data.getString("COOKIE_PASSWORD_HASHED", null);
                String cookiePasswordWhich = data.getString("COOKIE_PASSWORD_WHICH", null);
                // With selector "1", username "u" and hashed value "h", checkCookieHashed posts
                // user_pass_hashed=h; with selector "0" the plain password is posted instead.
                if ("1".equals(cookiePasswordWhich) && cookieUsername != null && cookiePasswordHash != null) {
                    responseCode = checkCookieHashed(loginURL, cookieUsername, cookiePasswordHash, bookId);
                } else if ("0".equals(cookiePasswordWhich) && cookieUsername != null && cookiePassword != null) {
                    responseCode = checkCookie(loginURL, cookieUsername, cookiePassword, bookId);
                }
                break;
            default:
                // Any other status is treated as accessible
                responseCode = 200;
                break;
        }

        return responseCode;
    }

    /**
     * Posts the stored plain credentials to book-auth and returns 401 or 403 as received.
     * Otherwise it parses the body as a JSON array: a non-empty message gives 403, and an empty
     * one saves the returned cookie and gives 200. A null bookId falls back to the second-to-last
     * path segment of loginURL.
     */
    private int checkCookie(String loginURL, String cookieUsername, String cookiepassword, String bookId) throws Exception {
        int responseCode;
        String		scheme		= Uri.parse(loginURL).getScheme();
        String		host		= Uri.parse(loginURL).getHost();
        String		apiUrl		= String.format("%s://%s/library/api/book-auth", scheme, host);
        List<String>	path		= Uri.parse(loginURL).getPathSegments();
        final String		id		= bookId == null ? path.get(path.size() - 2) : bookId;

        URL u = new URL(apiUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);

        // The body is assembled by hand with each value form-encoded; a null value is sent as the
        // literal "null".
        String str = String.format("book_id=%s&user_id=%s&user_pass=%s", encodeFormValue(id), encodeFormValue(cookieUsername), encodeFormValue(cookiepassword));
        OutputStream os = urlConnection.getOutputStream();
        os.write(str.getBytes());
        os.flush();
        os.close();

        // getResponseCode is called only after the body is written and closed. Error statuses
        // other than 401 and 403 make getInputStream throw, and that exception reaches the caller.
        if (urlConnection.getResponseCode() == 403 || urlConnection.getResponseCode() == 401) {
            responseCode = urlConnection.getResponseCode();
        } else {
            InputStream is = urlConnection.getInputStream();
            StringBuilder response = new StringBuilder();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // Reads in 1024-byte chunks until read returns no bytes; the chunks are joined before
            // a single UTF-8 decode, so a multibyte character split across chunks still decodes
            // correctly.
            while (true) {
                byte[] buffer = new byte[1024];
                int line = is.read(buffer);
                if (line > 0) {
                    bytes.write(buffer, 0, line);
                } else
                    break;
            }
            is.close();
            response.append(bytes.toString("UTF-8"));


            // Expects a non-empty array whose first object holds both keys; an empty array or a
            // missing key throws JSONException to the caller.
            JSONArray jsonArray = new JSONArray(response.toString());
            JSONObject object = jsonArray.getJSONObject(0);
            String cookie = object.getString("cookie_value");
            String message = object.getString("message");
            // TextUtils.isEmpty is true for null or "", so any message text at all means the
            // server refused the login.
            if (!TextUtils.isEmpty(message))
                responseCode = 403;
            else {
                responseCode = 200;
                saveCookieInfo(cookie, cookieUsername, cookiepassword);
            }
        }
        return responseCode;
    }

    /**
     * Same request and parsing as checkCookie, but it sends user_pass_hashed and saves through
     * saveCookieHashedInfo, so the selector stays at "1".
     */
    private int checkCookieHashed(String loginURL, String cookieUsername, String cookiepasswordHashed, String bookId) throws Exception {
        int responseCode;
        String		scheme		= Uri.parse(loginURL).getScheme();
        String		host		= Uri.parse(loginURL).getHost();
        String		apiUrl		= String.format("%s://%s/library/api/book-auth", scheme, host);
        List<String>	path		= Uri.parse(loginURL).getPathSegments();
        final String		id		= bookId == null ? path.get(path.size() - 2) : bookId;

        URL u = new URL(apiUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);

        String str = String.format("book_id=%s&user_id=%s&user_pass_hashed=%s", encodeFormValue(id), encodeFormValue(cookieUsername), encodeFormValue(cookiepasswordHashed));
        OutputStream os = urlConnection.getOutputStream();
        os.write(str.getBytes());
        os.flush();
        os.close();

        if (urlConnection.getResponseCode() == 403 || urlConnection.getResponseCode() == 401) {
            responseCode = urlConnection.getResponseCode();
        } else {
            InputStream is = urlConnection.getInputStream();
            StringBuilder response = new StringBuilder();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            while (true) {
                byte[] buffer = new byte[1024];
                int line = is.read(buffer);
                if (line > 0) {
                    bytes.write(buffer, 0, line);
                } else
                    break;
            }
            is.close();
            response.append(bytes.toString("UTF-8"));


            JSONArray jsonArray = new JSONArray(response.toString());
            JSONObject object = jsonArray.getJSONObject(0);
            String cookie = object.getString("cookie_value");
            String message = object.getString("message");
            if (!TextUtils.isEmpty(message))
                responseCode = 403;
            else {
                responseCode = 200;
                saveCookieHashedInfo(cookie, cookieUsername, cookiepasswordHashed);
            }
        }
        return responseCode;
    }

    @Override
    public ReturnCheckBookAuth checkBookAuthenticate(String loginURL, String bookId, int mode) throws Exception {
        SharedPreferences data = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_MULTI_PROCESS);
        String cookieUsername = data.getString("COOKIE_USERNAME", null);
        String cookiePassword = data.getString("COOKIE_PASSWORD", null);
        String cookiePasswordHashed = data.getString("COOKIE_PASSWORD_HASHED", null);
        String cookiePasswordWhich = data.getString("COOKIE_PASSWORD_WHICH", null);
        return checkBookAuth(loginURL, cookieUsername, cookiePassword, cookiePasswordHashed, cookiePasswordWhich, bookId, mode);
    }

    /**
     * First probes book.txt with the Basic header. 200 returns enabled "1", or enabled "0" with
     * retry "0" in mode 1; 404 returns enabled "0" with retry "0"; 403 in mode 0 returns enabled
     * "1". Every other result falls through to the check-book-auth request below.
     */
    private ReturnCheckBookAuth checkBookAuth(String loginURL, String cookieUsername, String cookiePassword, String cookiePasswordHashed, String cookiePasswordWhich, String bookId, int mode) throws Exception {
        ReturnCheckBookAuth returnCheckBookAuth = new ReturnCheckBookAuth();
        int responseCode = checkAuthenticateForServerLoginRequired1(loginURL, null);
        if (responseCode == 200) {
            if (mode == 1) {
                returnCheckBookAuth.code = 200;
                returnCheckBookAuth.enabled = "0";
                returnCheckBookAuth.retry = "0";
            } else {
                returnCheckBookAuth.code = 200;
                returnCheckBookAuth.enabled = "1";
            }
            return returnCheckBookAuth;
        } else if (responseCode == 403) {
            if (mode == 0) {
                returnCheckBookAuth.code = 200;
                returnCheckBookAuth.enabled = "1";
                return returnCheckBookAuth;
            }
        } else if (responseCode == 404) {
            returnCheckBookAuth.code = 200;
            returnCheckBookAuth.enabled = "0";
            returnCheckBookAuth.retry = "0";
            return returnCheckBookAuth;
        }

        // Only the case where both are null stops here; a stored username with a null password
        // still posts, and the missing value is sent as "null".
        if (cookieUsername == null && cookiePassword == null) {
            returnCheckBookAuth.code = 200;
            returnCheckBookAuth.enabled = "0";
            returnCheckBookAuth.retry = "1";
            return returnCheckBookAuth;
        }

        String		scheme		= Uri.parse(loginURL).getScheme();
        String		host		= Uri.parse(loginURL).getHost();
        String		apiUrl		= String.format("%s://%s/library/api/check-book-auth", scheme, host);
        List<String>	path		= Uri.parse(loginURL).getPathSegments();
        // Here a given bookId takes precedence and the path segment is used only when bookId is
        // null.
        final String		id		= bookId != null ? bookId : path.get(path.size() - 2);

        URL u = new URL(apiUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);

        String str;
        String cookieWhich;
        String cookieIdentifier;
        // Any selector other than "1", including null, sends the plain password.
        if ("1".equals(cookiePasswordWhich)) {
            cookieIdentifier = cookiePasswordHashed;
            cookieWhich = "user_pass_hashed";
        } else {
            cookieIdentifier = cookiePassword;
            cookieWhich = "user_pass";
        }
        // The field name is one of the two fixed literals above; only the values go through
        // encodeFormValue. Example: id "42", user "u", selector "1", hash "h" gives
        // "book_id=42&user_id=u&user_pass_hashed=h".
        str = String.format("book_id=%s&user_id=%s&" + cookieWhich + "=%s", encodeFormValue(id), encodeFormValue(cookieUsername), encodeFormValue(cookieIdentifier));
        OutputStream os = urlConnection.getOutputStream();
        os.write(str.getBytes());
        os.flush();
        os.close();

        if (urlConnection.getResponseCode() == 403 || urlConnection.getResponseCode() == 401) {
            // On 401 or 403 only code is set; enabled and retry keep whatever defaults
            // ReturnCheckBookAuth gives them.
            returnCheckBookAuth.code = urlConnection.getResponseCode();
        } else {
            InputStream is = urlConnection.getInputStream();
            StringBuilder response = new StringBuilder();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            while (true) {
                byte[] buffer = new byte[1024];
                int line = is.read(buffer);
                if (line > 0) {
                    bytes.write(buffer, 0, line);
                } else
                    break;
            }
            is.close();
            response.append(bytes.toString("UTF-8"));

            // An empty reply body is reported as 403.
            if (response.length() == 0) {
                returnCheckBookAuth.code = 403;
            } else {
                JSONObject object = new JSONObject(response.toString());
                // retry is read only when enabled is not "1", so a reply that enables the book
                // does not need a retry key.
                String enabled = object.getString("enabled");
                returnCheckBookAuth.code = 200;
                if ("1".equals(enabled))
                    returnCheckBookAuth.enabled = "1";
                else {
                    returnCheckBookAuth.enabled = "0";
                    String retry = object.getString("retry");
                    if ("1".equals(retry))
                        returnCheckBookAuth.retry = "1";
                    else
                        returnCheckBookAuth.retry = "0";
                }
            }
        }

        return returnCheckBookAuth;
    }

    /**
     * Same Basic-header probe of book.txt as the first half of checkAuthenticate, but the raw
     * status is returned without remapping.
     */
    private int checkAuthenticateForServerLoginRequired1(String loginURL, String bookId) throws Exception {
        String url = loginURL + "/data/book.txt";
        URL u = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        int responseCode;
        try {
            urlConnection.setRequestMethod("GET");
            String basicInfo = getBasicInfo();
            if (basicInfo != null) {
                urlConnection.setRequestProperty("Authorization", basicInfo);
            }
            urlConnection.connect();

            responseCode = urlConnection.getResponseCode();
        } finally {
            urlConnection.disconnect();
        }

        return responseCode;
    }

    @Override
    public int checkHashedPassword(String loginURL) throws Exception {
        String		scheme		= Uri.parse(loginURL).getScheme();
        String		host		= Uri.parse(loginURL).getHost();
        String		apiUrl		= String.format("%s://%s/library/api/app_cookie_login", scheme, host);

        URL u = new URL(apiUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);

        SharedPreferences data = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_MULTI_PROCESS);
        String cookieUsername = data.getString("COOKIE_USERNAME", null); //取り出し
        String cookieCookie = data.getString("COOKIE", null); //取り出し

        // Missing preferences are posted as the literal "null" rather than omitted.
        String str = String.format("user_id=%s&cookie_value=%s", encodeFormValue(cookieUsername), encodeFormValue(cookieCookie));
        OutputStream os = urlConnection.getOutputStream();
        os.write(str.getBytes());
        os.flush();
        os.close();

        if (urlConnection.getResponseCode() == 403 || urlConnection.getResponseCode() == 401) {
            return urlConnection.getResponseCode();
        } else {
            InputStream is = urlConnection.getInputStream();
            StringBuilder response = new StringBuilder();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            while (true) {
                byte[] buffer = new byte[1024];
                int line = is.read(buffer);
                if (line > 0) {
                    bytes.write(buffer, 0, line);
                } else
                    break;
            }
            is.close();
            response.append(bytes.toString("UTF-8"));


            if (response.length() == 0) {
                return 403;
            } else {
                JSONObject object = new JSONObject(response.toString());
                String value = object.getString("value");
                if (TextUtils.isEmpty(value))
                    return 403;
                else {
                    // After this commit, a 403 in checkAuthenticate goes through
                    // checkCookieHashed, and checkBookAuth sends user_pass_hashed.
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("COOKIE_PASSWORD_HASHED", value);
                    editor.putString("COOKIE_PASSWORD_WHICH", "1");
                    editor.commit(); //保存
                    return 200;
                }
            }
        }
    }


    /**
     * Listener pair for the 403 login POSTs; it holds the dialog context so that failures can
     * reopen the right login dialog. mServerLoginRequired stays null with the six-argument
     * constructor, which selects the JSON-array reply format in onResponse.
     */
    private class ForbiddenHelper implements com.android.volley.Response.Listener<String>, com.android.volley.Response.ErrorListener {
        private FragmentActivity	mActivity;
        private String			mUrl;
        private LoginListener		mListener;
        /**
         * Declared as VolleyError but cast back to AuthFailureError on every use; the login
         * methods always pass the AuthFailureError they received.
         */
        private VolleyError		mError;
        private String			mUsername;
        private String			mPassword;
        private String			mServerLoginRequired;

        public ForbiddenHelper(FragmentActivity activity, String url, LoginListener listener, VolleyError error, String username, String password) {
            mActivity	= activity;
            mUrl		= url;
            mListener	= listener;
            mError		= error;
            mUsername	= username;
            mPassword	= password;
        }

        public ForbiddenHelper(FragmentActivity activity, String url, LoginListener listener, VolleyError error, String username, String password, String serverLoginRequired) {
            mActivity	= activity;
            mUrl		= url;
            mListener	= listener;
            mError		= error;
            mUsername	= username;
            mPassword	= password;
            mServerLoginRequired = serverLoginRequired;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            BaseDialog.getInstance().remove(mProgressDialog);
            if (!(error instanceof AuthFailureError)) {
                CommonUtils.showMessageDialog(mActivity, mActivity.getSupportFragmentManager(), null, mActivity.getResources().getString(R.string.msg_no_internet_connection), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showLogin(mActivity, mUrl, mListener, (AuthFailureError) mError);
                    }
                });
            } else {
                showFailedDialog(mActivity, mUrl, mListener, (AuthFailureError) mError);
            }
        }

        @Override
        public void onResponse(String result) {
            BaseDialog.getInstance().remove(mProgressDialog);
            try {
                if ("1".equals(mServerLoginRequired)) {
                    JSONObject object = new JSONObject(result);
                    String enabled = object.getString("enabled");
                    if ("1".equals(enabled)) {
                        String apiUrl = null;
                        String scheme = Uri.parse(mUrl).getScheme();
                        String host = Uri.parse(mUrl).getHost();
                        apiUrl = String.format("%s://%s/library/api/book-auth", scheme, host);
                        List<String> path = Uri.parse(mUrl).getPathSegments();
                        final String bookId = path.get(path.size() - 2);
                        // This helper is built without the flag, so the book-auth reply is parsed
                        // in the array branch. The progress dialog was already removed above, so
                        // this second request runs with none showing.
                        ForbiddenHelper forbiddenHelper = new ForbiddenHelper(mActivity, mUrl, mListener, (AuthFailureError) mError, mUsername, mPassword);
                        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, apiUrl, forbiddenHelper, forbiddenHelper) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("book_id", bookId);
                                params.put("user_id", mUsername);
                                params.put("user_pass", mPassword);
                                return params;
                            }
                        };
                        request.setTag(TAG);
                        RequestQueue requestQueue = getRequestQueue(mActivity);
                        requestQueue.add(request);
                    } else {
                        String retry = object.getString("retry");
                        if ("1".equals(retry))
                            showFailedDialog(mActivity, mUrl, mListener, (AuthFailureError) mError, mServerLoginRequired);
                        else
                            showDisabledDialog(mActivity, mUrl, mListener, (AuthFailureError) mError);
                    }
                } else {
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject object = jsonArray.getJSONObject(0);
                    String cookie = object.getString("cookie_value");
                    String message = object.getString("message");
                    // An empty message means success: the cookie is saved with the plain password,
                    // which sets the selector to "0", and the listener receives 0.
                    if (TextUtils.isEmpty(message)) {
                        saveCookieInfo(cookie, mUsername, mPassword);
                        if (mListener != null)
                            mListener.onResponse(0);
                    } else {
                        Log.e(TAG, "ForbiddenHelper: " + message);
                        showFailedDialog(mActivity, mUrl, mListener, (AuthFailureError) mError);
                    }
                }
            } catch(Exception exception) {
                // Malformed JSON, a missing key or an empty array all end here; the failure dialog
                // lets the user try again instead of leaving the flow stuck.
                Log.e(TAG, "ForbiddenHelper: ", exception);
                showFailedDialog(mActivity, mUrl, mListener, (AuthFailureError) mError);
            }
        }
    }
}
