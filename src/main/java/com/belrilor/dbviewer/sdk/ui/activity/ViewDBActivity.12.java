package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import androidx.viewpager.widget.ViewPager;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.ConfigurationObjectWrapper;
import com.belrilor.dbviewer.sdk.model.MemoModel;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.presenter.MemoPresenter;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBReceiver;
import com.belrilor.dbviewer.sdk.presenter.service.ViewDBService;
import com.belrilor.dbviewer.sdk.task.BaseTaskCallback;
import com.belrilor.dbviewer.sdk.task.PrintTask;
import com.belrilor.dbviewer.sdk.ui.fragment.DialogPrintFragment;
import com.belrilor.dbviewer.sdk.ui.fragment.ViewPagerOneFragment;
import com.belrilor.dbviewer.sdk.ui.listener.CurlPageProviderCallback;
import com.belrilor.dbviewer.sdk.ui.listener.CurlViewActionInfo;
import com.belrilor.dbviewer.sdk.ui.listener.OnCaptureScreenPrintListener;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.DrawBook;
import com.belrilor.dbviewer.sdk.ui.widget.DrawDemo;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.NewsContent;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.ui.widget.StickyNoteFrameLayout;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ViewDBActivity extends BaseActivity implements
        View.OnClickListener, PopupMenu.OnMenuItemClickListener,
        SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener,
        TapListener, TouchImageViewListener {

    public enum ViewModeType {
        Swipe, Curl
    }


    private CurlView mCurlView;
    private ExtendedViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private CurlPageProvider mCurlViewPageProvider;
    private MemoListener mMemoListener;

    private ViewDBReceiver mViewDBReceiver;
    private FrameLayoutContent mFrameLayoutContent;
    private float mMarginLeft, mMarginTop;
    private ViewModeType mViewModeType;

    private OnlySeekableSeekBar mSbControlPage;
    private ConfigurationObjectWrapper savedObject;

    private PrintTask mPrintTask;

    private List<StickyNoteModel> mStickyNoteList;

    private BookBasicModel mBookBasicInfo;
    private Activity mActivity;

    private View mHeader;
    private View mFooter;
    private View mMemo;
    public boolean mIsPrintClicked;
    /**
     * Control Print Dialog
     */
    DialogPrintFragment mDialogPrintFragment;
    /**
     * Control DrawBook
     */
    private DrawBook mDrawBook;
    private DrawDemo mDrawDemo;
    private float mScaleFactor = 1;

    private MemoPresenter mMemoPresenter;
    private List<MemoModel> mMemoList;

    int mLevel = 1;

    public ViewDBReceiver getViewDBReceiver() {
        return mViewDBReceiver;
    }

    private void createMemo(boolean isMemoMenuItemClick) {
        if (mDrawBook == null) {
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // The longest screen side is fitted to the page's limiting dimension. Example: a
            // 1080x1920 screen and a 200x300 thumb give min(9.6, 6.4) = 6.4, so the DrawBook is
            // 1280x1920.
            float scaleRatio = Math.max(metrics.widthPixels, metrics.heightPixels);

            float ratio = Math.min(scaleRatio / mBookBasicInfo.getThumbWidth(), scaleRatio / mBookBasicInfo.getThumbHeight());
            mDrawBook = new DrawBook(this, mMemoListener, savedObject, ratio * mBookBasicInfo.getThumbWidth(), ratio * mBookBasicInfo.getThumbHeight());
        }
        // (re)load memo pages when the drawbook is detached or a reload is forced
        if (mDrawBook.getParent() == null || isMemoMenuItemClick) {
            int viewMode;
            if (mViewModeType == ViewModeType.Swipe) {
                viewMode = mViewPager.getViewMode();
            } else {
                viewMode = mCurlView.getViewMode();
            }
            int currentProgress = mSbControlPage.getProgress();

            boolean isBookCoverEnable = mBookBasicInfo.isBookCoverEnable();
            Log.d("MemoTrace", "Create Memo with Progress = " + currentProgress);
            String path1 = null, path2 = null;
            // Creation is forced on a menu click or when the memo panel is already visible.
            // Otherwise getMemoPath is called with false.
            boolean isForceCreate = isMemoMenuItemClick || mMemo.getVisibility() == View.VISIBLE;

            if (viewMode == 1) {
                viewMode = 1;
                path1 = getMemoPath(currentProgress + 1, isForceCreate);
            } else {
                // BOOK COVER: a single page
                if (isBookCoverEnable && currentProgress == 0) {
                    if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal()) {
                        path1 = getMemoPath(currentProgress + 1, isForceCreate);
                    } else {
                        path2 = getMemoPath(currentProgress + 1, isForceCreate);
                    }
                } else {
                    viewMode = 2;
                    // load two page
                    if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                        // normal path
                        path1 = getMemoPath(currentProgress + 1, isForceCreate);
                        // The second page of a spread is requested only when it lies within the
                        // total page count.
                        if (currentProgress + 1 + 1 <= mBookBasicInfo.getTotalPage()) {
                            path2 = getMemoPath(currentProgress + 1 + 1, isForceCreate);
                        }
                        // A spread with only one memo path is fetched again with force on both
                        // pages, so the two halves of a spread load together.
                        if ((path1 == null && path2 != null) || (path1 != null && path2 == null)) {
                            // need to download for both memo page
                            if (currentProgress + 1 <= mBookBasicInfo.getTotalPage()) {
                                path1 = getMemoPath(currentProgress + 1, true);
                                path2 = getMemoPath(currentProgress + 1 + 1, true);
                            }
                        }
                    }
                    // opposite
                    else {
                        path2 = getMemoPath(currentProgress + 1, isForceCreate);
                        if (currentProgress + 1 + 1 <= mBookBasicInfo.getTotalPage()) {
                            path1 = getMemoPath(currentProgress + 1 + 1, isForceCreate);
                        }
                        if ((path2 == null && path1 != null) || (path2 != null && path1 == null)) {
                            // need to download for both memo page
                            if (currentProgress + 1 <= mBookBasicInfo.getTotalPage()) {
                                path1 = getMemoPath(currentProgress + 1 + 1, true);
                                path2 = getMemoPath(currentProgress + 1, true);
                            }
                        }

                    }
                }
            }
            mDrawBook.loadPage(path1, path2, viewMode);
        }

        // add to frame layout
        if (mDrawBook.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mFrameLayoutContent.getWidth(), mFrameLayoutContent.getHeight());
            mDrawBook.setLayoutParams(params);
            mDrawBook.setMarginTop(mMarginTop);
            mDrawBook.setMarginLeft(mMarginLeft);
            mFrameLayoutContent.addChildView(mDrawBook);
            // The DrawBook goes above the page content. Sticky notes and news content are then
            // raised above the DrawBook, so they stay on top.
            mDrawBook.bringToFront();
            for (int i = 0; i < mFrameLayoutContent.getChildCount(); i++) {
                View child = mFrameLayoutContent.getChildAt(i);
                if (child instanceof StickyNoteFrameLayout || child instanceof NewsContent) {
                    child.bringToFront();
                }
            }

            mFrameLayoutContent.invalidate();
        }

        updateDemo();

    }


    public void updateDemo() {
        // The saved configuration's blur index takes precedence over the listener's blur value.
        if (savedObject != null) mDrawBook.setPaintAlpha(DrawBook.MEMO_BLUR_VALUES[savedObject.getMemoBlur()]);
        else mDrawBook.setPaintAlpha(mMemoListener.getBlurValue());
        mDrawDemo.updateType(mDrawBook.getType());
        mDrawDemo.updateColor(mDrawBook.getPaintColor());
        mDrawDemo.updateColorType(mDrawBook.getColorType());
        mDrawDemo.updateBold((int) mDrawBook.getStrokeWidth());
        mDrawDemo.updateBlur(mDrawBook.getPaintAlpha());
        mDrawDemo.invalidate();
    }

    private MemoModel saveMemoToDb(int pageNumber) {
        String currentData = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // The new id is the current maximum id plus one. On a failed insert, this returns null and
        // leaves mMemoList unchanged.
        MemoModel memoModel = new MemoModel(mMemoPresenter.getIdMax() + 1, mBookBasicInfo.getUniId(), "", pageNumber, currentData);
        if (mMemoPresenter.insertMemo(memoModel)) {
            mMemoList.add(memoModel);
            // delete memo file if memo is exist
            File file = new File(this.getExternalFilesDir(null), String.format("MemoImage/%s/%d.png", mBookBasicInfo.getUniId(), memoModel.getPageNumber()));
            if (file.exists()) {
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }

            return memoModel;
        }
        return null;
    }

    /**
     * Returns the origin of the last sticky note on currentPage, moved by the corner size. It
     * returns (0,0) when there is no list or no match.
     */
    private PointF checkStickyNote(int currentPage) {
        PointF point = new PointF();
        float defaultNoteSize = 0.3f;
        float cornerNoteSize = 10f;

        // For thumbs 10 wide or narrower, the corner size falls back to 0.3.
        if (cornerNoteSize >= mBookBasicInfo.getThumbWidth()) {
            cornerNoteSize = defaultNoteSize;
        }

        if (mStickyNoteList != null) {
            for (StickyNoteModel stickyNoteModel : mStickyNoteList) {
                if (stickyNoteModel.getPageNumber() == currentPage) {
                    point.set((stickyNoteModel.getOriginX() + cornerNoteSize), (stickyNoteModel.getOriginY() + cornerNoteSize));
                }
            }
        }
        return point;
    }

    private List<Integer> mPagesPrint = new ArrayList<>();

    public void captureScreenPrint(OnCaptureScreenPrintListener listener) {
        // The child count is taken before any visibility change and passed on, so the completion
        // callback walks the same children.
        int count = mFrameLayoutContent.getChildCount();
        mFooter.setVisibility(View.GONE);
        mHeader.setVisibility(View.GONE);
        showLoadingBar();
        // print_type defaults to 3, which hides every overlay child. Case 0 keeps memos, sticky
        // notes and news content. Case 1 keeps only the DrawBook. Case 2 keeps only sticky notes
        // and news content.
        switch (getSharedPreferences("data_print", Context.MODE_PRIVATE).getInt("print_type", 3)) {
            case 0://all
                for (int i = 0; i < count; i++) {
                    View child = mFrameLayoutContent.getChildAt(i);
                    if (!(child instanceof DrawBook) && !(child instanceof StickyNoteFrameLayout) && !(child instanceof NewsContent)) {
                        child.setVisibility(View.GONE);
                    }
                }
                break;
            case 1://only the Drawbook
                for (int i = 0; i < count; i++) {
                    View child = mFrameLayoutContent.getChildAt(i);
                    if (!(child instanceof DrawBook)) {
                        child.setVisibility(View.GONE);
                    }
                }
                break;
            case 2://only the stickyNote
                for (int i = 0; i < count; i++) {
                    View child = mFrameLayoutContent.getChildAt(i);
                    if (!(child instanceof StickyNoteFrameLayout) && !(child instanceof NewsContent)) {
                        child.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: //non label
                for (int i = 0; i < count; i++) {
                    View child = mFrameLayoutContent.getChildAt(i);
                    child.setVisibility(View.GONE);
                }


                break;
        }

        int viewMode;
        if (mViewModeType == ViewModeType.Swipe) {
            viewMode = mViewPager.getViewMode();
        } else {
            viewMode = mCurlView.getViewMode();
        }

        int progressPage = -1;
        int nextProgressPage = -1;
        boolean isBookCoverEnable = mBookBasicInfo.isBookCoverEnable();
        int currentProgress = mSbControlPage.getProgress();
        // In two-page mode with a Left opening direction, progress 4 gives pages 5 and 6. With a
        // Right direction the pair is swapped: nextProgressPage 5 and progressPage 6. A cover at
        // progress 0 prints only page 1, and nextProgressPage stays -1.
        if (viewMode == 2) {
            if (isBookCoverEnable && currentProgress == 0) {
                progressPage = currentProgress + 1;
            } else {
                if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
                    progressPage = currentProgress + 1;
                    nextProgressPage = progressPage + 1;
                } else {
                    nextProgressPage = currentProgress + 1;
                    progressPage = nextProgressPage + 1;
                }
            }
        } else {
            progressPage = currentProgress + 1;
        }

        // Exactly two entries are always added, with -1 for a missing page, because startPrintTask
        // reads indices 0 and 1.
        if (isValidPageIndex(progressPage)) {
            mPagesPrint.add(progressPage);
        } else {
            mPagesPrint.add(-1);
        }


        if (isValidPageIndex(nextProgressPage)) {
            mPagesPrint.add(nextProgressPage);
        } else {
            mPagesPrint.add(-1);
        }

        // download picture at level 4 before printing
        if (mLevel < 4) {
            List<Integer> pages = new ArrayList<>();
            if (isValidPageIndex(progressPage)) {
                Log.d("PrintTrace", "add page 1 = " + progressPage);
                pages.add(progressPage);
            }
            if (isValidPageIndex(nextProgressPage)) {
                Log.d("PrintTrace", "add page 2 = " + nextProgressPage);
                pages.add(nextProgressPage);
            }

            if(mViewModeType == ViewModeType.Curl){
                if(pages.size() > 0) {
                    CurlViewActionInfo actionInfo = new CurlViewActionInfo();
                    actionInfo.mPages = pages;
                    actionInfo.mCallback = new CurlPageProviderCallback() {
                        @Override
                        public void downloadNeededPagesCompleted() {
                            Log.d("PrintTrace", "download completed");
                            startPrintTask(count, listener);
                        }
                    };
                    mCurlViewPageProvider.mLoadedBitmapAction = actionInfo;
                    mCurlViewPageProvider.refreshPageToLevel(4);
                }

            } else {
                int currPage = mViewPager.getCurrentItem();
                ViewPagerOneFragment frag = mViewPagerAdapter.getCachedItem(currPage);
                if (pages.size() > 0 && frag != null) {

                    CurlViewActionInfo actionInfo = new CurlViewActionInfo();
                    actionInfo.mPages = pages;
                    actionInfo.mCallback = new CurlPageProviderCallback() {
                        @Override
                        public void downloadNeededPagesCompleted() {
                            startPrintTask(count, listener);
                        }
                    };
                    frag.mLoadedBitmapAction = actionInfo;
                    frag.refreshPageToLevel(4);
                }
            }
        } else {

            startPrintTask(count, listener);
        }

    }


    /**
     * Page numbers are 1-based. 0, -1 and anything past the total page count are invalid.
     */
    boolean isValidPageIndex(int progress) {
        return progress > 0 && progress <= mBookBasicInfo.getTotalPage();
    }

    public Bitmap captureView(View view) {
        // This fails on a view that has not been laid out, because Bitmap.createBitmap rejects a
        // zero width or height. The canvas is cleared first so that areas the view does not draw
        // stay transparent in the overlay.
        Bitmap screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(screenshot);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        view.draw(canvas);
        return screenshot;
    }

    public Bitmap mergeOverlayBitmap(Bitmap originalBitmap, DialogPrintFragment.PrintBitmapPosition mPrintBitmapPosition, Bitmap overlayBitmap) {
        int offset = 0;

        if (mPrintBitmapPosition == DialogPrintFragment.PrintBitmapPosition.Left) {
            offset = originalBitmap.getWidth();
        } else if (mPrintBitmapPosition == DialogPrintFragment.PrintBitmapPosition.Right) {
            offset = -originalBitmap.getWidth();
        }


        float heightRatio = (float) originalBitmap.getHeight() / overlayBitmap.getHeight();
        float widthRatio = (float) originalBitmap.getWidth() / overlayBitmap.getWidth();
        int overlayBitmapNewWidth, overlayBitmapNewHeight;
        // The larger ratio is used so the scaled overlay covers the whole page bitmap on both
        // axes, keeping its aspect ratio. The excess is cropped.
        if (heightRatio > widthRatio) {
            overlayBitmapNewWidth = (int) (overlayBitmap.getWidth() * heightRatio);
            overlayBitmapNewHeight = originalBitmap.getHeight();
        } else {
            overlayBitmapNewWidth = originalBitmap.getWidth();
            overlayBitmapNewHeight = (int) (overlayBitmap.getHeight() * widthRatio);
        }

        overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, overlayBitmapNewWidth, overlayBitmapNewHeight, false);
        Bitmap resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        // The overlay is scaled to cover the page bitmap and centred on it, then moved by half the
        // offset. Example: a 1000x700 page with a 1080x1920 overlay gives widthRatio 0.926
        // (smaller), so the overlay becomes 1000x1777 and is drawn at y = -(1777-700)/2 = -538.
        // Left moves it +500 in x and Right moves it -500. Integer division truncates odd
        // differences.
        canvas.drawBitmap(overlayBitmap, -((overlayBitmap.getWidth() - offset - originalBitmap.getWidth()) / 2), -((overlayBitmap.getHeight() - originalBitmap.getHeight()) / 2), null);
        return resultBitmap;
    }


    public Bitmap combineImages(Bitmap c, Bitmap s) {
        if (c == null) {
            return s;
        } else if (s == null) {
            return c;
        }
        Bitmap cs = null;
        int width, height = 0;

        if (c.getWidth() > s.getWidth()) {
            width = c.getWidth() + s.getWidth();
            height = c.getHeight();
        } else {
            width = s.getWidth() + s.getWidth();
            height = c.getHeight();
        }

        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(c, 0f, 0f, null);
        comboImage.drawBitmap(s, c.getWidth(), 0f, null);

        return cs;
    }

    private void startPrintTask(final int count, final OnCaptureScreenPrintListener listener) {
        // Both the download callback and the direct path come here. Resetting the flag makes any
        // later call do nothing until a new print click sets it again.
        if (!mIsPrintClicked) {
            return;
        }
        mIsPrintClicked = false;

        // Each entry is a 1-based page number, or -1 where captureScreenPrint found no valid page
        // for that slot.
        int page1 = mPagesPrint.get(0);
        int page2 = mPagesPrint.get(1);

        DialogPrintFragment.PrintBitmapPosition imagePos;
        if (mViewModeType == ViewModeType.Swipe && mViewPager.getViewMode() == 1) {
            imagePos = DialogPrintFragment.PrintBitmapPosition.Center;
        } else {
            // With one valid page, the page bitmap is a single page. Left means page1 is the valid
            // one and Right means page2 is, which sets the overlay offset in mergeOverlayBitmap.
            if (!isValidPageIndex(page1) || !isValidPageIndex(page2)) {
                if (isValidPageIndex(page1)) {
                    imagePos = DialogPrintFragment.PrintBitmapPosition.Left;
                } else {
                    imagePos = DialogPrintFragment.PrintBitmapPosition.Right;
                }
            } else {
                imagePos = DialogPrintFragment.PrintBitmapPosition.Center;
            }
        }

        String p1 = ViewDBService.getInstance().getPagePath(mPagesPrint.get(0), 4);
        String p2 = ViewDBService.getInstance().getPagePath(mPagesPrint.get(1), 4);

        Bitmap mainPageBitmap = BitmapFactory.decodeFile(p1);
        Bitmap extraPageBitmap = BitmapFactory.decodeFile(p2);

        Bitmap bitmap;

        if (mainPageBitmap == null) {
            bitmap = extraPageBitmap;
        } else if (extraPageBitmap == null) {
            bitmap = mainPageBitmap;
        } else {
            bitmap = combineImages(mainPageBitmap, extraPageBitmap);
        }


        Bitmap sampleNoteBitmap = captureView(mFrameLayoutContent);
        Bitmap finalBitmap = mergeOverlayBitmap(bitmap, imagePos, sampleNoteBitmap);

        // This is cleared only after both entries have been read. captureScreenPrint always
        // appends exactly two, so the next print again finds its pages at indices 0 and 1.
        mPagesPrint.clear();

        // Release bitmap

        if (mainPageBitmap != null) {
            mainPageBitmap.recycle();
        }
        if (extraPageBitmap != null) {
            extraPageBitmap.recycle();
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (sampleNoteBitmap != null) {
            sampleNoteBitmap.recycle();
        }
        doPrintTask(count, listener, finalBitmap);
    }

    private void doPrintTask(final int count, final OnCaptureScreenPrintListener listener, Bitmap
            finalBitmap) {
        mPrintTask = new PrintTask(this.getExternalFilesDir(null), finalBitmap, new BaseTaskCallback<PrintTask>() {
            @Override
            public void onError(PrintTask _object) {

            }

            @Override
            public void onComplete(PrintTask object) {
                // Only sticky notes and DrawBook children are made visible again here.
                mFooter.setVisibility(View.VISIBLE);
                mHeader.setVisibility(View.VISIBLE);
                for (int i = 0; i < count; i++) {
                    View child = mFrameLayoutContent.getChildAt(i);
                    if (child instanceof StickyNoteFrameLayout || child instanceof DrawBook) {
                        child.setVisibility(View.VISIBLE);
                    }
                }
                hideLoadingBar();

                if (listener != null) {
                    boolean isSinglePage = false;
                    if (ViewDBActivity.this.mViewModeType == ViewModeType.Swipe && ViewDBActivity.this.mViewPager.getViewMode() == 1) {
                        isSinglePage = true;
                    }
                    listener.onCaptureScreenPrintFinished(ViewDBActivity.this.mActivity, object.getResult(), isSinglePage);
                }
            }
        });
        mPrintTask.execute();
    }

    public void setPrintDialog(DialogPrintFragment mDialogPrintFragment) {
        this.mDialogPrintFragment = mDialogPrintFragment;
    }

    public int getLabel() {
        return mBookBasicInfo.getmLabel();
    }

    private void showPrintDialog() {
        DialogPrintFragment fragment = new DialogPrintFragment();
        fragment.show(getSupportFragmentManager(), "");
        // The zoom is reset to 1 when the print dialog opens. Curl mode scales the view, and swipe
        // mode asks the adapter to zoom to default.
        mScaleFactor = 1.0f;
        if (mViewModeType == ViewModeType.Curl) {
            if (mCurlView != null) {
                mCurlView.scaleTo(mScaleFactor, false);
            }
        } else {
            if (mViewPagerAdapter != null) {
                mViewPagerAdapter.onZoomToDefault();
            }
        }
    }

}
