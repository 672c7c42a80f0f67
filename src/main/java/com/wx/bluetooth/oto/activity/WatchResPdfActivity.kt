/*
 * Shows a bundled PDF manual, picking the Polish or English file from the device locale, in a
 * scrollable viewer with a scroll handle. updateView sets up the back button and title and
 * triggers the load through the no-argument initData. Page-change callbacks store the current
 * page, and the next load opens on that page. When loading finishes, the table of contents is
 * walked recursively.
 */
package com.wx.bluetooth.oto.activity

import android.os.Bundle
import android.view.View
import com.shockwave.pdfium.PdfDocument
import com.sunontalent.sunmobile.pdfviewer.listener.OnLoadCompleteListener
import com.sunontalent.sunmobile.pdfviewer.listener.OnPageChangeListener
import com.sunontalent.sunmobile.pdfviewer.scroll.DefaultScrollHandle
import com.wx.bluetooth.R
import com.wx.utils.base.GWBaseActivity
import kotlinx.android.synthetic.main.study_act_pdf.*

class WatchResPdfActivity : GWBaseActivity(), OnLoadCompleteListener, OnPageChangeListener {

    // The no-argument initData overload does the loading; the Bundle overload below is empty and
    // is not part of this path.
    override fun updateView() {
        applyDeBounceClickListener(iv_top_left)
        initData()
        iv_top_center.setText(R.string.help)
    }

    override fun onDeBounceClick(view: View) {
        when (view.id) {
            R.id.iv_top_left -> finish()
        }
    }

    fun initData() {
        val current = resources.configuration.locale

        try {
            // Polish is chosen when either the country is "PL" or the language is "pl"; any other
            // locale, such as en_US, gets the English manual.
            if (current.country != "PL" && current.language != "pl") {
                display("manual_APP_EN_new.pdf")
            } else {
                display("manual_APP_PL_new.pdf")
            }
        } catch (e: Exception) {
            display("manual_APP_EN_new.pdf")
        }
    }

    private fun display(file: String?) {
        if (file != null) {
            // Safe calls mean nothing loads if pdfView is null; defaultPage uses the last page
            // reported by onPageChanged, which is 0 before any change.
            pdfView?.fromAsset(file)?.defaultPage(pageNumber)?.onPageChange(this)
                ?.enableAnnotationRendering(true)
                ?.onLoad(this)?.scrollHandle(DefaultScrollHandle(this))
                ?.load()
        }
    }

    private var pageNumber = 0

    override fun onPageChanged(page: Int, pageCount: Int) {
        pageNumber = page
    }

    override fun loadComplete(nbPages: Int) {
        pdfView?.tableOfContents?.let {
            printBookmarksTree(it, "-")
        }
    }

    // Recurses into each bookmark's children, adding one dash to sep per level of depth.
    private fun printBookmarksTree(tree: List<PdfDocument.Bookmark>, sep: String) {
        for (b in tree) {
            if (b.hasChildren()) {
                printBookmarksTree(b.children, "$sep-")
            }
        }
    }

    override fun bindLayout(): Int {
        return R.layout.study_act_pdf
    }

    override fun initData(savedInstanceState: Bundle?) {

    }
}
