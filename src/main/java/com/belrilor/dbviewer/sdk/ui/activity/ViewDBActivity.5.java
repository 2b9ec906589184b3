package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import androidx.viewpager.widget.ViewPager;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.presenter.StickyNoteListPresenter;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.ui.widget.StickyNoteFrameLayout;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class ViewDBActivity extends BaseActivity implements
		View.OnClickListener,
		PopupMenu.OnMenuItemClickListener,
		SeekBar.OnSeekBarChangeListener,
		ViewPager.OnPageChangeListener,
		TapListener,
		TouchImageViewListener {

	private CurlView mCurlView;
	private ExtendedViewPager mViewPager;
	private FrameLayoutContent mFrameLayoutContent;

	private float mMarginTop, mMarginLeft;

	private int mCurrentPage;
	private int mFullWidth;
	private int mPageWidth;
	private int mPageWidthWk;
	private int mPageHeightWk;
	private int mPageScreenWidth;
	private int mPageScreenHeight;

	private Activity mActivity;

	private OnlySeekableSeekBar mSbControlPage;

	public enum ViewModeType { Swipe, Curl }

	private ViewModeType mViewModeType;

	private List<StickyNoteModel> mStickyNoteList;
	private StickyNoteModel mStickyNote;
	private StickyNoteListPresenter mStickyNoteListPresenter;
	private float mScaleFactor = 1f;
	private float mNewWidth = 0f;
	private float mNewHeight = 0f;

	private float mDistanceMoveX = 0.0f;
	private float mDistanceMoveY = 0.0f;

	// Basic Info
	private BookBasicModel mBookBasicInfo;


	// Add sticky note
	private void createStickyNote(int orderNo, int bookKey, float originX, float originY, boolean isTouchNote, StickyNoteModel stickyNote){

		PointF stickyNoteSize = getStickyNoteSize(mBookBasicInfo.getThumbWidth(), mBookBasicInfo.getThumbHeight());
		float ratio = calculateRatio(mPageScreenWidth, mPageScreenHeight);

		StickyNoteFrameLayout noteLayout = new StickyNoteFrameLayout(mActivity);
		FrameLayout.LayoutParams embedViewLayoutParams = new FrameLayout.LayoutParams(Math.round(stickyNoteSize.x * ratio),
				Math.round(stickyNoteSize.y * ratio), Gravity.TOP|Gravity.LEFT);
		noteLayout.setLayoutParams(embedViewLayoutParams);

		StickyNoteFrameLayoutListener noteFrameLayoutListener = new StickyNoteFrameLayoutListener();
		noteFrameLayoutListener.mLayout = noteLayout;
		noteLayout.init(mActivity, bookKey);
		noteLayout.setActionListener(noteFrameLayoutListener);

		// page width of the current slide
		boolean isLandscape = isLandscape();
		float pageWidth = calculateBookPageWidth();
		mFrameLayoutContent.mPageWidthWk = pageWidth;
		int bookPage = getBookPageForCurrentPage();
		// A landscape cover spread has no current page number, so the note goes to whichever half
		// exists.
		if(isLandscape && bookPage < 0 ) {
			bookPage = getLeftBookPageIndex() > 0 ? getLeftBookPageIndex() : getRightBookPageIndex();
		}
		float maxX = mMarginLeft + pageWidth;

		if (mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.TwoPage.ordinal()) {
			// At position 2 of a two-page book the note may move across both pages, so its right
			// limit spans double width.
			if (getPagePosition() == 2) {
				pageWidth = pageWidth * 2;
			}
			maxX = mMarginLeft + pageWidth;
		}

		float marginLeft = calculateBookPageLeftMargin();

		if (!isTouchNote){
			// A new note defaults to 15% in from the page's top-left corner.
			float offStickyX = mBookBasicInfo.getThumbWidth() * 0.15f;
			float offStickyY = mBookBasicInfo.getThumbHeight() * 0.15f;

			// an existing note's position; reset it when the new note would leave the page
			PointF listStickyNotePos = checkStickyNote(bookPage);
			// An earlier note's position is reused only while a note of this size still fits
			// inside the thumb bounds. Otherwise it falls back to the default offset.
			if ((listStickyNotePos.x != 0 || listStickyNotePos.y != 0)
					&& ((listStickyNotePos.x + stickyNoteSize.x) > mBookBasicInfo.getThumbWidth()
					|| (listStickyNotePos.y + stickyNoteSize.y) > mBookBasicInfo.getThumbHeight()))
			{
				float width = 10f;
				// Thumbs 10 units wide or less get a 0.3 nudge instead of 10 so the note stays on
				// the page.
				if(10 >= mBookBasicInfo.getThumbWidth())
					width = 0.3f;

				listStickyNotePos.x = offStickyX + width;
				listStickyNotePos.y = offStickyY + width;
			}

			if (listStickyNotePos.x != 0 || listStickyNotePos.y != 0) {
                offStickyX = listStickyNotePos.x;
                offStickyY = listStickyNotePos.y;
            }

			FrameLayout.LayoutParams newLayoutParams = calculateMarginOfEmbedView((FrameLayout.LayoutParams) noteLayout.getLayoutParams(),
					offStickyX, offStickyY, bookPage, mPageWidth, ratio);
			noteLayout.setLayoutParams(newLayoutParams);

			mFrameLayoutContent.addChildView(noteLayout);
			//save new sticky note to data
			mStickyNote = new StickyNoteModel(orderNo, mBookBasicInfo.getUniId(), bookPage,
					bookKey, offStickyX, offStickyY,
					stickyNoteSize.x, stickyNoteSize.y,
					DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()), noteLayout.getText().toString().trim());

			// The note joins the in-memory list and gets its model only when the insert succeeds.
			// The view is still shown either way.
			if (mStickyNoteListPresenter.insertSticky(mStickyNote)) {
				mStickyNoteList.add(mStickyNote);
				noteLayout.setStickyNoteModel(mStickyNote);
			}

			// The origin is kept in screen pixels: book units times the ratio, plus the page
			// margins.
			noteLayout.setOrgX(offStickyX * ratio + mMarginLeft);
			noteLayout.setOrgY(offStickyY * ratio + mMarginTop);
		}else{
			float orX = stickyNote.getSizeWidth() * ratio;
			noteLayout.getLayoutParams().width = (int)orX;
			// A negative stored X is clamped to the page's left edge before layout.
			if (stickyNote.getOriginX() < 0)
				stickyNote.setOriginX(0);

			float orY = stickyNote.getSizeHeight() * ratio;
			// A note taller than the page is cut to the page height and pinned to the top.
			if((int)orY > mPageHeightWk) {
				noteLayout.getLayoutParams().height = mPageHeightWk;
				stickyNote.setOriginY(0);
			}
			else {
				noteLayout.getLayoutParams().height = (int) orY;
			}
			FrameLayout.LayoutParams newLayoutParams = calculateMarginOfEmbedView((FrameLayout.LayoutParams) noteLayout.getLayoutParams(),
					(float) stickyNote.getOriginX(), (float) stickyNote.getOriginY(), stickyNote.getPageNumber(), mPageWidth, ratio);
			noteLayout.setLayoutParams(newLayoutParams);

			noteLayout.setText(stickyNote.getStickyContent());
			noteLayout.setStickyNoteModel(stickyNote);
			mFrameLayoutContent.addChildView(noteLayout);
			noteLayout.setOrgX((float) stickyNote.getOriginX() * ratio + mMarginLeft);
			noteLayout.setOrgY((float) stickyNote.getOriginY() * ratio + mMarginTop);
		}

		// margin left of page and top of page
		mFrameLayoutContent.mMarginLeft = marginLeft;
		noteLayout.setMarginX(marginLeft);
		noteLayout.setMarginY(mMarginTop);
		noteLayout.setMaxWidth(maxX);
		noteLayout.setMaxHeight(mPageHeightWk + mMarginTop);

		// Notes are created at scale 1, so any zoom in effect is reapplied to keep them aligned
		// with the page.
		if (mScaleFactor != 1) {
			scaleEmbededViewForViewPagerMode(mScaleFactor, mNewWidth, mNewHeight, mDistanceMoveX, mDistanceMoveY);
		}
	}

	// Convert the sticky note's screen position and size into book page coordinates
	private StickyNoteModel convertStickyToBasic(StickyNoteModel st){

		new StickyNoteModel();
		float ratio = calculateRatio(mPageScreenWidth, mPageScreenHeight);

		// Dividing by the ratio turns screen pixels into book-page units, the same units that
		// createStickyNote multiplies back by the ratio.
		float oldWidth   = st.getSizeWidth() / ratio;  	// sticky note width
		float oldHeight  = st.getSizeHeight() / ratio; 	// sticky note height
		float oldX 		 = st.getOriginX() / ratio;
		float oldY 		 = st.getOriginY() / ratio;

		int bookPage = 0;
		boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		boolean isFitPage = true;
		float newCalPageWidth = mPageWidthWk;

		// The first and last spreads of a two-page book are single pages, so no half-split
		// applies. Otherwise the doubled width is used only when it fits the full width.
		if (isLandscape) {
			if (  (mCurrentPage == 1 || mCurrentPage == mBookBasicInfo.getTotalPage() )
					&& mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal()) {
				isFitPage = true;
			} else if (mPageWidthWk * 2 < mFullWidth) {
				newCalPageWidth = mPageWidthWk * 2;
				isFitPage = false;
			}
		}

		boolean isOnePage = isOnePageMode();
		bookPage = getBookPageForCurrentPage();
		if (bookPage < 0) {
			bookPage = (getLeftBookPageIndex() > 0 ? getLeftBookPageIndex() : getRightBookPageIndex());
		}

		if (isLandscape) {
			if (!mBookBasicInfo.isBookCoverEnable()) {
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {

					if(!(isOnePage || isFitPage)){
						// In a left-opening spread, an X past the middle belongs to the right
						// page. X is made relative to that page and the page number is advanced.
						if(oldX > (newCalPageWidth / ratio)/2){
							oldX -= (newCalPageWidth / ratio)/2;
							bookPage++;
						}
					}
				}else { // right
					if (mCurrentPage > 0 && mCurrentPage == (mBookBasicInfo.getTotalPage() - 1)) {

						if(!(isOnePage || isFitPage)){
							if(oldX > (newCalPageWidth / ratio)/2){
								oldX -= (newCalPageWidth / ratio)/2;
								bookPage++;
							}
						}
					}else {
						// In a right-opening book the left half holds the later page, so a
						// left-half X advances the page and a right-half X is shifted back.
						if(!(isOnePage || isFitPage)){
							if(oldX > (newCalPageWidth / ratio)/2){
								oldX -= (newCalPageWidth / ratio)/2;
							}
							else{
								bookPage++;
							}
						}
					}
				}
			}else { // Cover page
				if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
					if (!(mCurrentPage  == 0)) {
						if(!(isOnePage || isFitPage)){
							if(oldX > (newCalPageWidth / ratio)/2){
								bookPage++;
								oldX -= (newCalPageWidth / ratio)/2;
							}
						}
					}

				}else { // right
					if (!(mCurrentPage == 0 || mCurrentPage == mBookBasicInfo.getTotalPage())) {
						if(!(isOnePage || isFitPage)){
							if(oldX < (newCalPageWidth / ratio)/2){
								bookPage++;
							}
							else{
								oldX -= (newCalPageWidth / ratio)/2;
							}
						}
					}
				}
			}
		}
		st.setPageNumber(bookPage);

		st.setSizeWidth((int)oldWidth); 	// sticky note width
		st.setSizeHeight((int)oldHeight);
		st.setOriginX(oldX);
		st.setOriginY(oldY);

		// update marginLeft for sticky note
		int cnt = mFrameLayoutContent.getChildCount();
		// Views already on screen get their origin and margins updated to the new coordinates, so
		// a later drag starts from the stored position.
		for (int i = 0; i < cnt; i++) {
			View child = mFrameLayoutContent.getChildAt(i);
			if (child instanceof StickyNoteFrameLayout) {
				StickyNoteFrameLayout frameChild = (StickyNoteFrameLayout) child;
				if (frameChild.getStickyNoteModel().getStickyId() == st.getStickyId()){

					frameChild.setOrgX(oldX * ratio + mMarginLeft);
					frameChild.setOrgY(oldY * ratio + mMarginTop);

					float marginLeft = calculateBookPageLeftMargin();
					frameChild.setMarginX(marginLeft);
					frameChild.setMarginY(mMarginTop);
				}
			}
		}

		return st;
	}

	private boolean isOnePageMode() {
		return (mViewModeType == ViewModeType.Curl) ? (mCurlView.getViewMode() == 1)
				: (mViewPager.getViewMode() == 1);
	}

	private  float calculateBookPageLeftMargin(){
		float marginLeft = mMarginLeft;
		float pageWidth = calculateBookPageWidth();
		if(isOnePageMode() || mBookBasicInfo.getTwoPage() == BookBasicModel.TwoPageType.OnePage.ordinal())
			return marginLeft;
		else if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
			if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {
				if (mCurrentPage == 0)
					marginLeft += pageWidth;
			}else { // right
				// For right-opening books with a cover, the margin shifts only on the final index,
				// where the lone page sits in the right half.
				if (mCurrentPage == 0 || mCurrentPage != mBookBasicInfo.getTotalPage())
					return mMarginLeft;
				marginLeft += pageWidth;
			}
		}else {
			if (mBookBasicInfo.getPageOpenDir() != BookBasicModel.PageOpenDirType.Left.ordinal()){ // right
				// The final spread without a cover shows one page on the right half, so the margin
				// moves past the empty left half.
				if (mCurrentPage > 0 && mCurrentPage == mBookBasicInfo.getTotalPage()-1){
					marginLeft += pageWidth;
				}
			}
		}
		return marginLeft;
	}

	private float calculateBookPageWidth(){
		float pageWidth = mPageWidthWk;
		if (isLandscape()) {
			if (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal()) {
				if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
					if (mCurrentPage == 0 || mCurrentPage == mBookBasicInfo.getTotalPage())
						return pageWidth;
				}else {
					if (mCurrentPage > 0 && mCurrentPage == mBookBasicInfo.getTotalPage() - 1)
						return pageWidth;
				}
			}
			// Landscape doubles the width unless the spread shows a single page: the cover or the
			// last index with a cover, or the last index without one.
			pageWidth = pageWidth * 2;
		}
		return pageWidth;
	}

	private int getBookPageForCurrentPage(){
		int bookPage = mCurrentPage;
		if (isLandscape() && (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal())) {
			if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
				// Index 0 of a landscape cover spread has no numbered page, so -1 is returned.
				// With a cover the index already equals the book page, so no +1 is added.
				if (mCurrentPage == 0)
					return -1;
				return mCurrentPage;
			}
		}
		bookPage++;
		return bookPage;
	}

	private int getLeftBookPageIndex(){
		int bookPage = mCurrentPage;
		if (isLandscape() && (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal())) {

			if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {

				if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
					// Returns -1 when that half of the spread is the cover or lies past the last
					// page. Callers fall back to the other half.
					if (mCurrentPage == 0)
						return -1;
					else if(mCurrentPage <= mBookBasicInfo.getTotalPage())
						return mCurrentPage;
				}else{
					if((mCurrentPage + 1) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 1;
				}
				return -1;

			}else {
				if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
					if ((mCurrentPage + 1) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 1;
				}else{
					if ((mCurrentPage + 2) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 2;
				}
				return -1;

			}

		}
		bookPage++;
		return bookPage;
	}

	private int getRightBookPageIndex(){
		int bookPage = mCurrentPage;
		if (isLandscape() && (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal())) {

			if (mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Left.ordinal()) {

				if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
					if ((mCurrentPage + 1) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 1;

				}else{
					if ((mCurrentPage + 2) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 2;
				}
				return -1;

			}else {
				if (mBookBasicInfo.isBookCoverEnable()) { // Cover page
					if (mCurrentPage == 0)
						return -1;
					else if(mCurrentPage <= mBookBasicInfo.getTotalPage())
						return mCurrentPage;

				}else{
					if((mCurrentPage + 1) <= mBookBasicInfo.getTotalPage())
						return mCurrentPage + 1;
				}
				return -1;
			}

		}
		bookPage++;
		return bookPage;
	}

	private int getProgressForBookPage(int bookPage) {
		if (isLandscape() && (mBookBasicInfo.getTwoPage() != BookBasicModel.TwoPageType.OnePage.ordinal())) {
			// Example: book page 5 gives progress 2 both with a cover (5 / 2) and without one ((5
			// - 1) / 2). Portrait gives 4, which is zero-based.
			if(mBookBasicInfo.isBookCoverEnable()) // Cover page
				return bookPage / 2;
			else
				return (bookPage - 1) / 2;
		}else {
			return bookPage - 1;
		}
	}

	private boolean isLandscape() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	private int getSBProgressMax() {
		boolean isBookCoverEnable = mBookBasicInfo.isBookCoverEnable();
		View llSb = ((View)mSbControlPage.getParent().getParent());
		int totalPage = mBookBasicInfo.getTotalPage();
		int viewMode = mViewModeType == ViewModeType.Swipe  ? mViewPager.getViewMode() : mCurlView.getViewMode();
		// Single-page view, or an odd number of slider steps, loses one step; otherwise two.
		// Example: cover on with 10 pages gives max 9; cover off with 10 pages gives 8.
		if (viewMode == 1 ||
				(isBookCoverEnable && totalPage % 2 == 0) || (!isBookCoverEnable && totalPage % 2 != 0) ){
			totalPage--;
		}else{
			totalPage -= 2;
		}
		// Clamped so that an empty book never yields a negative max.
		if (totalPage < 0) {
			totalPage = 0;
		}
		if (viewMode == 1 || isBookCoverEnable) {
			if (totalPage <= 0) {
				llSb.setVisibility(View.GONE);
			} else {
				llSb.setVisibility(View.VISIBLE);
			}
		} else {
			// In a two-page spread without a cover, a max of 1 still means only one position, so
			// the slider row is hidden.
			if (totalPage <= 1)
				llSb.setVisibility(View.GONE);
			else
				llSb.setVisibility(View.VISIBLE);
		}
		return totalPage;
	}

	private int convertCurlIndexToProgress(int index) {
		boolean isCoverPage = mBookBasicInfo.isBookCoverEnable();
		int viewMode = mViewModeType == ViewModeType.Swipe  ? mViewPager.getViewMode() : mCurlView.getViewMode();
		// Maps a curl index to slider progress. Example with two-page view and cover enabled:
		// index 3 becomes 5, is mirrored to max - 5 for right-opening books, and then drops by 1
		// if the result is even. Without a cover, 3 becomes 6, and an odd result drops by 1.
		index = viewMode == 1 || index == 0 ? index : (isCoverPage ? index * 2 - 1 : index * 2);

		if( mBookBasicInfo.getPageOpenDir() == BookBasicModel.PageOpenDirType.Right.ordinal())
			index = mSbControlPage.getMax() - index;

		return index == 0 || viewMode == 1 || (isCoverPage && index % 2 != 0)  || (!isCoverPage && index % 2 == 0) ? index : index - 1;
	}
}
