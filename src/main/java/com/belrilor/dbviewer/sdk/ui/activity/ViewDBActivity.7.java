package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.android.volley.toolbox.ImageLoader;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookDesignModel;
import com.belrilor.dbviewer.sdk.model.BookEmbedModel;
import com.belrilor.dbviewer.sdk.model.BookLinkOtherModel;
import com.belrilor.dbviewer.sdk.model.SettingModel;
import com.belrilor.dbviewer.sdk.presenter.ViewDigitalBookPresenter;
import com.belrilor.dbviewer.sdk.ui.fragment.EmbeddedUIFragment;
import com.belrilor.dbviewer.sdk.ui.listener.OnActionEventListener;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.ImageContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.LinkContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.WebContent;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.ui.widget.StickyNoteFrameLayout;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.sdk.utils.CacheManager;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import java.io.File;
import java.util.List;

/**
 * ViewDigital activity
 */
public class ViewDBActivity extends BaseActivity implements
        View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        SeekBar.OnSeekBarChangeListener,
        ViewPager.OnPageChangeListener,
        TapListener,
        TouchImageViewListener {
    private boolean isShowView = true;
    private float mMarginLeft;
    private float mMarginTop;

    private Activity mActivity;
    private String mBookPath;
    private int mPageScreenWidth;
    private int mPageScreenHeight;
    private OnlySeekableSeekBar mSbControlPage;

    private FrameLayoutContent mFrameLayoutContent;
    private ViewDigitalBookPresenter mViewDigitalBookPresenter;
    private BookBasicModel mBookBasicInfo;
    private BookDesignModel mBookDesignInfo;
    private List<BookEmbedModel> mBookEmbedNormalList;
    private List<BookLinkOtherModel> mBookLinkOtherList;
    private SettingModel mSetting;

    private ViewModeType mViewModeType;
    private ExtendedViewPager mViewPager;
    private AnalyticsTrackers mTrackers;

    /**
     * Class describes type of each page view
     */
    public enum ViewModeType {
        Swipe, Curl
    }


    /**
     * Calculates margin of embed views
     * @param layoutParams LayoutParams of the view
     * @param x X coordinate
     * @param y Y coordinate
     * @param pageNo Page number
     * @param position Position of the page
     * @param ratio Ratio
     * @return layoutParams for view
     */
    private FrameLayout.LayoutParams calculateMarginOfEmbedView(FrameLayout.LayoutParams layoutParams,
                                                                float x,
                                                                float y,
                                                                int pageNo,
                                                                int position,
                                                                float ratio) {
        // Embed x/y are page coordinates scaled by ratio, and the (int) casts truncate. In
        // one-page Curl mode the scaled point is used as is; in Swipe mode the book margin that
        // centres the page on screen is added.
        if (isOnePageMode()) {
            if (mViewModeType == ViewModeType.Curl) {
                layoutParams.setMargins((int) (x * ratio), (int) (y * ratio), 0, 0);
            } else {
                PointF bookMargin = calculateBookMargin(mPageScreenWidth, mPageScreenHeight);
                layoutParams.setMargins((int) (x * ratio + bookMargin.x), (int) (y * ratio + bookMargin.y), 0, 0);
            }
        } else {
            // Two-page mode. Decides whether pageNo sits on the right half of the spread. With a
            // cover and Left open direction, odd pages are on the right (page 3 is right, page 4
            // is left). Without a cover, or with the other direction, the parity flips.
            boolean isRightMode;
            if (mBookBasicInfo.isBookCoverEnable()) {
                isRightMode = (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()
                        ? pageNo % 2 != 0
                        : pageNo % 2 == 0);
            } else {
                isRightMode = (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()
                        ? pageNo % 2 == 0
                        : pageNo % 2 != 0);
            }

            // Only half of mMarginTop is added, so the vertical margin is shared between top and
            // bottom. For y=100, ratio=0.5, mMarginTop=40: 50 + 20 = 70.
            float newY = y * ratio + mMarginTop / 2;
            float newX;
            // Right-page items are shifted by position (the x offset of the right page).
            // mMarginLeft is added only in Swipe mode. For x=100, ratio=0.5, position=400,
            // mMarginLeft=20: Swipe gives 470, Curl gives 450, and a left page gives 70.
            if (isRightMode) {
                newX = x * ratio + position;
                if (mViewModeType == ViewModeType.Swipe) {
                    newX += mMarginLeft;
                }
            } else {
                newX = x * ratio + mMarginLeft;
            }
            layoutParams.setMargins((int) newX, (int) newY, 0, 0);
        }
        return layoutParams;
    }

    /**
     * Updates embed views
     * @param pageNo Page number
     * @param ratio Ratio
     * @param position Position of the page
     */
    private void updateEmbedNormalList(int pageNo, final float ratio, int position) {
        // Nothing is drawn unless settings exist and motion display is on. mBookEmbedNormalList
        // must then be non-null. Only embeds whose pageNo matches are added; type 1 is image or
        // gif, type 2 is HTML, and other types are ignored.
        if (mSetting != null && mSetting.getDisplayMotion()) {
            for (final BookEmbedModel bookEmbed : mBookEmbedNormalList) {
                if (bookEmbed.getPageNo() == pageNo) {
                    switch (bookEmbed.getType()) {
                        case 1: {
                            // Animation type is image
                            if (bookEmbed.getFileName().endsWith(".gif")) {
                                WebContent gifContent = new WebContent(mActivity);
                                FrameLayout.LayoutParams layoutParams =
                                        new FrameLayout.LayoutParams((int) (bookEmbed.getWidth() * ratio),
                                                (int) (bookEmbed.getHeight() * ratio),
                                                Gravity.TOP | Gravity.LEFT);
                                gifContent.setLayoutParams(calculateMarginOfEmbedView(layoutParams,
                                        bookEmbed.getX(),
                                        bookEmbed.getY(),
                                        pageNo,
                                        position,
                                        ratio));
                                String gifPath;
                                if (CommonUtils.isPathOnline(mBookPath)) {
                                    gifPath = mBookPath + File.separator + "embed" + File.separator + bookEmbed.getFileName();
                                } else {
                                    gifPath = "file://" + mBookPath + File.separator + "embed" + File.separator + bookEmbed.getFileName();
                                }
                                gifContent.setVerticalScrollBarEnabled(false);
                                gifContent.setHorizontalScrollBarEnabled(false);
                                gifContent.setInitialScale(1);
                                gifContent.getSettings().setLoadWithOverviewMode(true);
                                gifContent.getSettings().setUseWideViewPort(true);
                                gifContent.getSettings().setAllowFileAccess(true);
                                // The base URL already ends with the file name. A relative src
                                // resolves against that base's directory, so it points back to the
                                // same gif. The img is 100% wide, and together with initial scale
                                // 1, overview mode and a wide viewport, the gif fills the embed
                                // box.
                                gifContent.loadDataWithBaseURL(
                                        gifPath,
                                        "<html><body style='padding:0; margin:0;'><img width='100%' src='" + bookEmbed.getFileName() + "' /></body></html>",
                                        "text/html",
                                        "utf-8",
                                        null);
                                mFrameLayoutContent.addChildView(gifContent);
                            } else {
                                // A transparent LinkContent is placed over the same box as the
                                // image and receives all taps and swipes. The ImageContent carries
                                // no listener.
                                final LinkContent linkContent = new LinkContent(mActivity);
                                linkContent.setTag(R.id.link);
                                linkContent.setLayoutParams(calculateMarginOfEmbedView(
                                        new FrameLayout.LayoutParams((int) (bookEmbed.getWidth() * ratio),
                                                (int) (bookEmbed.getHeight() * ratio)),
                                        bookEmbed.getX(),
                                        bookEmbed.getY(),
                                        pageNo,
                                        position,
                                        ratio));
                                mFrameLayoutContent.addChildView(linkContent);
                                final ImageContent imageContent = new ImageContent(mActivity);
                                imageContent.setLayoutParams(calculateMarginOfEmbedView(
                                        new FrameLayout.LayoutParams((int) (bookEmbed.getWidth() * ratio),
                                                (int) (bookEmbed.getHeight() * ratio),
                                                Gravity.TOP | Gravity.LEFT),
                                        bookEmbed.getX(),
                                        bookEmbed.getY(),
                                        pageNo,
                                        position,
                                        ratio));
                                // Local images are decoded by the presenter at the scaled embed
                                // size rather than at full resolution.
                                if (!CommonUtils.isPathOnline(mBookPath)) {
                                    imageContent.setImageBitmap(mViewDigitalBookPresenter.getEmbedBitmap(
                                            mBookPath, bookEmbed.getFileName(),
                                            (int) (bookEmbed.getWidth() * ratio),
                                            (int) (bookEmbed.getHeight() * ratio)));
                                } else {
                                    // Online images go through the shared Volley ImageLoader with
                                    // no placeholder or error resource. A failure is logged so the
                                    // remaining embeds on the page are still built.
                                    try {
                                        CacheManager.getImageLoader().get(mBookPath + File.separator +
                                                        "embed" + File.separator + bookEmbed.getFileName(),
                                                ImageLoader.getImageListener(imageContent, 0, 0));
                                    } catch (Exception e) {
                                        Log.e("EmbedImage", "[" + ((mBookPath + File.separator +
                                                "embed" + File.separator + bookEmbed.getFileName())) + "] ", e);
                                    }
                                }
                                mFrameLayoutContent.addChildView(imageContent);
                                linkContent.setOnActionEventListener(new OnActionEventListener() {
                                    @Override
                                    public void onSwipe(boolean isAToB) {
                                        if (isAToB) {
                                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                                        } else {
                                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                                        }
                                    }

                                    @Override
                                    public void onSingleTapUp() {
                                        if (!TextUtils.isEmpty(bookEmbed.getTel())) {
                                            mTrackers.sendGaExtUrl(bookEmbed.getTel());
                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                            intent.setData(Uri.parse("tel:" + bookEmbed.getTel().trim()));
                                            try {
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else if (!TextUtils.isEmpty(bookEmbed.getLinkUrl())) {
                                            String option = bookEmbed.getLinkUrl().trim();
                                            if (option.startsWith("mailto:")) {
                                                mTrackers.sendGaExtUrl(option);
                                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                                // replace drops every "mailto:" occurrence, leaving
                                                // the bare address for EXTRA_EMAIL. The data
                                                // "mailto:" limits resolution to email apps. When
                                                // none resolves, nothing happens and no toast is
                                                // shown.
                                                String email = option.replace("mailto:", "");
                                                intent.setData(Uri.parse("mailto:"));
                                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                                                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                                                intent.putExtra(Intent.EXTRA_TEXT, "");
                                                try {
                                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                                        startActivity(intent);
                                                    }
                                                } catch (ActivityNotFoundException e) {
                                                    Toast.makeText(ViewDBActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(option));
                                                startActivity(intent);
                                                mTrackers.sendGaExtUrl(option);
                                            }
                                        } else if (!TextUtils.isEmpty(bookEmbed.getLinkPageNo())) {
                                            if (isShowView) {
                                                // linkPageNo must be a decimal integer, or parseInt
                                                // throws NumberFormatException. Jumps are ignored
                                                // while the viewer controls are hidden (isShowView
                                                // false).
                                                int currentPage = Integer.parseInt(bookEmbed.getLinkPageNo());
                                                int newProgress = convertToProgress(currentPage);
                                                // If the target is already the current page, return
                                                // early to avoid a redundant navigation.
                                                if (newProgress == mSbControlPage.getProgress()) {
                                                    return;
                                                }
                                                // setProgress from code does not fire the seek bar's
                                                // tracking callbacks. onStopTrackingTouch is
                                                // therefore called directly to perform the page
                                                // change.
                                                mSbControlPage.setProgress(newProgress);
                                                onStopTrackingTouch(mSbControlPage);
                                            }

                                        }
                                    }
                                });
                            }
                            break;
                        }

                        case 2: {
                            final WebContent webContent = new WebContent(mActivity);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (bookEmbed.getWidth() * ratio),
                                    (int) (bookEmbed.getHeight() * ratio),
                                    Gravity.TOP | Gravity.LEFT);
                            webContent.setLayoutParams(calculateMarginOfEmbedView(layoutParams,
                                    bookEmbed.getX(),
                                    bookEmbed.getY(),
                                    pageNo,
                                    position,
                                    ratio));
                            String pathWeb;
                            if (CommonUtils.isPathOnline(mBookPath)) {
                                pathWeb =
                                        mBookPath + File.separator + "embed" + File.separator + bookEmbed.getName()
                                                + File.separator + bookEmbed.getFileName();
                            } else {
                                pathWeb =
                                        "file://" + mBookPath + File.separator + "embed" + File.separator + bookEmbed.getName()
                                                + File.separator + bookEmbed.getFileName();
                            }
                            // JavaScript and file access are enabled for the embedded HTML. On
                            // Jelly Bean and later, pages loaded from file URLs still cannot read
                            // other file URLs or reach any origin. These setters exist only from
                            // that API level.
                            webContent.getSettings().setJavaScriptEnabled(true);
                            webContent.getSettings().setAllowFileAccess(true);
                            if (CommonUtils.hasJellyBean()) {
                                webContent.getSettings().setAllowFileAccessFromFileURLs(false);
                                webContent.getSettings().setAllowUniversalAccessFromFileURLs(false);
                            }
                            webContent.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    if (CommonUtils.isPathOnline(url) || url.startsWith("tel:")) {
                                        mTrackers.sendGaExtUrl(url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        startActivity(intent);
                                        return true;
                                    } else if (url.startsWith("mailto:")) {
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        String email = url.replace("mailto:", "");
                                        intent.setData(Uri.parse("mailto:"));
                                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                                        intent.putExtra(Intent.EXTRA_TEXT, "");
                                        try {
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            }
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(ViewDBActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                                        }
                                        return true;
                                    }
                                    return super.shouldOverrideUrlLoading(view, url);
                                }
                            });
                            webContent.getSettings().setBuiltInZoomControls(false);
                            webContent.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // While any sticky note is present, touches on the web embed
                                    // are forwarded to the container and consumed. This keeps the
                                    // note layer working over HTML content. With no note,
                                    // returning false lets the WebView handle the touch.
                                    for (int i = 0; i < mFrameLayoutContent.getChildCount(); i++) {
                                        if (mFrameLayoutContent.getChildAt(i) instanceof StickyNoteFrameLayout) {
                                            mFrameLayoutContent.onTouchEvent(event);
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                            webContent.setWebChromeClient(new WebChromeClient());
                            webContent.loadUrl(pathWeb);
                            mFrameLayoutContent.addChildView(webContent);
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates links of views
     * @param pageNo Page number
     * @param ratio Ratio
     * @param position Position
     */
    private void updateBookLinkList(int pageNo, float ratio, int position) {
        // Links are built only when settings exist and link display is on. mBookLinkOtherList and
        // mBookDesignInfo must then be non-null.
        if (mSetting != null && mSetting.getDisplayLink()) {
            for (final BookLinkOtherModel bookLink : mBookLinkOtherList) {
                if (bookLink.getPageNo() == pageNo) {
                    LinkContent linkContent = new LinkContent(mActivity);
                    linkContent.setTag(R.id.link);
                    FrameLayout.LayoutParams layoutParams =
                            new FrameLayout.LayoutParams((int) (bookLink.getWidth() * ratio),
                                    (int) (bookLink.getHeight() * ratio));
                    // linkColor is a 1-based index into the design's link colour list. A value of
                    // 0, or one past the list size, throws IndexOutOfBoundsException. A colour
                    // string that Color.parseColor cannot read throws IllegalArgumentException.
                    String color =
                            mBookDesignInfo.getLinkColorList().get(bookLink.getLinkColor() - 1).getDefaultColor();
                    float alpha = mBookDesignInfo.getLinkColorList().get(bookLink.getLinkColor() - 1).getDefaultAlpha();
                    linkContent.setBackgroundColor(Color.parseColor(color));
                    linkContent.setAlpha(alpha);
                    linkContent.setLayoutParams(calculateMarginOfEmbedView(layoutParams,
                            bookLink.getX(),
                            bookLink.getY(),
                            pageNo,
                            position,
                            ratio));
                    mFrameLayoutContent.addChildView(linkContent);
                    // Construct the icon of the link
                    if (bookLink.getIcon() != null && !bookLink.getIcon().trim().equals("")) {
                        ImageContent imageContent = new ImageContent(mActivity);
                        FrameLayout.LayoutParams layoutParamsImage = new FrameLayout.LayoutParams(100, 100,
                                Gravity.TOP | Gravity.LEFT);
                        if (!CommonUtils.isPathOnline(mBookPath)) {
                            imageContent.setImageBitmap(mViewDigitalBookPresenter.getIconLinkBitmap(
                                    mBookPath, bookLink.getIcon(), 100, 100));
                        } else {
                            CacheManager.getImageLoader().get(mBookPath + File.separator +
                                            "link_icons-sd" + File.separator + bookLink.getIcon(),
                                    ImageLoader.getImageListener(imageContent, 0, 0));
                        }
                        // The icon is always 100x100 px and is not scaled. Subtracting 50/ratio in
                        // page units before scaling moves it exactly 50 px up and left, so the
                        // icon is centred on the link's top-left corner. For x=200, ratio=0.5:
                        // (200 - 100) * 0.5 = 50 px, while the link sits at 100 px.
                        imageContent.setLayoutParams(calculateMarginOfEmbedView(layoutParamsImage,
                                (bookLink.getX() - (50 / ratio)),
                                (bookLink.getY() - (50 / ratio)),
                                pageNo,
                                position,
                                ratio));
                        mFrameLayoutContent.addChildView(imageContent);
                    }
                    linkContent.setOnActionEventListener(new OnActionEventListener() {
                        @Override
                        public void onSwipe(boolean isAToB) {
                            if (isAToB) {
                                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                            } else {
                                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                            }
                        }

                        @Override
                        public void onSingleTapUp() {
                            // Link types: 1 is a URL, 2 a page jump, 3 a phone number, 4 an email
                            // and 5 uploaded content. With option 2, URL and uploaded-content
                            // links open inside EmbeddedUIFragment instead of an external app.
                            int linkType = bookLink.getType();
                            int option = bookLink.getOption();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("BOOK_LINK", bookLink);
                            String youTubeLink = bookLink.getUrl();
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            EmbeddedUIFragment resourceEnbedLinkDialogFragment = new EmbeddedUIFragment();
                            switch (linkType) {
                                case 1: {
                                    if (bookLink.getUrl() != null && !bookLink.getUrl().trim().equals("")) {
                                        if (option == 2) {
                                            // Arguments are set right after show. This only works
                                            // while the show transaction is still pending, so
                                            // nothing that executes pending transactions may run
                                            // between these calls.
                                            resourceEnbedLinkDialogFragment.show(fragmentManager, "dialog");
                                            bundle.putString("url", youTubeLink);
                                            resourceEnbedLinkDialogFragment.setArguments(bundle);
                                            mTrackers.sendGaExtUrl(youTubeLink);
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(bookLink.getUrl()));
                                            try {
                                                startActivity(intent);
                                            } catch (Exception ignored) {

                                            }
                                            mTrackers.sendGaExtUrl(bookLink.getUrl());
                                        }
                                    }
                                    break;
                                }

                                case 2: {
                                    if (isShowView) {
                                        int currentPage = Integer.parseInt(bookLink.getLinkPageNo());
                                        int newProgress = convertToProgress(currentPage);
                                        if (newProgress == mSbControlPage.getProgress()) {
                                            return;
                                        }
                                        mSbControlPage.setProgress(newProgress);
                                        onStopTrackingTouch(mSbControlPage);
                                    }
                                    break;
                                }

                                case 3: {
                                    // getTel must be non-null here, because trim is called on it
                                    // before the emptiness check.
                                    if (!bookLink.getTel().trim().equals("")) {
                                        mTrackers.sendGaExtUrl(bookLink.getTel());
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + bookLink.getTel().trim()));
                                        try {
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    if (!bookLink.getLinkUrl().trim().equals("")) {
                                        mTrackers.sendGaExtUrl(bookLink.getLinkUrl());
                                        String[] recipients = {youTubeLink};
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        intent.setData(Uri.parse("mailto:"));
                                        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                                        intent.putExtra(Intent.EXTRA_TEXT, "");
                                        try {
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                startActivity(intent);
                                            }
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(ViewDBActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    // No separator is inserted before "upload_contents/", so
                                    // mBookPath must already end with one. Local files must exist
                                    // or the tap is ignored; online paths are not checked.
                                    String linkPath = mBookPath
                                            + "upload_contents/"
                                            + bookLink.getUrl();
                                    if (!(CommonUtils.isPathOnline(mBookPath)
                                            || new File(linkPath).exists())) {
                                        return;
                                    }
                                    if (option == 2) {
                                        resourceEnbedLinkDialogFragment.show(fragmentManager, "dialog");
                                        bundle.putString("url", linkPath);
                                        resourceEnbedLinkDialogFragment.setArguments(bundle);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(linkPath));
                                        try {
                                            startActivity(intent);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }
}
