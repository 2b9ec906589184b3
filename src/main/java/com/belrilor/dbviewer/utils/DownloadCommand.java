/*
 * Integer codes for a download process: -1 means unknown, 0 to 6 are commands such as adding,
 * pausing or unzipping, 101 to 106 and 123 are reports, and 9999 updates the UI; no two codes
 * share a value.
 */
package com.belrilor.dbviewer.utils;

public interface DownloadCommand {
    int UNKNOWN = -1;
    int MAIN_PROCESS_STARTED = 0;
    int ADD_NEW_DOWNLOAD = 1;
    int RESUME_CURRENT_DOWNLOAD = 2;
    int PAUSE_CURRENT_DOWNLOAD = 3;
    int REMOVE_DOWNLOAD = 4;
    int FORCE_DOWNLOAD = 5;
    int ADD_UNZIP = 6;


    int CHECK_PROCESS_STARTED = 1110;
    int STOP_CURRENT_DOWNLOAD = 333;


    int REPORT_DOWNLOAD_COMPLETE = 101;
    int REPORT_DOWNLOAD_COMPLETE_LIST = 102;
    int REPORT_DOWNLOAD_PROCESS = 103;
    int REPORT_ERROR = 104;
    int REPORT_UNZIP_COMPLETE = 105;
    int REPORT_UNZIP_PROCESS = 106;
    int REPORT_START_DOWNLOAD = 123;

    int UPDATE_UI = 9999;
}
