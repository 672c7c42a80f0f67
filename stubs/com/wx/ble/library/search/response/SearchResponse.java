/*
 * Stand-in for the outside Bluetooth library com.wx.ble.library, which no registry serves: only
 * what KitBluetoothClient and BTManager call, written from those callers.
 */
package com.wx.ble.library.search.response;

import com.wx.ble.library.search.SearchResult;

public interface SearchResponse {
    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    /**
     * Every task of the request has run.
     */
    void onSearchStopped();

    /**
     * stopSearch ended the search first.
     */
    void onSearchCanceled();
}
