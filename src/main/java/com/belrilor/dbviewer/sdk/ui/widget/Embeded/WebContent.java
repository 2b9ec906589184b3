/*
 * A web view that carries a child-view listener and a priority for callers, and that blanks its
 * page when it leaves the window. It has no touch override, so unlike the other embedded views it
 * reports nothing to the listener itself.
 */
package com.belrilor.dbviewer.sdk.ui.widget.Embeded;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.belrilor.dbviewer.sdk.listener.OnChildViewListener;

public class WebContent extends WebView
{
    private OnChildViewListener mOnChildViewListener;

    private int priority;

	public WebContent(Context context)
	{
		super(context);
	}

	public WebContent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public WebContent(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public WebContent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

    public void setOnChildViewListener(OnChildViewListener onChildViewListener)
    {
        mOnChildViewListener = onChildViewListener;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

	@Override
	protected void onDetachedFromWindow()
	{
		// Loading about:blank before the superclass detaches replaces the current page, so its
		// scripts and media stop once the view is detached.
		loadUrl("about:blank");
		super.onDetachedFromWindow();
	}
}
