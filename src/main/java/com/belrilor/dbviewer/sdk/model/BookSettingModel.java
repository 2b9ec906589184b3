/*
 * Mutable holder for three settings: a move type string, an int view mode and a data path string,
 * each read and written through plain accessors with no checks.
 */
package com.belrilor.dbviewer.sdk.model;

public class BookSettingModel {
    private String moveType;
    private int viewMode;
    private String dataPath;

    public String getMoveType() {
        return moveType;
    }

    public void setMoveType(String moveType) {
        this.moveType = moveType;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public String getDataPath() {
        return this.dataPath;
    }

    public void setDataPath(String path) {
        this.dataPath = path;
    }

}
