/*
 * Checked exception with no message and no extra data.
 */
package com.belrilor.dbviewer.ui.exception;

public class RequiredUpdateApplicationException extends Exception {

    public RequiredUpdateApplicationException(){
        super();
    }
}
