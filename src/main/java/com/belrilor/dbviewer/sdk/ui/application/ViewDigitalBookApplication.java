/*
 * Keeps process-wide state in the Application object: a static reference to itself, a book page
 * list and a Picasso instance, which are stored and read through setters and getters. onCreate
 * sets the static reference, then starts the disk cache manager and the analytics trackers. If
 * getInstance is called before onCreate, it creates a plain instance, and onCreate later replaces
 * it with the framework-created one.
 */
package com.belrilor.dbviewer.sdk.ui.application;

import android.app.Application;

import com.belrilor.dbviewer.sdk.model.BookPageModel;
import com.belrilor.dbviewer.sdk.utils.AnalyticsTrackers;
import com.belrilor.dbviewer.sdk.utils.CacheManager;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Clase aplication utilizada para el manejo de inicializaciones de objetos en todo el ciclo de vida de la aplicación
 *
 */
public class ViewDigitalBookApplication extends Application {

    /**
     * Set in onCreate, so getAppContext returns null before that runs.
     */
    private static ViewDigitalBookApplication instance;
    private List<BookPageModel> mBookPageList;

    public static ViewDigitalBookApplication getAppContext() {
        return instance;
    }

    /**
     * Null until setPicasso is called; nothing in this class creates it.
     */
    private Picasso mPicasso;

    public void setDataBookPage(List<BookPageModel> mList){
        mBookPageList = mList;
    }

    public List<BookPageModel> getDataBookPage(){
        return mBookPageList;
    }

    /**
     * Synchronized so concurrent first calls do not create two instances.
     */
    public static synchronized ViewDigitalBookApplication getInstance() {
        if (instance == null) {
            instance = new ViewDigitalBookApplication();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CacheManager.init(this, CacheManager.CacheType.DISK);
        AnalyticsTrackers.initialize(this);
    }

    public Picasso getPicasso() {
        return mPicasso;
    }

    public void setPicasso(Picasso picasso) {
        mPicasso = picasso;
    }
}
