/*
 * Stand-in for the outside PDF viewer that no registry serves, and no renderer: it opens the PDF,
 * counts its pages and shows which file and page it holds, as text. Only what WatchResPdfActivity
 * calls.
 */
package com.sunontalent.sunmobile.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
