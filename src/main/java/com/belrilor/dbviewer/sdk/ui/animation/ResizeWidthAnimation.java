/*
 * Animates a view's layout width from its current width to a target width over 300 ms. The start
 * width is read in the constructor, so a view that has not been laid out yet starts at 0. The
 * animation is its own listener and passes the end event on to an optional callback.
 */
package com.belrilor.dbviewer.sdk.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeWidthAnimation extends Animation implements Animation.AnimationListener  {

    private final static int DURATION_TIME = 300;
    private View mView;
    private int mCurrentWidth;
    private int mTargetWidth;
    private AnimationEndListener mListener;

    public ResizeWidthAnimation(View view, int targetWidth, AnimationEndListener listener) {
        mView = view;
        mTargetWidth = targetWidth;
        mCurrentWidth = view.getWidth();
        mListener = listener;
        setDuration(DURATION_TIME);
        // If setAnimationListener is called again later, this registration is replaced and the end
        // callback no longer fires.
        setAnimationListener(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        // With a start of 100, a target of 300 and an interpolated time of 0.5, the width becomes
        // 100 + 200*0.5 = 200.
        lp.width = mCurrentWidth + (int)((mTargetWidth - mCurrentWidth) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(mListener != null) {
            mListener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
