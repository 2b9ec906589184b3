/*
 * Checked exception that carries a URL string, returned by getUrl, and has no message.
 */
package com.belrilor.dbviewer.ui.exception;

public class NotEnoughFreeSpaceException extends Exception {

    private String mUrl = null;

    public NotEnoughFreeSpaceException(String url) {
        super();
        this.mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

}
