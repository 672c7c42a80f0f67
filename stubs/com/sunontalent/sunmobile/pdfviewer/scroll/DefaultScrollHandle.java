/*
 * Stand-in for the outside PDF viewer that no registry serves, and no renderer: it opens the PDF,
 * counts its pages and shows which file and page it holds, as text. Only what WatchResPdfActivity
 * calls.
 */
package com.sunontalent.sunmobile.pdfviewer.scroll;

import android.content.Context;

/**
 * The page scroll handle; with no pages drawn, there is nothing for it to show.
 */
public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
