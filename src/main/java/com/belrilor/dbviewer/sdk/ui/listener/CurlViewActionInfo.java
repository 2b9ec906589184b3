package com.belrilor.dbviewer.sdk.ui.listener;

import java.util.List;

/**
 * An action that waits for pages to load. The page provider removes each page from mPages as its
 * image arrives and calls mCallback when none is left.
 */
public class CurlViewActionInfo {
    public List<Integer> mPages;
    public CurlPageProviderCallback mCallback;
}
