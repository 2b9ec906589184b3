/*
 * Builds a screen that either creates a new category or renames an existing one, and lets the user
 * pick its parent from a popup list. The mode comes from the arguments: an entity under
 * "CATEGORY_SELECT" means edit, and none means insert. The presenter holds the edited entity, the
 * chosen parent and the list rows, while this fragment only drives the views. The parent button
 * opens a PopupWindow over itself, and picking a row stores that parent in the presenter and
 * relabels the button. Finishing, from the header button or the keyboard's Done key, calls insert
 * or update and, on result 1, pops back with the chosen parent under
 * "CATEGORY_ID_PARENT_LOAD_DATA".
 */
package com.belrilor.dbviewer.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrilor.dbviewer.R;
import com.belrilor.dbviewer.model.entity.CategoryEntity;
import com.belrilor.dbviewer.presenter.EditCategoryPresenter;
import com.belrilor.dbviewer.ui.adapter.EditCategoryAdapter;
import com.belrilor.dbviewer.ui.view.IEditCategoryView;
import com.belrilor.dbviewer.utils.CommonUtils;

/**
 * Edit category
 *
 */
public class EditCategoryScreen extends BaseFragment implements View.OnClickListener, IEditCategoryView,
	AdapterView.OnItemClickListener {

	private Button mBntNewEditCategoryFinish;
	private EditText mEtCategory;
	private Button mBntEditCategory;
	private LinearLayout linearLayoutSpinnerCategory;

	/**
	 * The parent-choice popup while it is showing, else null; each path that dismisses it also
	 * nulls it, so the null checks elsewhere mean "closed".
	 */
	private PopupWindow mDialogCategory = null;
	private EditCategoryAdapter mEditCategoryAdapter;
	private EditCategoryPresenter mEditCategoryPresenter;

	@Override
	public boolean onBackPressed() {
		// The popup is closed before popping so it does not stay on screen after this fragment's
		// views go away.
		if (mDialogCategory != null) {
			mDialogCategory.dismiss();
			mDialogCategory = null;
		}
		popScreen();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// The presenter is created before the adapter because the adapter is built over it; the
		// arguments bundle is read without a null check, so this screen must be opened with one.
		mEditCategoryPresenter = new EditCategoryPresenter(this,
			arguments.getInt("CATEGORY_TYPE_PARAM_NAME"));
		mEditCategoryAdapter = new EditCategoryAdapter(this, mEditCategoryPresenter);

		Bundle argument = getArguments();
		// A null "CATEGORY_SELECT" puts the screen in insert mode; "KEY_CATEGORY_NEW_PARENT"
		// preselects the parent shown for a new category.
		mEditCategoryPresenter.setCategoryEntityEdit((CategoryEntity) argument.getSerializable("CATEGORY_SELECT"));
		mEditCategoryPresenter.setCategoryEditOnClickSelect((CategoryEntity) argument.getSerializable("KEY_CATEGORY_NEW_PARENT"));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// An open popup keeps its old size and position after a configuration change, so it is
		// closed and rebuilt 200 ms later, when showDialogListItemCategory reads the button's size
		// again.
		if (mDialogCategory != null) {
			mDialogCategory.dismiss();
			mDialogCategory = null;
			// Turning off touch focus stops the text field from taking focus and raising the
			// keyboard while the list is open.
			mEtCategory.setFocusableInTouchMode(false);
			mEtCategory.postDelayed(new Runnable() {
				@Override
				public void run() {
					showDialogListItemCategory();
				}
			}, 200);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_category_screen, container, false);
		View viewHeader = mActivity.setHeader(R.layout.header_category_screen);
		linearLayoutSpinnerCategory = (LinearLayout) view.findViewById(R.id.linearLayout_spinner_category);
		CommonUtils.setupViewInitial(view, getActivity());
		findViews(view, viewHeader);
		setListeners();

		// The text and button label are set in posted runnables, so they run on the UI thread
		// after this method has returned the view.
		if (mEditCategoryPresenter.getCategoryEntityEdit() == null) {
			mActivity.setTitle(R.string.edit_category_screen_header_title);
			mEtCategory.post(new Runnable() {
				@Override
				public void run() {
					mEtCategory.setText("");
					mEditCategoryPresenter.setIsEdit(false);
					CategoryEntity categoryEntity = mEditCategoryPresenter
						.getCategoryEditOnClickSelect();
					// A null parent stands for the root level and is shown with the root label.
					if (categoryEntity != null) {
						mBntEditCategory.setText(categoryEntity.getCategoryName());
					} else {
						mBntEditCategory.setText(R.string.edit_category_screen_name_root);
					}
				}
			});
		} else {
			mActivity.setTitle(R.string.edit_category_screen_header_title_edit);
			// In edit mode the selection starts as the entity's current parent, so finishing
			// without opening the list keeps that parent.
			mEditCategoryPresenter
				.setCategoryEditOnClickSelect(mEditCategoryPresenter.getCategoryParent());

			mEtCategory.post(new Runnable() {
				@Override
				public void run() {
					mEditCategoryPresenter.setIsEdit(true);
					mEditCategoryPresenter.remoteChildCategoryEdit();
					mEtCategory.setText(mEditCategoryPresenter.getCategoryEntityEdit().getCategoryName());
					CategoryEntity categoryEntityTemp = mEditCategoryPresenter.getCategoryParent();

					if (categoryEntityTemp == null) {
						mBntEditCategory.setText(R.string.edit_category_screen_name_root);
					} else {
						mBntEditCategory.setText(categoryEntityTemp.getCategoryName());
					}
				}
			});
		}

		return view;
	}

	private void findViews(View view, View header) {
		mBntNewEditCategoryFinish = (Button) header
			.findViewById(R.id.button_new_edit_category_finish);
		mEtCategory = (EditText) view.findViewById(R.id.et_category);
		mBntNewEditCategoryFinish.setVisibility(View.VISIBLE);
		mBntEditCategory = (Button) view.findViewById(R.id.bnt_category);
	}

	private void setListeners() {
		mBntNewEditCategoryFinish.setText(R.string.category_list_screen_footer_finish);
		mBntNewEditCategoryFinish.setOnClickListener(this);
		mBntEditCategory.setOnClickListener(this);
		mEtCategory.setOnClickListener(this);

		mEtCategory.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done runs the same confirm path as the header finish button, and handled stays
				// false, so the editor's default Done handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ConfirmAddNewCategory();
					handled = false;
				}
				return handled;
			}
		});
	}

	/**
	 * The presenter's result 1 means success and -1 shows the empty-name dialog; any other value
	 * leaves the screen open with no message.
	 */
	private void ConfirmAddNewCategory() {
		int temp;
		if (mDialogCategory != null) {
			mDialogCategory.dismiss();
			mDialogCategory = null;
		}
		if (mEditCategoryPresenter.isEdit()) {
			temp = mEditCategoryPresenter.updateCategory(mEtCategory.getText().toString());
			if (temp == 1) {
				mEditCategoryPresenter.loadData();
				mEditCategoryAdapter.notifyDataSetChanged();
				// The result goes into this fragment's own arguments bundle, so the bundle handed
				// to popScreen still carries the incoming keys as well.
				Bundle bundle = getArguments();
				bundle.putSerializable("CATEGORY_ID_PARENT_LOAD_DATA",
					(mEditCategoryPresenter.getCategoryEditOnClickSelect()));
				popScreen(bundle);
			} else if (temp == -1) {
				CommonUtils.showMessageDialog(
					getContext(),
					getFragmentManager(),
					null,
					getString(R.string.edit_category_screen_name_empty),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After the empty-name message, the field is cleared and focused and
							// the keyboard is shown again so a name can be typed.
							mEtCategory.setText("");
							mEtCategory.setFocusableInTouchMode(true);
							mEtCategory.requestFocus();
							InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(mEtCategory, InputMethodManager.SHOW_IMPLICIT);

						}
					});
			}
		} else {
			// insert category
			temp = mEditCategoryPresenter.insertCategory(mEtCategory.getText().toString());
			if (temp == 1) {
				// Add success
				mEditCategoryPresenter.loadData();
				mEditCategoryAdapter.notifyDataSetChanged();
				Bundle bundle = getArguments();
				bundle.putSerializable("CATEGORY_ID_PARENT_LOAD_DATA", mEditCategoryPresenter
					.getCategoryEditOnClickSelect());
				popScreen(bundle);
			} else if (temp == -1) {
				CommonUtils.showMessageDialog(
					getContext(),
					getFragmentManager(),
					null,
					getString(R.string.edit_category_screen_name_empty),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mEtCategory.setText("");
							mEtCategory.setFocusableInTouchMode(true);
							mEtCategory.requestFocus();
							InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(mEtCategory, InputMethodManager.SHOW_IMPLICIT);

						}
					});
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_new_edit_category_finish:
			ConfirmAddNewCategory();
			break;
		case R.id.bnt_category:
			// Focus is switched off before the list opens so the keyboard does not cover it.
			mEtCategory.setFocusableInTouchMode(false);
			showDialogListItemCategory();
			break;
		case R.id.et_category:
			mEtCategory.setFocusableInTouchMode(true);
			mEtCategory.requestFocus();

			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEtCategory, InputMethodManager.SHOW_IMPLICIT);
			// Tapping the text field closes any open parent list.
			if (mDialogCategory != null) {
				mDialogCategory.dismiss();
				mDialogCategory = null;
			}
			break;
		default:
			break;
		}

	}

	private void showDialogListItemCategory() {
		mEtCategory.clearFocus();
		int width = 0;
		int higth = 0;
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
			getContext().LAYOUT_INFLATER_SERVICE);
		// The popup layout is inflated without a parent, so its size comes only from the
		// PopupWindow constructor arguments below.
		View popupView = layoutInflater.inflate(R.layout.fragment_dialog_category_spinnerr, null);

		ListView mListViewCategory = (ListView) popupView.findViewById(R.id.lv_category);
		// Each popup gets a new adapter over the same presenter, so its rows reflect the
		// presenter's current list.
		EditCategoryAdapter mCategoryAdapter = new EditCategoryAdapter(this,
			mEditCategoryPresenter);
		mListViewCategory.setAdapter(mCategoryAdapter);
		mListViewCategory.setOnItemClickListener(this);
		width = mBntEditCategory.getWidth();
		// The height runs from the button's top to the container's bottom; for example, a top of
		// 40 and a bottom of 600 give a 560 px popup.
		higth = linearLayoutSpinnerCategory.getBottom() - mBntEditCategory.getTop();

		mDialogCategory = new PopupWindow(popupView, width, higth);
		int[] location = new int[2];
		// With NO_GRAVITY, the popup's top-left corner is placed at the button's top-left corner
		// on screen.
		mBntEditCategory.getLocationOnScreen(location);

		mDialogCategory.showAtLocation(mBntEditCategory, Gravity.NO_GRAVITY, location[0],
			location[1]);
	}

	@Override
	public String getResourcesString(int resId) {
		return getResources().getString(resId);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		updateDataButtonCategoryList(position);
	}

	public void updateDataButtonCategoryList(int position) {

		// The clicked position indexes the presenter's list directly, so that list and the popup
		// adapter must keep the same order; a row's entity may be null, which stands for root.
		mEditCategoryPresenter.setCategoryEditOnClickSelect(((EditCategoryPresenter.DataAdapterCategory) mEditCategoryPresenter
			.getListDataAdapterCategory().get(position)).getCategoryEntity());

		mEtCategory.post(new Runnable() {
			@Override
			public void run() {
				// The label is updated in a posted runnable; a null selection shows the root
				// label.
				if (mEditCategoryPresenter.getCategoryEditOnClickSelect() == null) {
					mBntEditCategory.setText(R.string.edit_category_screen_name_root);
				} else {
					mBntEditCategory.setText(mEditCategoryPresenter
						.getCategoryEditOnClickSelect().getCategoryName());
				}

			}
		});

		// Each pick closes the list, so the next tap on the parent button builds a new popup.
		if (mDialogCategory != null) {
			mDialogCategory.dismiss();
			mDialogCategory = null;
		}
	}
}
