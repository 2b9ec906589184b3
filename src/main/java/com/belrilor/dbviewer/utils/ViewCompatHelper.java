/*
 * Static pass-throughs to a custom seek bar's getThumb and a touch image view's postOnAnimation,
 * adding no logic of their own.
 */
package com.belrilor.dbviewer.utils;

import android.graphics.drawable.Drawable;

import com.belrilor.dbviewer.sdk.ui.widget.SeekBar;
import com.belrilor.dbviewer.sdk.ui.widget.TouchImageView;

public final class ViewCompatHelper {
    public static Drawable getThumb(SeekBar seekBar) {
        return seekBar.getThumb();
    }

    public static void postOnAnimation(TouchImageView imageView, Runnable r) {
        imageView.postOnAnimation(r);
    }
}
