package com.torsalia.urbani;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A phone's WebView tells its client when a page of data it was given has loaded; Robolectric's
 * tells nothing unless asked, and the terms page shows its text and its button only on that word.
 * Pages loaded from a URL stay as Robolectric has them.
 */
@Implements(WebView.class)
public class LoadedPageShadow extends ShadowWebView {

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
