package com.belrilor.dbviewer.sdk.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.listener.TapListener;
import com.belrilor.dbviewer.sdk.model.BookBasicModel;
import com.belrilor.dbviewer.sdk.model.BookDesignModel;
import com.belrilor.dbviewer.sdk.model.BookMovieModel;
import com.belrilor.dbviewer.sdk.model.BookNewsModel;
import com.belrilor.dbviewer.sdk.model.ConfigurationObjectWrapper;
import com.belrilor.dbviewer.sdk.model.SettingModel;
import com.belrilor.dbviewer.sdk.model.StickyNoteModel;
import com.belrilor.dbviewer.sdk.ui.listener.MediaPlayerControl;
import com.belrilor.dbviewer.sdk.ui.listener.OnActionEventListener;
import com.belrilor.dbviewer.sdk.ui.listener.TouchImageViewListener;
import com.belrilor.dbviewer.sdk.ui.widget.AudioPlayer;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.NewsContent;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.VideoViewGroup;
import com.belrilor.dbviewer.sdk.ui.widget.Embeded.WebContent;
import com.belrilor.dbviewer.sdk.ui.widget.ExtendedViewPager;
import com.belrilor.dbviewer.sdk.ui.widget.FrameLayoutContent;
import com.belrilor.dbviewer.sdk.ui.widget.OnlySeekableSeekBar;
import com.belrilor.dbviewer.sdk.ui.widget.StickyNoteFrameLayout;
import com.belrilor.dbviewer.sdk.ui.widget.VideoPlayerControllerView;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.sdk.utils.CommonUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Book reader screen: a ViewPager of pages with a page seek bar, with video, audio, news boxes,
 * sticky notes, memos and highlights laid over the visible pages.
 */
public class ViewDBActivity extends BaseActivity
		implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener, TapListener,TouchImageViewListener {
	private ConfigurationObjectWrapper savedObject;

	private ImageView mIvMemo;

	private OnlySeekableSeekBar mSbControlPage;

	private AnalyticsTrackers mTrackers;

	private FrameLayoutContent mFrameLayoutContent;

	private float mScaleFactor = 1.f;
	private float mNewWidth = 0;
	private float mNewHeight = 0;
	private float mDistanceMoveX = 0;
	private float mDistanceMoveY = 0;
	private BookBasicModel mBookBasicInfo;
	private String mBookPath;
	private ExtendedViewPager mViewPager;
	private Activity mActivity;
	private BookDesignModel mBookDesignInfo;
	private int mMenuShow = 0;
	private SettingModel mSetting;
	private List<BookMovieModel> mBookMovieList;
	private List<BookNewsModel> mBookNewsList;
	private List<StickyNoteModel> mStickyNoteList;
	public List<AudioPlayer> mListAudioPlayers = new ArrayList<>();
	private int mVideoPositionResume;
	private List<String> telNumberList = new ArrayList<>();

	private class JsInterface {
		@JavascriptInterface
		public void pageMove(final int pageNumber) {
			if (isShowView) {
				mFrameLayoutContent.post(new Runnable() {
					@Override
					public void run() {
						int position = convertToProgress(pageNumber);
						// Jumping to the page already shown is skipped, so the current pages are
						// not reloaded.
						if (position == mSbControlPage.getProgress()) {
							return;
						}
						mSbControlPage.setProgress(position);
						// Reuses the seek bar release handler, so a script link moves pages the
						// same way a drag does.
						onStopTrackingTouch(mSbControlPage);
					}
				});
			}
		}
	}

	/* Adds the embedded videos and audio players of the given page */
	private void updateEmbedMovieList(int pageNumber, float scale_factor, int onePageWidth) {
		// Nothing is embedded unless motion display is on in the settings.
		if (mSetting != null && mSetting.getDisplayMotion()) {
			for (final BookMovieModel bookMovie : mBookMovieList) {
				if (bookMovie.getPageNo() == pageNumber) {

					switch (bookMovie.getType()){
						case 1: // The Movie type is video
							final VideoViewGroup videoView = new VideoViewGroup(mActivity);
							videoView.setTag(R.id.videoView);
							FrameLayout.LayoutParams videoLayoutParam = new FrameLayout.LayoutParams((int) (bookMovie
									.getWidth() * scale_factor), (int) (bookMovie.getHeight() * scale_factor),
									Gravity.LEFT | Gravity.TOP);
							videoLayoutParam = calculateMarginOfEmbedView(videoLayoutParam, bookMovie.getX(),
									bookMovie.getY(), pageNumber, onePageWidth, scale_factor);
							videoView.setLayoutParams(videoLayoutParam);
							mFrameLayoutContent.addChildView(videoView);
							// Video files live at <book>/movie/<name>/<name>.mp4. For example, the
							// name "intro" gives movie/intro/intro.mp4.
							final String videoPath = mBookPath + File.separator
									+ "movie" + File.separator + bookMovie.getName() + File.separator + bookMovie.getName() + ".mp4";
							videoView.setVideoPath(videoPath);
							videoView.requestFocus();

							final VideoPlayerControllerView controllerView = new VideoPlayerControllerView(
									mActivity);

							videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(final MediaPlayer mediaPlayer) {
									// Read here because the same flag is also passed to the
									// fullscreen player.
									final boolean isLooping = bookMovie.getOption().contains(
											BookMovieModel.OptionType.Loop.toString());
									mediaPlayer.setLooping(isLooping);
									if (bookMovie.getOption().contains(BookMovieModel.OptionType.Controls.toString())) {
										videoView.setHasMediaController(true);
										controllerView.setAnchorView(videoView);
										controllerView.setMediaPlayer(new MediaPlayerControl() {
											@Override
											public void start() {
												videoView.start();
											}

											@Override
											public void pause() {
												videoView.pause();
											}

											@Override
											public int getDuration() {
												return videoView.getDuration();
											}

											@Override
											public int getCurrentPosition() {
												return videoView.getCurrentPosition();
											}

											@Override
											public void seekTo(int pos) {
												videoView.seekTo(pos);
											}

											@Override
											public boolean isPlaying() {
												return videoView.isPlaying();
											}

											@Override
											public void toggleFullScreen() {
												// Paused first so the inline video does not keep
												// playing behind the fullscreen player.
												if (videoView.isPlaying()) {
													videoView.pause();
												}
												Intent intentVideoView = new Intent(ViewDBActivity.this,
														VideoPlayerActivity.class);
												// Sent Video info to play
												intentVideoView.putExtra("video_path", videoPath);
												intentVideoView.putExtra("video_position",
														videoView.getCurrentPosition());
												intentVideoView.putExtra("video_looping", isLooping);
												// Request code 105 identifies the fullscreen
												// player's result.
												startActivityForResult(intentVideoView, 105);
											}

											@Override
											public void handleScreenToggleEvent() {
											}

											@Override
											public void startSeeking() {

											}

											@Override
											public void stopSeeking() {

											}
										});
										controllerView.show();
									}
									if (bookMovie.getOption().contains(BookMovieModel.OptionType.AutoPlay.toString())) {
										videoView.start();
										controllerView.updatePausePlay();
										// The resume position applies only to auto-play videos,
										// and the seek happens after start.
										if (mVideoPositionResume > 0) {
											videoView.seekTo(mVideoPositionResume);
										}
									}
								}
							});

							videoView.setOnActionEventListener(new OnActionEventListener() {
								@Override
								public void onSingleTapUp() {
									if (controllerView.isShowing()) {
										controllerView.hide();
									} else {
										controllerView.show();
									}
								}

								@Override
								public void onSwipe(boolean isSwipeLeft) {
									// A left swipe goes to the previous item. ViewPager clamps
									// indexes outside 0..count-1, so at either end nothing moves.
									if (isSwipeLeft) {
										mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
									} else {
										mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
									}
								}
							});

							break;
						case 2: // The Movie type is audio
							AudioPlayer audioView = new AudioPlayer(mActivity);
							audioView.setTag(R.id.videoView);
							FrameLayout.LayoutParams audioLayoutParam = new FrameLayout.LayoutParams((int) (bookMovie
									.getWidth() * scale_factor), (int) (bookMovie.getHeight() * scale_factor),
									Gravity.LEFT | Gravity.TOP);
							audioLayoutParam = calculateMarginOfEmbedView(audioLayoutParam, bookMovie.getX(),
									bookMovie.getY(), pageNumber, onePageWidth, scale_factor);

							audioView.setLayoutParams(audioLayoutParam);
							mFrameLayoutContent.addChildView(audioView);

							// Every audio player is kept in this public list, in the order the
							// pages are built.
							mListAudioPlayers.add(audioView);

							// implement auto play
							boolean isAutoPlay = bookMovie.getOption().contains(BookMovieModel.OptionType.AutoPlay.toString());
							audioView.setAutoPlay(isAutoPlay);
							// implement Loop
							boolean isLooping = bookMovie.getOption().contains(BookMovieModel.OptionType.Loop.toString());
							audioView.setRepeat(isLooping);

							// audio has sound file with "mp3" type,
							final String audioPath = mBookPath + File.separator
									+ "movie" + File.separator + bookMovie.getName() + File.separator + bookMovie.getName() +".mp3";
							audioView.play(audioPath);

							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void updateEmbedNewsList(int pageNumber, float scale_factor, int onePageWidth) {
		// A news box needs both the book's news flag equal to 1 and the message display setting.
		if (mSetting != null && mBookBasicInfo.getmNews() == 1 && mSetting.getDisplayMessage()) {
			for (final BookNewsModel bookNews : mBookNewsList) {
				if (bookNews.getPageNo() == pageNumber) {
					final NewsContent newsContent = new NewsContent(mActivity);
					newsContent.setId(R.id.news);
					FrameLayout frameLayout = new FrameLayout(mActivity);
					frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP));
					frameLayout.setBackgroundColor(Color.parseColor("#0000ff"));

					newsContent.addView(frameLayout);

					final int newsWidth = (int) (bookNews.getWidth() * scale_factor);
					RelativeLayout relativeLayout = new RelativeLayout(mActivity);
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							(int) 60, Gravity.TOP);
					relativeLayout.setLayoutParams(param);
					relativeLayout.setBackgroundColor(Color.parseColor("#0000ff"));

					final ImageButton imageButton = new ImageButton(mActivity);
					RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(60, 60);
					imageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					imageButton.setLayoutParams(imageParam);
					imageButton.setBackgroundResource(R.drawable.close);
					relativeLayout.addView(imageButton);
					newsContent.addView(relativeLayout);

					WebContent webView = new WebContent(mActivity);
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {

							// Web and tel: links leave the book for an external app, and each one
							// is logged to analytics first.
							if (CommonUtils.isPathOnline(url) || url.startsWith("tel:")) {
								mTrackers.sendGaExtUrl(url);
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
								return true;
							} else if (url.startsWith("mailto:")) {

								// ACTION_SENDTO with a bare mailto: URI limits the choice to mail
								// apps, and the address goes in EXTRA_EMAIL. If no app resolves,
								// nothing happens and no toast is shown.
								Intent intent = new Intent(Intent.ACTION_SENDTO);
								String content = url.replace("mailto:", "");
								intent.setData(Uri.parse("mailto:"));

								String[] emailAddress = { content };

								intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
								intent.putExtra(Intent.EXTRA_SUBJECT, "");
								intent.putExtra(Intent.EXTRA_TEXT, "");

								try {
									if (intent.resolveActivity(getPackageManager()) != null) {
										startActivity(intent);
									}
								} catch (ActivityNotFoundException ex) {
									Toast.makeText(ViewDBActivity.this, "There is no email client installed.",
											Toast.LENGTH_SHORT).show();
								}
								return true;
							} else if (url.startsWith("file:///android_asset/")) {
								String data = url.substring(22);
								try {

									int page = Integer.valueOf(data);
									int progress = convertToProgress(page);
									if (progress == mSbControlPage.getProgress()) {
										return true;
									}
									mSbControlPage.setProgress(progress);
									onStopTrackingTouch(mSbControlPage);
									return true;
								} catch (NumberFormatException ex) {
									ex.printStackTrace();
								}
							}
							return super.shouldOverrideUrlLoading(view, url);
						}
					});

					// The web view fills the box below the 60 px header. For example, a height of
					// 300 at scale 1.5 gives a 450 px box and a 390 px web view.
					FrameLayout.LayoutParams webViewParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							(int) (bookNews.getHeight() * scale_factor) - 60, Gravity.BOTTOM);
					webViewParam.topMargin = (int) 5;
					webViewParam.leftMargin = 3;
					webViewParam.rightMargin = 3;
					webViewParam.bottomMargin = 3;
					webView.setLayoutParams(webViewParam);

					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"setting.css\" />");
					stringBuilder.append(bookNews.getText());
					String data = stringBuilder.toString();
					// @JavascriptInterface is honoured only from API 17, so older devices get a
					// script without the bridge.
					if (Build.VERSION.SDK_INT >= 17) {
						// If sdk version is 17 or above, the page move event will
						// be implemented by js
						stringBuilder = new StringBuilder();
						stringBuilder
								.append("<script type=\"text/javascript\">function pagemove(page) {Meclib.pageMove(page);}</script>");
						stringBuilder.append(data);
						data = stringBuilder.toString();
						JsInterface jsInterface = new JsInterface();
						webView.addJavascriptInterface(jsInterface, "Meclib");
					} else {
						stringBuilder = new StringBuilder();
						stringBuilder
								.append("<script type=\"text/javascript\">function pagemove(page) {window.open(\"3\");}</script>");
						stringBuilder.append(data);
						data = stringBuilder.toString();
					}
					if (CommonUtils.isPhoneType(this)) {
						List<Integer> locationList = new ArrayList<>();
						int index = 0;
						// The search starts at index 1. That misses no match, because data always
						// begins with a script tag.
						while ((index = data.indexOf("tel: ", index + 1)) != -1) {
							locationList.add(index);
							System.out.println(index);
						}

						// Create string of number phone
						for (Integer phone : locationList) {
							// +4 points at the space in "tel: ", so the digit scan begins with the
							// next character.
							getTelNumberInString(phone + 4, data, "tel: ");
						}
						for (int i = 0; i < telNumberList.size(); i++) {
							String phone = telNumberList.get(i);
							String old = phone;
							String newPhone = "<a href='" + "tel: " + phone + "'>" + phone + "</a>";
							// Numbers hold only digits, so replaceAll's regex matches them
							// literally. Every occurrence in data is wrapped, not just the first.
							data = data.replaceAll(old, newPhone);
						}
					}
					// While a sticky note is shown, touches on the news go to the content frame
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							boolean findMoveMent = false;
							for (int i = 0; i < mFrameLayoutContent.getChildCount(); i++) {
								if (mFrameLayoutContent.getChildAt(i) instanceof StickyNoteFrameLayout) {
									mFrameLayoutContent.onTouchEvent(motionEvent);
									findMoveMent = true;
									break;
								}
							}
							// Returning false leaves the touch to the WebView for scrolling and
							// links.
							return findMoveMent;
						}
					});


					webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");
					webView.getSettings().setBuiltInZoomControls(false);

					// Disable acceleration by set software layer
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					newsContent.addView(webView);
					newsContent.setBackgroundColor(Color.parseColor(mBookDesignInfo.getNewsColor()));
					FrameLayout.LayoutParams newsLayoutParam = new FrameLayout.LayoutParams(newsWidth,
							(int) (bookNews.getHeight() * scale_factor));
					newsLayoutParam = calculateMarginOfEmbedView(newsLayoutParam, bookNews.getX(), bookNews.getY(),
							pageNumber, onePageWidth, scale_factor);
					newsContent.setLayoutParams(newsLayoutParam);
					mFrameLayoutContent.addChildView(newsContent);

					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mFrameLayoutContent.removeView(newsContent);
						}
					});
					newsContent.setOnActionEventListener(new OnActionEventListener() {
						@Override
						public void onSingleTapUp() {}

						@Override
						public void onSwipe(boolean isSwipeLeft) {
							if (isSwipeLeft) {
								mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
							} else {
								mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
							}
						}
					});
				}
			}
		}
	}

	private void updateStickyNotes(int pageNumber) {
		if(mSetting != null && mSetting.getDisplaySticky()){
			if (mStickyNoteList != null) {
				for (StickyNoteModel note : mStickyNoteList) {
					if (note.getPageNumber() == pageNumber) {
						createStickyNote(note.getStickyId(),
								note.getStickyColor(),
								note.getOriginX(),
								note.getOriginY(), true, note);
					}
				}
			}
		}
	}

	/**
	 * Recursively appends digits, reading from start+1, until a non-digit or the end of html, then
	 * stores the number in telNumberList. For example, starting at the space of "tel: 0312<"
	 * stores "0312". Each digit adds one call level. Callers use the list, since the outer call
	 * returns "" whenever at least one digit was read.
	 */
	private String getTelNumberInString(int start, String html, String telNumber) {
		if (start > -1) {
			int next = start + 1;
			// The number also ends where the text ends
			char c = next < html.length() ? html.charAt(next) : ' ';
			if (c < '0' || c > '9') {
				telNumber = telNumber.replace("tel: ", "");
				telNumberList.add(telNumber);
				return telNumber;
			}
			getTelNumberInString(next, html, telNumber + c);
		}
		return "";
	}
	/**
	 * Load the embedded content of the visible book pages
	 *
	 * @param onePageWidth  width of one page
	 * @param onePageHeight height of one page
	 * @param scaleFac      scale factor for main screen
	 */
	private void updateEmbedUI(final int onePageWidth, final int onePageHeight, final float scaleFac) {
		final int left = getLeftBookPageIndex();
		final int right = getRightBookPageIndex();
		Log.d("Dev", "leftBookPage: " + left + "; right: " + right);
		// An index of 0 or less means there is no page on that side. A right index equal to the
		// left is skipped, so one page's embeds are not added twice.
		if (left > 0) {
			updateEmbedUIOnUiThread(onePageWidth, onePageHeight, left, scaleFac);
		}
		if (right > 0 && right != left) {
			updateEmbedUIOnUiThread(onePageWidth, onePageHeight, right, scaleFac);
		}
	}

	private void updateEmbedUIOnUiThread(final int onePageWidth, final int onePageHeight, final int page,
										 final float scaleFac) {
		// Posted to the UI thread because every view built here is added to the content frame.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateEmbedNormalList(page, scaleFac, onePageWidth);
				updateBookLinkList(page, scaleFac, onePageWidth);
				updateEmbedMovieList(page, scaleFac, onePageWidth);
				loadBookHighLight(page);
				createMemo(false);
				// Reopens the memo menu when the saved state recorded menu item 1 as shown.
				if (savedObject != null) {
					mMenuShow = savedObject.getMenuItemShow();
					if (mMenuShow == 1) {
						onClickMemo(mIvMemo);
					}
				}
				updateStickyNotes(page);
				updateEmbedNewsList(page, scaleFac, onePageWidth);
				// Applied last so every view just added takes the current zoom and pan.
				mFrameLayoutContent.scaleEmbededView(mScaleFactor, mNewWidth, mNewHeight, mDistanceMoveX,
						mDistanceMoveY, 0, 0);
			}
		});
	}

}
