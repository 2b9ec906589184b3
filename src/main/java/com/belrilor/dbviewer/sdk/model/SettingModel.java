/*
 * Holds one book's display switches, each stored as an int, and exposes every switch two ways: the
 * raw value, and a boolean that is true only when the value is greater than zero. Setters accept
 * any int, so 0 or a negative value reads as off. As a Serializable object, its String id and int
 * fields can be serialized with it.
 */
package com.belrilor.dbviewer.sdk.model;

import java.io.Serializable;

public class SettingModel implements Serializable {
    private String mBookId;
    private int mDisplaySticky;
    private int mDisplayLink;
    private int mDisplayMotion;
    private int mDisplayEmbedded;
    private int mDisplayMessage;
    private int mDisplayHighlight;
    private int mDisplayFlip;

    public SettingModel() {

    }

    /**
     * The first argument becomes the book id; the flip flag is stored as an int like the others.
     */
    public SettingModel(String modelId, int sticky, int link, int motion, int embedded, int message, int highlight, int isFlip) {
        this.mBookId = modelId;
        this.mDisplaySticky = sticky;
        this.mDisplayLink = link;
        this.mDisplayMotion = motion;
        this.mDisplayEmbedded = embedded;
        this.mDisplayMessage = message;
        this.mDisplayHighlight = highlight;
        this.mDisplayFlip = isFlip;
    }

    public String getBookId() {
        return mBookId;
    }

    /**
     * Raw getters return the stored int unchanged: a value of 2 stays 2 here, while
     * getDisplaySticky gives true.
     */
    public int getDisplayStickyValue() {
        return mDisplaySticky;
    }
    public int getmDisplayLinkValue() {
        return mDisplayLink;
    }
    public int getmDisplayMotionValue() {
        return mDisplayMotion;
    }
    public int getmDisplayEmbeddedValue() {
        return mDisplayEmbedded;
    }
    public int getmDisplayMessageValue() {
        return mDisplayMessage;
    }
    public int getmDisplayHighlightValue() {
        return mDisplayHighlight;
    }
    public int getmDisplayFlipValue() {
        return mDisplayFlip;
    }

    /**
     * Any positive value counts as on: 1 and 5 both give true, 0 and -1 give false.
     */
    public boolean getDisplaySticky() {
        return mDisplaySticky > 0;
    }
    public boolean getDisplayLink() {
        return mDisplayLink > 0;
    }
    public boolean getDisplayMotion() {
        return mDisplayMotion > 0;
    }
    public boolean getDisplayEmbedded() {
        return mDisplayEmbedded > 0;
    }
    public boolean getDisplayMessage() {
        return mDisplayMessage > 0;
    }
    public boolean getDisplayHighlight() { return mDisplayHighlight > 0; }
    public boolean getDisplayFlip() { return mDisplayFlip > 0; }

    public void setBookID(String value) {
        mBookId = value;
    }
    public void setDisplaySticky(int value) {
        mDisplaySticky = value;
    }
    public void setDisplayLink(int value) {
        mDisplayLink = value;
    }
    public void setDisplayMotion(int value) {
        mDisplayMotion = value;
    }
    public void setDisplayEmbedded(int value) {
        mDisplayEmbedded = value;
    }
    public void setDisplayMessage(int value) {
        mDisplayMessage = value;
    }
    public void setDisplayHighlight(int value) { mDisplayHighlight = value; }
    public void setDisplayFlip(int value) { mDisplayFlip = value; }
}
