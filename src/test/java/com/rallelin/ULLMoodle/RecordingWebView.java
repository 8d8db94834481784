package com.rallelin.ULLMoodle;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every URL a WebView is asked to load, where ShadowWebView keeps the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> urls = new ArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // As on a device, a WebView used off the thread that made it throws
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("WebView used on thread " + Thread.currentThread().getName());
        urls.add(url);
        super.loadUrl(url);
    }

    /** The page shown: a javascript: URL runs in it, as on a device. */
    @Implementation
    @Override
    protected String getUrl() {
        for (int i = urls.size() - 1; i >= 0; i--)
            if (!urls.get(i).startsWith("javascript:"))
                return urls.get(i);
        return null;
    }
}
