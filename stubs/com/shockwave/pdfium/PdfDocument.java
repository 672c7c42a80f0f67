/*
 * Stand-in for the outside PDF viewer that no registry serves, and no renderer: it opens the PDF,
 * counts its pages and shows which file and page it holds, as text. Only what WatchResPdfActivity
 * calls.
 */
package com.shockwave.pdfium;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {

    /**
     * An entry of a document's table of contents.
     */
    public static class Bookmark {
        private final List<Bookmark> children = new ArrayList<>();

        public List<Bookmark> getChildren() {
            return children;
        }

        public boolean hasChildren() {
            return !children.isEmpty();
        }
    }
}
