/*
 * View binding for res/layout/activity_web_view.xml, written by hand in the shape the build's view
 * binding generator gives.
 */
package com.ixvavel.pin.up.templates.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.ixvavel.pin.up.templates.R;

/**
 * Holds the web view layout's root FrameLayout and its WebView with id web_view, both fixed at
 * construction.
 */
public final class ActivityWebViewBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final WebView webView;

    private ActivityWebViewBinding(FrameLayout rootView, WebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityWebViewBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the caller attaches getRoot itself, for example through
        // setContentView.
        View root = inflater.inflate(R.layout.activity_web_view, null, false);
        // webView is null if the layout has no web_view id, and the cast requires a FrameLayout
        // root.
        return new ActivityWebViewBinding((FrameLayout) root, root.findViewById(R.id.web_view));
    }
}
