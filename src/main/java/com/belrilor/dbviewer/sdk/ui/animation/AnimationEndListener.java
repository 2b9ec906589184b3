/*
 * Callback that receives an animation once it has finished.
 */
package com.belrilor.dbviewer.sdk.ui.animation;

import android.view.animation.Animation;

public interface AnimationEndListener {

    void onAnimationEnd(Animation animation);
}
