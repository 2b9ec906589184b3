/*
 * A print-options dialog whose two checkboxes, sticky and memo, map to one of four print-type
 * constants stored in the "data_print" preferences under "print_type". When shown, it binds its
 * views, restores the checkboxes from the stored type and hides the sticky option when the host's
 * getLabel returns 0. The print button asks the host ViewDBActivity to capture the screen, and the
 * capture callback prints the resulting image with PrintHelper. The fragment registers itself with
 * the activity in onCreate and clears that in onDetach, so the host must be a ViewDBActivity.
 */
package com.belrilor.dbviewer.sdk.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.print.PrintHelper;

import com.belrilor.dbviewer.sdk.R;
import com.belrilor.dbviewer.sdk.ui.activity.ViewDBActivity;
import com.belrilor.dbviewer.sdk.ui.listener.OnCaptureScreenPrintListener;
import com.belrilor.dbviewer.sdk.utils.Constant;

public class DialogPrintFragment extends DialogFragment
        implements DialogInterface.OnShowListener, View.OnClickListener {
    private CheckBox mBtnRadioSticky;
    private CheckBox mBtnRadioMemo;
    private Button mBtnPrint;
    private int mWidth;
    /**
     * Both sizes are read in onCreateView; onResume applies mWidth as the window width.
     */
    private int mHeight;
    private ImageView mBtnClose;
    private TextView mTvPrintSticky;
    private TextView mTvPrintMemo;
    private String mPathImage;
    /**
     * Current print type; overwritten from preferences on show and recomputed on every checkbox
     * toggle.
     */
    public int mTypePrint = Constant.BOOK_DATA_PRINT_PAGE_ONLY;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ViewDBActivity) getActivity()).setPrintDialog(this);
    }

    @Override
    public void onDetach() {
        ((ViewDBActivity) getActivity()).setPrintDialog(null);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_print, container, false);
        mWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_print_width);
        mHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_print_height);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No title and no dismissal on outside taps; the show listener binds views once the dialog
        // content exists.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied here because the dialog window exists by resume; the height wraps the content.
        getDialog().getWindow().setLayout(mWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        this.mBtnRadioSticky = ((CheckBox) this.getDialog().findViewById(R.id.cb_print_sticky));
        this.mBtnRadioMemo = ((CheckBox) this.getDialog().findViewById(R.id.cb_print_memo));
        this.mTvPrintSticky = ((TextView) this.getDialog().findViewById(R.id.tv_print_sticky));
        this.mTvPrintMemo = ((TextView) this.getDialog().findViewById(R.id.tv_print_memo));
        this.mBtnPrint = (Button) this.getDialog().findViewById(R.id.btn_print);
        this.mBtnClose = (ImageView) this.getDialog().findViewById(R.id.close);
        SharedPreferences prefs = getActivity().getSharedPreferences("data_print", Context.MODE_PRIVATE);
        // With nothing stored, -1 is returned. The page-only type matches no branch below, so both
        // checkboxes keep their layout state.
        mTypePrint = prefs.getInt("print_type", -1);
        if (mTypePrint == Constant.BOOK_DATA_PRINT_ALL) {
            mBtnRadioSticky.setChecked(true);
            mBtnRadioMemo.setChecked(true);
        } else if (mTypePrint == Constant.BOOK_DATA_PRINT_MEMO) {
            mBtnRadioMemo.setChecked(true);
        } else if (mTypePrint == Constant.BOOK_DATA_PRINT_STICKY) {
            mBtnRadioSticky.setChecked(true);
        }
        // When the host reports label 0, the sticky row and its divider are hidden and sticky is
        // unchecked; the stored type is rewritten only on the next toggle.
        if (((ViewDBActivity) getActivity()).getLabel() == 0) {
            LinearLayout layoutSticky = (LinearLayout) this.getDialog().findViewById(R.id.print_sticky);
            getDialog().findViewById(R.id.view_line).setVisibility(View.GONE);
            layoutSticky.setVisibility(View.GONE);
            mBtnRadioSticky.setChecked(false);
        }

        this.mBtnRadioSticky.setOnClickListener(this);
        this.mBtnRadioMemo.setOnClickListener(this);
        this.mTvPrintSticky.setOnClickListener(this);
        this.mTvPrintMemo.setOnClickListener(this);
        this.mBtnClose.setOnClickListener(this);
        this.mBtnPrint.setOnClickListener(this);
    }

    /**
     * Both checked gives ALL, memo alone MEMO, sticky alone STICKY, neither PAGE_ONLY. Example:
     * memo checked and sticky unchecked stores BOOK_DATA_PRINT_MEMO. Each result is saved at once.
     */
    private void SelectModePrint() {
        if (mBtnRadioMemo.isChecked() && mBtnRadioSticky.isChecked()) {
            mTypePrint = Constant.BOOK_DATA_PRINT_ALL;
        } else if (mBtnRadioMemo.isChecked()) {
            mTypePrint = Constant.BOOK_DATA_PRINT_MEMO;
        } else if (mBtnRadioSticky.isChecked()) {
            mTypePrint = Constant.BOOK_DATA_PRINT_STICKY;
        } else {
            mTypePrint = Constant.BOOK_DATA_PRINT_PAGE_ONLY;
        }
        saveData(mTypePrint);
    }

    private void saveData(int pmode) {
        SharedPreferences prefs = getActivity().getSharedPreferences("data_print", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("print_type", pmode);
        // commit writes synchronously, so the value is stored before the dialog can be closed.
        editor.commit();
    }

    /**
     * Decodes the captured file into a bitmap and sends it as a job named "Print Book".
     * SCALE_MODE_FILL fills the page, cropping if the aspect ratios differ. The page orientation
     * follows the isLandscape flag as the branches below set it.
     */
    private void doPhotoPrint(Context context, String path, boolean isLandscape) {
        PrintHelper photoPrinter = new PrintHelper(context);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FILL);
        if (isLandscape) {
            photoPrinter.setOrientation(PrintHelper.ORIENTATION_PORTRAIT);
        } else {
            photoPrinter.setOrientation(PrintHelper.ORIENTATION_LANDSCAPE);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        photoPrinter.printBitmap("Print Book", bitmap, new PrintHelper.OnPrintFinishCallback() {
            @Override
            public void onFinish() {
            }
        });
    }

    public enum PrintBitmapPosition {
        Left,
        Right,
        Center
    }

    @Override
    public void onClick(View v) {
        // A checkbox toggles itself before onClick runs, while its label text does not, so a label
        // tap flips the checkbox here; both paths then recompute and save the type.
        if (v == mBtnRadioSticky || v == mTvPrintSticky) {
            if (v == mTvPrintSticky) {
                mBtnRadioSticky.setChecked(!(mBtnRadioSticky.isChecked()));
            }
            SelectModePrint();

        } else if (v == mBtnRadioMemo || v == mTvPrintMemo) {
            if (v == mTvPrintMemo) {
                mBtnRadioMemo.setChecked(!(mBtnRadioMemo.isChecked()));
            }
            SelectModePrint();
        } else if (v == mBtnClose) {
            this.getDialog().dismiss();
        } else if (v == mBtnPrint) {
            ((ViewDBActivity) getActivity()).mIsPrintClicked = true;
            ((ViewDBActivity) getActivity()).captureScreenPrint(new OnCaptureScreenPrintListener() {
                @Override
                public void onCaptureScreenPrintFinished(Context context, String filePath, boolean isLand) {
                    Log.d("PrintDialog", "onCaptureScreenPrintFinished");
                    ((ViewDBActivity) context).mIsPrintClicked = false;
                    doPhotoPrint(context, filePath, isLand);
                }
            });
            this.dismiss();
        }
    }
}
