/*
 * Lets a holder close its dialog through one dismiss call.
 */
package com.belrilor.dbviewer.ui.view;

public interface IDialogHandler {
    void dismiss();
}
