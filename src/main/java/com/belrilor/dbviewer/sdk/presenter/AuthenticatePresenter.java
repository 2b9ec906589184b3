/*
 * Hands out one shared presenter, created on the first getInstance call and reused afterwards,
 * which builds Volley request queues and GET string requests for callers to send; the login and
 * authentication-check methods are reached through that same instance.
 */
package com.belrilor.dbviewer.sdk.presenter;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class AuthenticatePresenter {
    protected static final String TAG = "AuthenticatePresenter";
    /**
     * Null until the first getInstance call assigns it; every later call returns this same object.
     */
    protected static AuthenticatePresenter mInstance = null;

    /**
     * Callback that receives a single int result; LoginStatus lists the codes 0, 1 and 2.
     */
    public interface LoginListener {
        public void onResponse(int response);
    }

    public interface LoginStatus {
        public static final int SUCCESS = 0;
        public static final int FAILED = 1;
        public static final int USER_CANCELED = 2;
    }

    /**
     * Declared as a non-static inner class, so an instance needs an enclosing presenter, e.g.
     * getInstance().new ReturnCheckBookAuth().
     */
    public class ReturnCheckBookAuth {
        public int code = 0;
        public String enabled = null;
        public String retry = null;
    }

    public static AuthenticatePresenter getInstance() {
        if (mInstance == null) {
            mInstance = new AuthenticatePresenter();
        }
        return mInstance;
    }

    /**
     * Each call builds a fresh queue with Volley.newRequestQueue, which also starts its dispatcher
     * threads, so reusing one queue avoids starting extra threads.
     */
    public RequestQueue newVolleyRequestQueue(Context context) {
        return Volley.newRequestQueue(context);
    }

    /**
     * The three-argument StringRequest constructor sends GET; the listener receives the body as a
     * String and errorListener receives any VolleyError.
     */
    public StringRequest createRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return new StringRequest(
            url,
            listener,
            errorListener
        );
    }

    public void showLogin(FragmentActivity activity, String customLoginScheme, LoginListener loginListener, AuthFailureError authFailureError, boolean isRetry) {
    }

    public void showLogin(FragmentActivity activity, String customLoginScheme, LoginListener loginListener, AuthFailureError authFailureError, String url) {
    }

    public void showLogin(FragmentActivity activity, String customLoginScheme, LoginListener loginListener, AuthFailureError authFailureError) {
    }

    public int checkAuthenticate(String url, String bookName) throws Exception {
        return 200;
    }

    public ReturnCheckBookAuth checkBookAuthenticate(String url, String bookName, int retryNo) throws Exception {
        return null;
    }

    public int checkHashedPassword(String hashedPassword) throws Exception {
        return 200;
    }

    public void setupURLConnection(Object conn, String localPath) {
    }
}
