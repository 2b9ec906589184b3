/*
 * Shows a book's sticky notes in a list and lets the user filter them, select and delete them in
 * edit mode, swipe rows away outside edit mode, and jump to a note's page. onCreateView picks the
 * tablet or phone layout, builds the presenter, loads the book path, book id and note entries from
 * the activity's intent into it, then wires views and listeners and binds the adapter to the
 * presenter's note list. The presenter holds the notes and their selection state; the fragment
 * calls it and then refreshes the adapter. Results go back to the host activity: closing reports
 * whether data changed, tapping a row reports its page number. On tablets the expand and collapse
 * buttons animate the panel's width.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.BookNewsModel;
import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.presenter.StickyNoteListPresenter;
import com.belrilor.dbviewer.sdk.ui.adapter.StickyNoteItemAdapter;
import com.belrilor.dbviewer.sdk.ui.application.ViewDigitalBookApplication;
import com.belrilor.dbviewer.sdk.ui.listener.SwipeDismissListViewTouchListener;
import com.belrilor.dbviewer.sdk.ui.view.IStickyNoteListView;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the presenter's view and as the single listener for clicks, layout changes, checkbox
 * changes and row clicks, so onClick tells its sources apart by view id.
 */
public class StickyNoteListFragment extends BaseFragment implements IStickyNoteListView,View.OnClickListener
        ,View.OnLayoutChangeListener,CompoundButton.OnCheckedChangeListener,AdapterView.OnItemClickListener
        {
    /**
     * Sticky note presenter
     */
    private StickyNoteListPresenter mPresenter;
    /**
     * Main view
     */
    private View mRootView;
    /**
     * layout
     */
    private RelativeLayout mLayout;
    /**
     * Header button layout
     */
    private LinearLayout mLlFilterGroup;
    /**
     * List sticky note
     */
    private ListView mLvStickyNote;
    /**
     * Sticky note title
     */
    private TextView mStickyTitle;
    /**
     * Close button
     */
    private Button mBtnClose;
    /**
     * Edit button
     */
    private Button mBtnEdit;
    /**
     * Expand button
     */
    private ImageView mBtnExpand;
    /**
     * Collapse button
     */
    private ImageView mBtnCollapse;

    /**
     * Delete button
     */
    private Button mBtnDelete;

    /**
     * Select button
     */
    private Button mBtnSelectAll;
    /**
     * Divided width
     */
    private int halfWidth;
    /**
     * adapter
     */
    private StickyNoteItemAdapter mAdapter;
    /**
     * Status - edit mode
     */
    private boolean mIsEditMode;

    /**
     * Header layout
     */
    private RelativeLayout mHeader;

    /**
     * Action bar layout
     */
    private View mActionBar;

    /**
     * List page
     */
    private List<BookPageModel> mBookPageList;

    /**
     * Device type flag
     */
    private boolean isTablet;
    /**
     * Status - is set title selection
     */
    private boolean isSetTextSelect;

    /**
     * Book path
     */
    private String mBookPath;
    /**
     * Book id
     */
    private String mBookId;
    /**
     * Status - Data changed
     */
    private boolean mIsDataChanged = false;
    /**
     * The order matters: the presenter must exist before initAndRestoreState fills it, views must
     * be found before listeners are set, and the adapter is built last so it sees the loaded notes
     * and book path.
     */
    @Override
    public synchronized View onCreateView(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {
        isTablet = CommonUtils.DeviceIsTablet(mActivity);
        if(isTablet){
            mRootView = inflater.inflate(R.layout.sticky_note_list_screen_tablet,container,false);
        }else{
            mRootView = inflater.inflate(R.layout.sticky_note_list_screen,container,false);
        }
        // initAndRestoreState calls addBookNew and setBookId on this presenter, so it has to be
        // created first.
        mPresenter = new StickyNoteListPresenter(getActivity(), this);
        initAndRestoreState();
        findViews();
        setListeners();
        // mBookPath is set by initAndRestoreState and is still null here when the intent carried
        // no book parameters.
        mAdapter = new StickyNoteItemAdapter(getActivity(),mPresenter.getStickyNotes(),this,mBookPath);
        mLvStickyNote.setAdapter(mAdapter);
        return mRootView;
    }

    /**
     * Find views
     */
    private void findViews() {
        // The title view is looked up only for the tablet layout, so mStickyTitle is set only when
        // isTablet is true.
        mLayout = (RelativeLayout) mRootView.findViewById(R.id.page_container);
        // Find title
        if(isTablet){
            mStickyTitle = (TextView) mRootView.findViewById(R.id.sticky_title);
        }

        //Find header
        mHeader = (RelativeLayout) mRootView.findViewById(R.id.header);

        // Find button
        mBtnClose = (Button) mRootView.findViewById(R.id.btn_close);
        mBtnEdit = (Button) mRootView.findViewById(R.id.btn_edit);
        mBtnExpand = (ImageView)mRootView.findViewById(R.id.btn_Expand);
        mBtnCollapse = (ImageView)mRootView.findViewById(R.id.btn_Collapse);

        //Find linear layout
        mLlFilterGroup = (LinearLayout) mRootView.findViewById(R.id.rg_sticky_filter);

        //First button is selected
        mLlFilterGroup.getChildAt(0).setSelected(true);

        //find Action bar
        mActionBar = mRootView.findViewById(R.id.sticky_action_bar);

        //find button
        mBtnDelete = (Button) mRootView.findViewById(R.id.btn_header_delete);
        mBtnSelectAll = (Button) mRootView.findViewById(R.id.btn_header_select_all);

        // list view
        mLvStickyNote = (ListView) mRootView.findViewById(R.id.lv_sticky_note_list);
    }

    /**
     * Set listeners
     */
    private void setListeners() {
        // Each filter child gets this fragment as its click listener; their ids match none of the
        // named buttons, so they reach the final filter branch of onClick.
        for (int i = 0; i < mLlFilterGroup.getChildCount(); i++)
        {
            mLlFilterGroup.getChildAt(i).setOnClickListener(this);
        }
        // A tap on the root outside the panel acts like the close button.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StickyNoteListFragment.this.onClick(mBtnClose);
            }
        });
        // Returning true consumes every touch on the panel, so taps inside it never reach the
        // root's close-on-click listener.
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mLvStickyNote.setOnItemClickListener(this);
        mBtnClose.setOnClickListener(this);
        mBtnEdit.setOnClickListener(this);
        mBtnExpand.setOnClickListener(this);
        mBtnCollapse.setOnClickListener(this);
        mLayout.addOnLayoutChangeListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnSelectAll.setOnClickListener(this);
        // Swipe deletion starts on because mIsEditMode is false when the view is created.
        setSwipeDelete(true);
    }

            /**
             * Installs a swipe-to-dismiss touch listener only when not in edit mode and isSwipe is
             * true; otherwise it clears the list's touch and scroll listeners. Nothing happens
             * before findViews has set the list view.
             */
            @Override
            public void setSwipeDelete(boolean isSwipe) {
                if (mLvStickyNote != null) {
                    if (!mIsEditMode && isSwipe) {
                        final SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mLvStickyNote, new SwipeDismissListViewTouchListener.DismissCallbacks() {

                            @Override
                            public boolean canDismiss(int position) {
                                // Every row may be swiped away.
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Each dismissed position is looked up in the presenter's current
                                // list, deleted, and the list is filtered again with -3; setting
                                // mIsDataChanged makes close report "changed" as true.
                                for (final int position : reverseSortedPositions){
                                    mPresenter.deleteSticky(mPresenter.getStickyNotes().get(position));
                                    mPresenter.filter(-3);
                                    mIsDataChanged = true;
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        mLvStickyNote.setOnTouchListener(touchListener);
                        // The scroll listener comes from the same touch listener, so both are
                        // registered and cleared together.
                        mLvStickyNote.setOnScrollListener(touchListener.makeScrollListener());
                    } else {
                        mLvStickyNote.setOnTouchListener(null);
                        mLvStickyNote.setOnScrollListener(null);
                    }
                }
            }

    /**
     * Init data
     */
    private void initAndRestoreState() {
        // Reads the "bundle_data" bundle from the activity's intent; with no intent or bundle,
        // only the book id check below runs.
        Intent intent = getActivity().getIntent();

        if (intent != null) {
            Bundle data = intent.getBundleExtra("bundle_data");

            if (data != null) {
                ArrayList<String> params = data.getStringArrayList("PARAM_BOOK_ID");

                if (params != null) {
                    // The PARAM_BOOK_ID list needs at least two entries: index 0 is the book path
                    // and index 1 the book id.
                    mBookPath = params.get(0);
                    mBookId = params.get(1);
                }
                // The page list comes from the application object and is what getPageName
                // searches.
                ViewDigitalBookApplication viewDigitalBookApplication = (ViewDigitalBookApplication) getContext().getApplicationContext();
                // get bookpage list
                mBookPageList = viewDigitalBookApplication.getDataBookPage();
                // set data sticky note
                int position = 0;
                BookNewsModel bookNews;

                // Note entries are stored under the keys "0", "1", "2" and so on, and the loop
                // stops at the first missing key; with keys 0, 1 and 3, only the first two are
                // added.
                while (data.containsKey(String.valueOf(position))) {
                    bookNews = (BookNewsModel) data.getSerializable(String.valueOf(position));
                    mPresenter.addBookNew(bookNews);
                    position++;
                }
            }
        }

        // The presenter gets a book id only when the intent supplied one.
        if(mBookId != null)
            mPresenter.setBookId(mBookId);
    }

    /**
     * Get page
     **/
    @Override
    public String getPageName(int pageNumber)
    {
        // Returns the text of the first page whose number matches; with no match, or no page list,
        // it falls back to the number itself, so page 12 becomes "12".
        if (mBookPageList != null)
        {
            for (BookPageModel bookPage : mBookPageList)
            {
                if (pageNumber == bookPage.getPageNo())
                    return bookPage.getText();
            }
        }
        return String.valueOf(pageNumber);
    }

    /**
     * Get status edit mode
     */
    @Override
    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * Get status select item
     */
    @Override
    public boolean isSelected(int position) {
        // Selection state lives in the presenter, keyed by row position.
        return mPresenter.isSelected(position);
    }

    /**
     * Delete all selected
     */
    private void deleteSelectedItems(){
        // One selected item and several selected items differ only in the confirmation message.
        // With none selected, an information dialog appears and nothing is deleted. After
        // confirmation the selected notes are deleted, the select-all text is reset, the list is
        // refreshed and the data is marked changed.
        int count = mPresenter.getSelectedCount();
        if(count == 1){
            CommonUtils.showConfirmDialog(getActivity(),
                    getResources().getString(R.string.sticky_button_delete), getResources()
                            .getString(R.string.sticky_message_delete_item_clipping),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            mPresenter.deleteAllSelected();
                            mBtnSelectAll.setText(R.string.sticky_button_select_all);
                            mAdapter.notifyDataSetChanged();
                            mIsDataChanged = true;
                        }
                    }, null);
        }else if(count == 0){
            CommonUtils.showMessageDialog(mActivity, mActivity.getResources()
                            .getString(R.string.sticky_button_delete), mActivity.getResources()
                            .getString(R.string.sticky_message_list_clipping_empty),
                    null);
        }else{
            CommonUtils.showConfirmDialog(getActivity(),
                    getResources().getString(R.string.sticky_button_delete), getResources()
                            .getString(R.string.sticky_message_delete_items_clipping),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            mPresenter.deleteAllSelected();
                            mBtnSelectAll.setText(R.string.sticky_button_select_all);
                            mAdapter.notifyDataSetChanged();
                            mIsDataChanged = true;
                        }
                    }, null);
        }

    }
    /**
     * Back works like close, so the result still carries the "changed" flag.
     */
    public void onBackPressed(){
        onClick(mBtnClose);
    }
    /**
     * Click view event
     */
    @Override
    public void onClick(View v) {
        // Close returns RESULT_OK with the "changed" boolean and finishes the host activity.
        if (v.getId() == R.id.btn_close) {
            Intent intent = new Intent();
            intent.putExtra("changed", mIsDataChanged);
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        } else if (v.getId() == R.id.btn_edit) {
            // Leaving edit mode clears every selection and hides the action bar; entering it shows
            // the action bar with the select-all text reset.
            if(mIsEditMode)
            {
                mPresenter.selectAllItems(false);
                mActionBar.setVisibility(View.GONE);
                mBtnEdit.setText(R.string.sticky_button_edit);
                // mIsEditMode must be false before setSwipeDelete(true), because that method
                // installs swiping only when not in edit mode.
                mIsEditMode = false;
                 setSwipeDelete(true);
                }else
            {
                mActionBar.setVisibility(View.VISIBLE);
                mBtnSelectAll.setText(R.string.sticky_button_select_all); //back to default text
                mBtnEdit.setText(R.string.sticky_button_finish);
                mIsEditMode = true;
                // Swiping is turned off in edit mode so that row gestures do not compete with
                // selection.
                setSwipeDelete(false);

                }
            // Refreshes the rows so they redraw for the new mode.
            mAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.btn_Expand) {
            expandScreen();
        }else if(v.getId() == R.id.btn_Collapse){
            collapseScreen();
        }else if(v.getId() == R.id.btn_header_delete){
            deleteSelectedItems();
        }else if(v.getId() == R.id.btn_header_select_all){
            // Select-all toggles only when countItemDefault is above zero; otherwise only the
            // button text is reset.
            if(mPresenter.countItemDefault() > 0){
                //adjust button text: 'select all' or 'deselect all'
                if(mPresenter.isAllItemSelected()){
                    mPresenter.selectAllItems(false);
                    mBtnSelectAll.setText(R.string.sticky_button_select_all);
                    mAdapter.notifyDataSetChanged();
                }else{
                    mPresenter.selectAllItems(true);
                    mBtnSelectAll.setText(R.string.sticky_button_deselect_all);
                    mAdapter.notifyDataSetChanged();
                }
            }else{
                mBtnSelectAll.setText(R.string.sticky_button_select_all);
            }

        }else // Filter group view
        {
            // Button status
            for (int i = 0; i < mLlFilterGroup.getChildCount(); i++)
            {
                // Every child of the filter group is cast to ImageView. All are cleared to white,
                // and only the clicked one is highlighted and marked selected.
                ImageView child = (ImageView) mLlFilterGroup.getChildAt(i);
                child.setSelected(false);
                child.setBackgroundResource(R.color.sticky_white);

                if (child.equals(v))
                {
                    ImageView btn = (ImageView) v;
                    btn.setBackgroundResource(R.color.sticky_note_select);
                    v.setSelected(true);
                }
            }

            // The clicked filter view's id is passed to the presenter as the filter value.
            mPresenter.filter(v.getId());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Item select event of page
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox tag must hold an Integer row position; a null tag would throw when it is
        // unboxed.
        int position = (Integer) buttonView.getTag();
        mPresenter.selectItem(position, isChecked);
        //adjust button text: 'select all' or 'deselect all'
        if (mPresenter.isAllItemSelected()) {
            mBtnSelectAll.setText(R.string.sticky_button_deselect_all);
        } else {
            mBtnSelectAll.setText(R.string.sticky_button_select_all);
        }
    }

    /**
     * Select item event
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // jump to page
        StickyNoteModel stickyNote = mPresenter.getStickyNotes().get(position);
        // The page number of the tapped note goes back to the activity as "page", and the activity
        // then finishes.
        int pageNumber = stickyNote.getPageNumber();

        Intent intent = new Intent();
        intent.putExtra("page", pageNumber);
        mActivity.setResult(Activity.RESULT_OK, intent);
        mActivity.finish();
    }

    /**
     * Layout event
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        // halfWidth is updated only while the panel is not match-parent, on a tablet with the
        // expand button showing. It is half the root width in portrait and a third in landscape: a
        // 1200 px root in landscape gives 400, and an 800 px root in portrait also gives 400.
        if (mLayout.getLayoutParams().width != RelativeLayout.LayoutParams.MATCH_PARENT) {
            if ((this.isTablet) && (mBtnExpand.getVisibility() == View.VISIBLE)) {
                Configuration configuration = getResources().getConfiguration();
                if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    halfWidth = mRootView.getWidth() / 2;
                } else {
                    halfWidth = mRootView.getWidth() / 3;
                }
            }
        }
    }

    /**
     * Event configuration changed
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The root is cast to LinearLayout to set an orientation-specific weight sum; orientations
        // other than portrait and landscape leave it unchanged.
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        Display screen = mActivity.getWindowManager().getDefaultDisplay();
        screen.getMetrics(metrics);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_PORTRAIT);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout) mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_LANSCAPE);
        }

        // While expanded (collapse showing), the panel is set to the full display width taken from
        // the metrics, so it still fills the screen after rotation.
        if (mBtnCollapse.getVisibility() == View.VISIBLE) {
            mLayout.getLayoutParams().width = metrics.widthPixels;
        }
    }

    /**
     * Expand screen
     */
    private void expandScreen() {
        mRootView.getWidth();
        // halfWidth is computed here too, with the same half or third rule, when no layout change
        // has set it yet.
        if (halfWidth == 0) {
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                halfWidth = mRootView.getWidth() / 2;
            } else {
                halfWidth = mRootView.getWidth() / 3;
            }
        }

        // While expanded, the title sits to the right of the close button; collapse moves it back
        // to the right of the edit button.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mStickyTitle.getLayoutParams();
        rl.addRule(RelativeLayout.RIGHT_OF,mBtnClose.getId());
        // Starts the width animation and then swaps the expand and collapse buttons, so only one
        // of them is ever visible.
        animateScreen(true);
        mBtnExpand.setVisibility(View.GONE);
        mBtnCollapse.setVisibility(View.VISIBLE);
    }

    /**
     * Collapse screen
     */
    private void collapseScreen() {
        // Animates the panel closed before restoring the title position and the expand button.
        animateScreen(false);
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mStickyTitle.getLayoutParams();
        rl.addRule(RelativeLayout.RIGHT_OF, mBtnEdit.getId());
        mBtnCollapse.setVisibility(View.GONE);
        mBtnExpand.setVisibility(View.VISIBLE);
    }

    /**
     * Animate screen
     * @param expand
     *              true - expand
     *              false - not expand
     */
    private void animateScreen(boolean expand) {
        // Expanding animates from the panel's measured width to the root width, for example 400 to
        // 1200 px; collapsing animates from the root width down to 0.
        int from = 0;
        int to = 0;
        if (expand) {
            from = mLayout.getMeasuredWidth();
            to = mRootView.getWidth();
        } else {
            from = mRootView.getWidth();
            to = 0;
        }

        // Each animated value is written into the panel's layout params, and setLayoutParams
        // triggers a new layout.
        ValueAnimator va = ValueAnimator.ofInt(from, to);
        int mDuration = 50;
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
                layoutParams.width = value;
                mLayout.setLayoutParams(layoutParams);
            }
        });
        // A null interpolator gives linear steps over the 50 ms duration.
        va.setInterpolator(null);
        va.setDuration(mDuration);
        va.start();
    }

}
