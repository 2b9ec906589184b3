package com.belrilor.dbviewer.sdk.ui.activity;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import androidx.viewpager.widget.ViewPager;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.ConfigurationObjectWrapper;
import com.belrilor.dbviewer.sdk.model.MemoModel;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.CurlView;
import com.belrilor.dbviewer.sdk.ui.widget.DrawBook;
import com.belrilor.dbviewer.sdk.ui.widget.DrawDemo;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import java.util.List;

public class ViewDBActivity extends BaseActivity implements View.OnClickListener,
		PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener,
		TapListener, TouchImageViewListener {

	private int 						mMenuShow 			= 0;
	/**
	 * Color code: 0 white, 1 black, 2 green, 3 red, 4 blue, 5 yellow, 6 sky blue.
	 */
	private int 						mMemoPaintColor;
	/**
	 * Tool code passed to DrawBook.setType: 0 curve, 1 straight, 2 rect, 3 oval, 4 eraser, 5 erase
	 * all, 6 touch.
	 */
	private int 						mMemoType;
	private int 						mMemoBold;
	private int 						mMemoBlur;

    private CurlView 					mCurlView;
	private DrawBook 					mDrawBook;
	private OnlySeekableSeekBar 		mSbControlPage; //control the current page

	private BookBasicModel 				mBookBasicInfo;
    private ConfigurationObjectWrapper savedObject;

    private Animation 				mFooterAnimShow;
	private Animation 				mFooterAnimHide;

    private ImageButton mBtnBack;
    private Button mBtnMenu;

	private View 					mMemo;
	private View 					mMemoHeader;
	private ViewGroup 				mColorGroup;
	private SeekBar 				skbBlur;
	private SeekBar 				skbBold;
	private List<MemoModel> 		mMemoList;
	/**
	 * True while the panel is expanded. The collapse button flips it.
	 */
	private boolean 				mIsMemoShowing = true;

	/**
	 * Restores the memo panel from the saved settings, or resets it to defaults when mMenuShow is
	 * 0. Tool and color clicks are ignored during a page curl and then skip updateDemo; touch mode
	 * and color picks are not guarded.
	 */
	public void onClickMemo(View v) {
		int id = v.getId();
		if(id == R.id.iv_footer_memo) {
			if(mDrawBook == null || !mDrawBook.isDrawMode()) {

				// The header's container is switched back to WRAP_CONTENT and re-laid out before
				// the panel is shown.
				View memoHeader = (View) mMemoHeader.getParent();
				RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) memoHeader.getLayoutParams();
				layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				memoHeader.requestLayout();

				if(mMemo.getVisibility() == View.GONE) {
					mMemo.startAnimation(mFooterAnimShow);
				}
				// When mMenuShow is 0, blur and bold are set to 2, the tool to curve and the color
				// to red, ignoring the saved values.
				if (mMenuShow == 0) {
					skbBlur.setProgress(2);
					skbBold.setProgress(2);

					mDrawBook.setType(0);
					setTypeButtonState(memoHeader.findViewById(R.id.iv_type_curve), true, true, true);

					mDrawBook.setPaintColor(R.color.viewdb_memo_red);
					mDrawBook.setColorType(DrawDemo.ColorType.RED);
					setColorButtonState(memoHeader.findViewById(R.id.iv_color_red));

					showHideMemo(true);

				} else {
					skbBlur.setProgress(mMemoBlur);
					skbBold.setProgress(mMemoBold);

					mDrawBook.setType(mMemoType);
					// These cases follow the tool codes in onClickMemo. Code 5 asks for
					// confirmation and highlights no button.
					switch (mMemoType) {
					case 0:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_curve), true, true, true);
						break;
					case 1:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_straight), true, true, true);
						break;
					case 2:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_rect), true, true, true);
						break;
					case 3:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_oval), true, true, true);
						break;
					case 4:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_eraser), false, true, false);
						break;
					case 5:
						CommonUtils.showConfirmDialog(this, null, getResources().getString(R.string.memo_eraser_all), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDrawBook.setType(5);
							}
						}, null);
						break;
					case 6:
						setTypeButtonState(memoHeader.findViewById(R.id.iv_type_touch), false, false, false);
						break;
					default:
						break;
					}
					// These cases follow the color codes on mMemoPaintColor. Unknown codes leave
					// both the color and the buttons unchanged.
					switch (mMemoPaintColor) {
					case 0:
						mDrawBook.setPaintColor(R.color.viewdb_memo_white);
						mDrawBook.setColorType(DrawDemo.ColorType.WHITE);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_white));
						break;
					case 1:
						mDrawBook.setPaintColor(R.color.viewdb_memo_black);
						mDrawBook.setColorType(DrawDemo.ColorType.BLACK);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_black));
						break;
					case 2:
						mDrawBook.setPaintColor(R.color.viewdb_memo_green);
						mDrawBook.setColorType(DrawDemo.ColorType.GREEN);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_green));
						break;
					case 3:
						mDrawBook.setPaintColor(R.color.viewdb_memo_red);
						mDrawBook.setColorType(DrawDemo.ColorType.RED);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_red));
						break;
					case 4:
						mDrawBook.setPaintColor(R.color.viewdb_memo_blue);
						mDrawBook.setColorType(DrawDemo.ColorType.BLUE);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_blue));
						break;
					case 5:
						mDrawBook.setPaintColor(R.color.viewdb_memo_yellow);
						mDrawBook.setColorType(DrawDemo.ColorType.YELLOW);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_yellow));
						break;
					case 6:
						mDrawBook.setPaintColor(R.color.viewdb_memo_skyblue);
						mDrawBook.setColorType(DrawDemo.ColorType.SKY_BLUE);
						setColorButtonState(memoHeader.findViewById(R.id.iv_color_skyblue));
						break;
					default:
						break;
					}

					// The layout listener is added before the panel becomes visible, so it sees
					// the layout pass that the visibility change triggers.
					if(mMemo.getVisibility() == View.GONE) {
						mMemo.getViewTreeObserver().addOnGlobalLayoutListener(myOnGlobalLayoutListener);
						mMemo.setVisibility(View.VISIBLE);
					}
				}
				// Once the tools are set, the header, page seek bar and footer are locked while
				// memo mode is open.
				createMemo(true);
				enableDisableLayout(false);
				hideMenu();
			}
		} else if(id == R.id.btn_close_memo) {
			// Toggles between collapsed and expanded.
			if (mIsMemoShowing) {
				showHideMemo(false);
			} else {
				showHideMemo(true);
			}
		} else if(id == R.id.btn_close_memo2) {
			// A full close, not the collapse done by btn_close_memo. It leaves draw mode,
			// re-enables the controls and stores menu item 0 in the saved configuration.
			if(mMemo.getVisibility() == View.VISIBLE) {
				mMemo.startAnimation(mFooterAnimHide);
				mMemo.setVisibility(View.GONE);
				mDrawBook.setDrawMode(false);
				enableDisableLayout(true);
				if (savedObject != null) {
					savedObject.setMenuItemShow(0);
				}
				showMenu();
			}
		} else if (id == R.id.iv_type_curve) {
			if(mCurlView.isCurling()) return;
			mDrawBook.setType(0);
			setTypeButtonState(v, true, true, true);
		} else if (id == R.id.iv_type_straight) {
			if(mCurlView.isCurling()) return;
			mDrawBook.setType(1);
			setTypeButtonState(v, true, true, true);
		} else if (id == R.id.iv_type_rect) {
			if(mCurlView.isCurling()) return;
			mDrawBook.setType(2);
			setTypeButtonState(v, true, true, true);
		} else if (id == R.id.iv_type_oval) {
			if(mCurlView.isCurling()) return;
			mDrawBook.setType(3);
			setTypeButtonState(v, true, true, true);
		} else if (id == R.id.iv_type_eraser) {
			if(mCurlView.isCurling()) return;
			mDrawBook.setType(4);
			setTypeButtonState(v, false, true, false);
		} else if (id == R.id.iv_type_eraser_all) {
			if(mCurlView.isCurling()) return;
			// Erase-all is applied only when the dialog is confirmed. It changes no button
			// highlight, so the previous tool stays marked.
			CommonUtils.showConfirmDialog(this, null, getResources().getString(R.string.memo_eraser_all), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDrawBook.setType(5);
				}
			}, null);
		} else if (id == R.id.iv_type_touch) {
			mDrawBook.setType(6);
			setTypeButtonState(v, false, false, false);
		} else if (id == R.id.iv_color_white) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_white);
			mDrawBook.setColorType(DrawDemo.ColorType.WHITE);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_black) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_black);
			mDrawBook.setColorType(DrawDemo.ColorType.BLACK);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_green) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_green);
			mDrawBook.setColorType(DrawDemo.ColorType.GREEN);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_red) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_red);
			mDrawBook.setColorType(DrawDemo.ColorType.RED);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_blue) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_blue);
			mDrawBook.setColorType(DrawDemo.ColorType.BLUE);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_yellow) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_yellow);
			mDrawBook.setColorType(DrawDemo.ColorType.YELLOW);
			setColorButtonState(v);
		} else if (id == R.id.iv_color_skyblue) {
			mDrawBook.setPaintColor(R.color.viewdb_memo_skyblue);
			mDrawBook.setColorType(DrawDemo.ColorType.SKY_BLUE);
			setColorButtonState(v);
		} 
		updateDemo();
	}

	/**
	 * Show/hide animating memo
	 * @param showMemo flag show/hide memo
	 */
	private void showHideMemo(boolean showMemo) {
		// If the header has not been measured yet this is 0, and collapsing slides the whole panel
		// off.
		float heightMemoHeader = mMemoHeader.getMeasuredHeight();
		LinearLayout llMemo = (LinearLayout) mMemo.findViewById(R.id.llMemo);
		// The panel must be visible first, or the slide has nothing to show.
		if (mMemo.getVisibility() == View.GONE) {
			mMemo.setVisibility(View.VISIBLE);
		}
		if (showMemo) {
			llMemo.animate().translationY(0);
			mMemoHeader.findViewById(R.id.btn_close_memo).setRotation(0);
		} else {
			// Collapsing leaves only the header on screen: a 600px panel with an 80px header moves
			// down 520px.
			llMemo.animate().translationY(llMemo.getHeight() - heightMemoHeader);
			mMemoHeader.findViewById(R.id.btn_close_memo).setRotation(180);
		}
		mIsMemoShowing = showMemo;
	}

	public void enableDisableLayout(boolean isEnable) {
		enableDisableHeaderControll(isEnable);
		mSbControlPage.setEnabled(isEnable);
		enableDisableFooterControll(isEnable);
	}
	
	public void enableDisableFooterControll(boolean isEnable) {
		LinearLayout llFooter = (LinearLayout) findViewById(R.id.llFooter);
		// The footer may be absent from the layout, in which case nothing is changed.
		if(llFooter != null) {
			enableDisableAllControllInFooter(isEnable, llFooter);
		}
	}
	
	public void enableDisableHeaderControll(boolean isEnable) {
		mBtnBack.setEnabled(isEnable);
		mBtnMenu.setEnabled(isEnable);
	}
	
	/**
	 * Recurses, so containers and all their descendants are switched, not only direct children.
	 */
	private void enableDisableAllControllInFooter(boolean isEnable, ViewGroup container) {
		View child = null;
		for(int i = 0 ; i < container.getChildCount() ; i++) {
			child = container.getChildAt(i);
			child.setEnabled(isEnable);
			if(child instanceof ViewGroup) {
				enableDisableAllControllInFooter(isEnable, (ViewGroup) child);
			}
		}
	}

	/**
	 * All color buttons must share the clicked view's parent. The clicked one gets the highlighted
	 * drawable, the rest their "_normal" one, and other children are left alone.
	 */
	private void setColorButtonState(View view) {
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for(int i = 0 ; i < viewGroup.getChildCount() ; i++) {
			int id = viewGroup.getChildAt(i).getId();
			if(id == R.id.iv_color_white) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_white_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_white);
				}
			} else if(id == R.id.iv_color_black) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_black_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_black);
				}
			} else if(id == R.id.iv_color_green) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_green_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_green);
				}
			} else if(id == R.id.iv_color_red) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_red_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_red);
				}
			} else if(id == R.id.iv_color_blue) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_blue_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_blue);
				}
			} else if(id == R.id.iv_color_yellow) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_yellow_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_yellow);
				}
			} else if(id == R.id.iv_color_skyblue) {
				if(!view.equals(viewGroup.getChildAt(i))) {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_skyblue_normal);
				} else {
					viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_color_skyblue);
				}
			}
		}
	}

	/**
	 * Every sibling of the clicked view gets a background reset, whatever its id. isEnableSize
	 * drives skbBold and isEnableBold drives skbBlur.
	 */
	private void setTypeButtonState(View view, boolean isEnableColor, boolean isEnableSize, boolean isEnableBold) {
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		for(int i = 0 ; i < viewGroup.getChildCount() ; i++) {
			if(!view.equals(viewGroup.getChildAt(i))) {
				viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_button);
			} else {
				viewGroup.getChildAt(i).setBackgroundResource(R.drawable.bg_viewdb_memo_button_selected);
			}
		}

		if(isEnableColor) {
			mColorGroup.setAlpha(1.0f);
			for(int i = 0 ; i < mColorGroup.getChildCount() ; i++) {
				mColorGroup.getChildAt(i).setClickable(true);
			}
		} else {
			// Disabled colors are dimmed and made unclickable, but stay visible.
			mColorGroup.setAlpha(0.2f);
			for(int i = 0 ; i < mColorGroup.getChildCount() ; i++) {
				mColorGroup.getChildAt(i).setClickable(false);
			}
		}

		if(isEnableSize) {
			skbBold.setAlpha(1.0f);
			skbBold.setEnabled(true);
		} else {
			skbBold.setAlpha(0.3f);
			skbBold.setEnabled(false);
		}

		if(isEnableBold) {
			skbBlur.setAlpha(1.0f);
			skbBlur.setEnabled(true);
		} else {
			skbBlur.setAlpha(0.3f);
			skbBlur.setEnabled(false);
		}
	}

	/**
	 * Returns the memo file path of a page, looked up in the loaded memo list;
	 * if none is found and createIfMissing is set, a memo record is saved for the page.
	 */
	private String getMemoPath(int page, boolean createIfMissing) {
		// Pages past the total return null before the list is searched.
		if (page > mBookBasicInfo.getTotalPage()) {
			return null;
		}

		if (mMemoList != null && mMemoList.size() > 0) {
			for (MemoModel memo : mMemoList) {
				// The first memo with a matching page wins.
				if (memo.getPageNumber() == page) {
					return memo.getFilePath();
				}
			}
		}

		// Only pages 1 to total can get a new record. Page 0 or below is searched but never
		// created.
		if (createIfMissing && page > 0 && page <= mBookBasicInfo.getTotalPage()) {
			MemoModel memo = saveMemoToDb(page);
			// A failed save gives null, the same as no memo.
			if (memo != null) {
				return memo.getFilePath();
			}
		}
		return null;
	}
}
