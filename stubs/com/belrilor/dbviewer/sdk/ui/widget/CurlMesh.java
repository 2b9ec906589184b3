/*
 * Stand-in for the page mesh of the original OpenGL page-curl view (CurlView, CurlMesh, CurlPage,
 * CurlRenderer), which is not rebuilt. With no geometry to bend, a mesh is only the holder of one
 * sheet's textures.
 */
package com.belrilor.dbviewer.sdk.ui.widget;

/**
 * One sheet shown by CurlView (the left or the right page of the spread).
 */
public class CurlMesh {
    private final CurlPage mTexturePage = new CurlPage();

    public CurlPage getTexturePage() {
        return mTexturePage;
    }
}
