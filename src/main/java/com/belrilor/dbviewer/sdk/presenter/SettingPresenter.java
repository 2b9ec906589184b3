/*
 * Reads and writes display settings through SettingDbAccess. insertSetting stores a default model
 * keyed "all" with every option set to 1, and getSetting keeps the last loaded model in mSetting.
 */
package com.belrilor.dbviewer.sdk.presenter;

import android.content.Context;

import com.belrilor.dbviewer.sdk.model.SettingModel;
import com.belrilor.dbviewer.sdk.model.database.SettingDbAccess;

public class SettingPresenter {
    private Context context;
    private SettingDbAccess mSettingDbAccess;
    private SettingModel mSetting;

    public SettingPresenter(Context context) {
        this.context = context;
        mSettingDbAccess = new SettingDbAccess(context);
    }

    /**
     * Returns true whenever a non-null model was handed to the database, without checking the
     * update result.
     */
    public boolean updateSetting(SettingModel model) {
        if(model != null) {
            mSettingDbAccess.updateSetting(model);
            return true;
        }
        return false;
    }

    public SettingModel insertSetting() {
        SettingModel model = new SettingModel("all", 1,1,1,1,1,1,1);
        mSettingDbAccess.insertSetting(model);
        return model;
    }
    public SettingModel getSetting(String bookId) {
        if(mSettingDbAccess != null) {
            mSetting = mSettingDbAccess.getSetting(bookId);
        }
        return mSetting;
    }
}
