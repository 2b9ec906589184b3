package com.belrilor.dbviewer.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The viewer's own SeekBar type. It adds nothing to the platform seek bar; callers that take this
 * type (ViewCompatHelper.getThumb) read the platform's thumb through it.
 */
public class SeekBar extends android.widget.SeekBar {

    public SeekBar(Context context) {
        super(context);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
