/*
 * Stand-in for the outside PDF viewer that no registry serves, and no renderer: it opens the PDF,
 * counts its pages and shows which file and page it holds, as text. Only what WatchResPdfActivity
 * calls.
 */
package com.sunontalent.sunmobile.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.shockwave.pdfium.PdfDocument;
import com.sunontalent.sunmobile.pdfviewer.listener.OnLoadCompleteListener;
import com.sunontalent.sunmobile.pdfviewer.listener.OnPageChangeListener;
import com.sunontalent.sunmobile.pdfviewer.scroll.DefaultScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {
    /**
     * A page object of the file, not the /Pages tree above them.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!\\w)");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    /**
     * This stand-in reads no outline, so the table of contents is empty.
     */
    public List<PdfDocument.Bookmark> getTableOfContents() {
        return new ArrayList<>();
    }

    public class Configurator {
        private final String assetName;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle handle) {
            return this;
        }

        /**
         * Throws when the asset is missing or holds no page.
         */
        public void load() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = getContext().getAssets().open(assetName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            Matcher matcher = PAGE.matcher(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
            int pageCount = 0;
            while (matcher.find()) {
                pageCount++;
            }
            if (pageCount == 0) {
                throw new IOException(assetName + " holds no page");
            }
            int page = Math.min(defaultPage, pageCount - 1);
            setText(assetName + "\n" + (page + 1) + " / " + pageCount);
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(page, pageCount);
            }
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
        }
    }
}
