/*
 * Shows a settings panel over the reader screen where the user toggles sticky, link, motion,
 * message and highlight display and picks realtime or slide page flipping. The settings object and
 * two page values arrive in the host activity's intent bundle. onCreateView copies them into check
 * boxes and radio buttons, and each click writes the new value back into that same object and
 * hands it to the presenter. Closing by button, back press or a tap outside the panel returns the
 * object to the caller as the activity result. Orientation changes and the expand/collapse buttons
 * resize the panel, the buttons through a short width animation.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.SettingModel;
import com.belrilor.dbviewer.sdk.presenter.SettingPresenter;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import com.belrilor.dbviewer.sdk.utils.Constant;

public class SettingFragment   extends BaseFragment implements  View.OnClickListener, View.OnLayoutChangeListener
{
    /**
     * Holds "setting", the same key the result intents below use for the returned settings, though
     * they write the literal string.
     */
    public  static final String     SETTING = "setting";

    private View        mRootView;

    private Button      mBtnClose;              // 「閉じる」ボタン
    private SettingModel        mSetting;                // 設定情報

    // スクリーンを展開/縮小するためのボタン
    private ImageView   mBtnExpand, mBtnCollapse;

    private SettingPresenter mSettingPresenter;

    /**
     * Set once in onCreateView; it selects the tablet or phone layout and is checked again in
     * onLayoutChange.
     */
    private boolean isTablet;

    /**
     * Compared against the ordinal of TwoPageType.OnePage; a match hides the page-move option in
     * every orientation.
     */
    private int onePage;
    /**
     * A value of 1 hides the page-move option even in landscape.
     */
    private int mTotalPage;
    private TextView mTVPageMoveOption;


    private RadioButton rdbRealtime;
    private RadioButton rdbSlide;

    private RelativeLayout   mLayout;              				// 設定パネルのレイアウト

    /**
     * Reads the settings object and the two page values from the "bundle_data" extra of the host
     * activity's intent. If the intent or bundle is missing, mSetting stays null and the ints keep
     * their default of 0, so onCreateView skips initialising and wiring the controls.
     */
    private void setValueSetting(){
        Intent intent = getActivity().getIntent();
        if(intent != null) {
            Bundle bundle = intent.getBundleExtra("bundle_data");
            if(bundle != null){
                mSetting = (SettingModel) bundle.getSerializable("PARAM_BOOK_ID");
                onePage = bundle.getInt("ONE_PAGE");
                mTotalPage = bundle.getInt("TOTAL_PAGE");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // タブレット・スマホ用の画面を取得する
        isTablet = CommonUtils.DeviceIsTablet(mActivity);

        if(isTablet){
            mRootView = inflater.inflate(R.layout.settting_screen_tablet, container, false);
        }else{
            mRootView = inflater.inflate(R.layout.settting_screen, container, false);
        }

        // A tap anywhere on the root outside the panel closes the screen and returns mSetting,
        // which is null when no bundle was supplied.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("setting", mSetting);
                mActivity.setResult(Activity.RESULT_OK, returnIntent);
                mActivity.finish();
            }
        });

        // Must run before the mSetting check below, which decides whether the controls are filled
        // in and get listeners.
        setValueSetting();

        mLayout = (RelativeLayout) mRootView.findViewById(R.id.page_container);
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;// consume touches so they do not reach the root view, which closes the screen
            }
        });

        // 画面部品の取得
        mBtnClose = ( Button )mRootView.findViewById(R.id.btn_close);

        mBtnExpand  = (ImageView) mRootView.findViewById(R.id.btn_Expand);
        mBtnCollapse= (ImageView) mRootView.findViewById(R.id.btn_Collapse);

        chkSticky = (CheckBox)  mRootView.findViewById( R.id.chk_display_sticky );     	// シールを使用
        chkLink = (CheckBox) mRootView.findViewById( R.id.chk_display_link );   	  		// リンクを使用
        chkMotion = (CheckBox) mRootView.findViewById( R.id.chk_display_motion );  		// アニメーションを使用
        chkMessage = (CheckBox) mRootView.findViewById( R.id.chk_display_message ); 		// メッセージを使用
        chkHighlight = (CheckBox) mRootView.findViewById( R.id.chk_display_highlight );		// ハイライトを使用

        rdbRealtime = (RadioButton) mRootView.findViewById( R.id.rdb_flip_real_time );
        rdbSlide = (RadioButton) mRootView.findViewById( R.id.rdb_flip_slide );
        mTVPageMoveOption  = (TextView)mRootView.findViewById( R.id.tv_text_page_move_option );

        // All click listeners are attached only inside this block, so onClick never runs with a
        // null mSetting.
        if ( mSetting != null )
        {
            // シールタブ
            if ( mSetting.getDisplaySticky() ){
                chkSticky.setChecked( true );
            }
            else{
                chkSticky.setChecked( false );
            }

            // リンクタブ
            if ( mSetting.getDisplayLink() ){
                chkLink.setChecked( true );
            }
            else{
                chkLink.setChecked( false );
            }

            // アニメーションタブ
            if ( mSetting.getDisplayMotion() ){
                chkMotion.setChecked( true );
            }
            else{
                chkMotion.setChecked( false );
            }

            // メッセージタブ
            if ( mSetting.getDisplayMessage() ){
                chkMessage.setChecked( true );
            }
            else{
                chkMessage.setChecked( false );
            }

            // ハイライトタブ
            if ( mSetting.getDisplayHighlight() ){
                chkHighlight.setChecked( true );
            }
            else{
                chkHighlight.setChecked( false );
            }

            // 「RealTime」のラジオボタン
            if ( mSetting.getDisplayFlip() ){
                rdbRealtime.setChecked( true );
            }
            else{
                rdbSlide.setChecked( true );
            }

            // The page-move option shows only when the book is not one-page, the screen is
            // landscape and there is more than one page. For example, a 10-page two-page book
            // shows it in landscape, while the same book in portrait, or a 1-page book, hides it.
            if(onePage == BookBasicModel.TwoPageType.OnePage.ordinal()){
                showHidePageMoveOption(false);
            }else{
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    showHidePageMoveOption(false);
                }else{
                    if(mTotalPage == 1 ){
                        showHidePageMoveOption(false);
                    }else{
                        showHidePageMoveOption(true);
                    }
                }
            }

            // 設定画面を閉じる
            mBtnClose.setOnClickListener( this );
            mBtnExpand.setOnClickListener(this);
            mBtnCollapse.setOnClickListener(this);
            mLayout.addOnLayoutChangeListener(this);

            // 各種ボタンの処理を設定
            // タブ
            chkSticky.setOnClickListener( this );
            chkLink.setOnClickListener( this );
            chkMotion.setOnClickListener( this );
            chkMessage.setOnClickListener( this );
            chkHighlight.setOnClickListener( this );
            // 「RealTime」のラジオボタン
            rdbRealtime.setOnClickListener( this );
            rdbSlide.setOnClickListener( this );

            // In portrait the flip radios are also disabled, so they stay inert until a landscape
            // change re-enables them.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                changeStatusAllRadio(false);
            }
        }

        return mRootView;
    }

    /**
     * GONE rather than INVISIBLE, so the label and both radios give up their space together.
     */
    private void showHidePageMoveOption(boolean show){
        mTVPageMoveOption.setVisibility(show ? View.VISIBLE: View.GONE);
        rdbRealtime.setVisibility(show ? View.VISIBLE: View.GONE);
        rdbSlide.setVisibility(show ? View.VISIBLE: View.GONE);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the presenter exists before any click listener can
        // fire.
        mSettingPresenter = new SettingPresenter(getContext());
    }


    // クリックイベント処理
    @Override
    public  void    onClick( View v )
    {
        // Every branch, close, expand and collapse included, falls through to updateSetting at the
        // end, so the presenter receives the current settings on each click.
        int id = v.getId();
        if ( id == R.id.btn_close )	// 閉じる
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("setting", mSetting);
            mActivity.setResult(Activity.RESULT_OK, returnIntent);
            mActivity.finish();
        }
        // 「Sticky」のチェックボックス
        else if ( id == R.id.chk_display_sticky )
        {
            // When onClick fires the check box has already toggled, so isChecked gives the new
            // state, stored as 1 for checked and 0 for unchecked.
            if ( chkSticky.isChecked() )
                mSetting.setDisplaySticky( 1 );		// 使用に設定
            else
                mSetting.setDisplaySticky( 0 );		// 未使用に設定
        }
        // 「Link」のチェックボックス
        else if ( id == R.id.chk_display_link )
        {
            if ( chkLink.isChecked() )
                mSetting.setDisplayLink( 1 );		// 使用に設定
            else
                mSetting.setDisplayLink( 0 );		// 未使用に設定
        }
        // 「Motion」のチェックボックス
        else if ( id == R.id.chk_display_motion )
        {
            if ( chkMotion.isChecked() )
                mSetting.setDisplayMotion( 1 );		// 使用に設定
            else
                mSetting.setDisplayMotion( 0 );		// 未使用に設定
        }
        // 「Message」のチェックボックス
        else if ( id == R.id.chk_display_message )
        {
            if ( chkMessage.isChecked() )
                mSetting.setDisplayMessage( 1 );	// 使用に設定
            else
                mSetting.setDisplayMessage( 0 );	// 未使用に設定
        }
        // 「Highlight」のチェックボックス
        else if ( id == R.id.chk_display_highlight )
        {
            if ( chkHighlight.isChecked() )
                mSetting.setDisplayHighlight( 1 );	// 使用に設定
            else
                mSetting.setDisplayHighlight( 0 );	// 未使用に設定
        }
        // 「RealTime」のラジオボタン
        else if ( id == R.id.rdb_flip_real_time )
        {
            // Only a checked state is written: realtime stores 1 here and slide stores 0 below.
            if ( rdbRealtime.isChecked() ){
                mSetting.setDisplayFlip( 1 );	// 使用に設定
            }
        }
        // 「Slide」のラジオボタン
        else if ( id == R.id.rdb_flip_slide )
        {
            if ( rdbSlide.isChecked() ){
                mSetting.setDisplayFlip( 0 );	// 未使用に設定
            }
        }
        else if ( id == R.id.btn_Expand )
        {
            expandScreen();
        }
        else if ( id == R.id.btn_Collapse )
        {
            collapseScreen();
        }

        mSettingPresenter.updateSetting(mSetting);
    }

    /**
     * Gives the same result as the close button: mSetting with RESULT_OK, then the activity
     * finishes. It is a plain public method, so the host must call it.
     */
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("setting", mSetting);
        mActivity.setResult(Activity.RESULT_OK, returnIntent);
        mActivity.finish();
    }



    // タブ
    private CheckBox chkSticky, chkLink, chkMotion, chkMessage, chkHighlight;
    /**
     * Enables or disables both flip radios together; their visibility is handled separately by
     * showHidePageMoveOption.
     */
    private void    changeStatusAllRadio(boolean activity){
        rdbRealtime.setEnabled(activity);
        rdbSlide.setEnabled(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Applies the visibility rule from onCreateView to the current configuration and
        // re-enables the radios in landscape. For a one-page book the radios' enabled state is
        // left as it was.
        if( onePage == BookBasicModel.TwoPageType.OnePage.ordinal()){
            showHidePageMoveOption(false);
        }else{
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                showHidePageMoveOption(false);
                changeStatusAllRadio(false);
            }else {
                if(mTotalPage == 1){
                    showHidePageMoveOption(false);
                }else{
                   showHidePageMoveOption(true);
                }
                changeStatusAllRadio(true);
            }
        }

        // Screen metrics are read so an expanded panel can be resized to the new screen width.
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The root LinearLayout's weight sum switches between the portrait and landscape
        // constants, changing the share of the screen the panel's weight takes.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            ((LinearLayout)mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_PORTRAIT);
        }else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            ((LinearLayout)mRootView).setWeightSum(Constant.LAYOUT_WEIGHT_SUM_LIST_SCREEN_LANSCAPE);
        }
        // A visible collapse button means the panel is expanded, so its width is set to the full
        // screen width in pixels for the new orientation.
        if(mBtnCollapse.getVisibility() == View.VISIBLE) {
            mLayout.getLayoutParams().width = metrics.widthPixels;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Ignore the change while the container width is match_parent (-1).
        if(mLayout.getLayoutParams().width == -1) return;
        if(isTablet){
            mBtnExpand.getVisibility();
        }
    }
    private void expandScreen(){
        // animating from half to full
        animateScreen(true);
        // The buttons swap at once, while the width animation is still running.
        mBtnExpand.setVisibility(View.GONE);
        mBtnCollapse.setVisibility(View.VISIBLE);
    }

    private void collapseScreen(){
        // animating from full to half
        animateScreen(false);
        mBtnCollapse.setVisibility(View.GONE);
        mBtnExpand.setVisibility(View.VISIBLE);
    }

    /**
     * Expand animates from the panel's current measured width to the root view's width, and
     * collapse animates from the root width down to 0. For example, a 600 px panel in a 1200 px
     * root expands by stepping the width from 600 to 1200.
     */
    private void animateScreen(boolean expand){
        int fromWidth;
        int toWidth;

        if(expand){
            // animating from half to full
            fromWidth = mLayout.getMeasuredWidth();
            toWidth = mRootView.getWidth();
        }else{
            // animating from full to half
            fromWidth = mRootView.getWidth();
            toWidth = 0;
        }

        ValueAnimator anim = ValueAnimator.ofInt(fromWidth, toWidth);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the interpolated width into the panel's layout params and
                // reapplies them, which makes the panel lay out again at that width.
                int val = (Integer)valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
                layoutParams.width = val;
                mLayout.setLayoutParams(layoutParams);
            }
        });
        // A null interpolator gives linear timing, and with a 50 ms duration the resize looks
        // almost instant.
        anim.setInterpolator(null);
        anim.setDuration(50);
        anim.start();
    }
}
