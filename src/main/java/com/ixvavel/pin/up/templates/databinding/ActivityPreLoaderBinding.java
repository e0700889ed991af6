/*
 * Inflates the pre-loader layout without a parent and exposes its root FrameLayout; no child views
 * are bound by id.
 */
package com.ixvavel.pin.up.templates.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.ixvavel.pin.up.templates.R;

/** View binding of res/layout/activity_pre_loader.xml. */
public final class ActivityPreLoaderBinding implements ViewBinding {
    private final FrameLayout rootView;

    private ActivityPreLoaderBinding(FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityPreLoaderBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_pre_loader, null, false);
        // The cast needs the layout's root element to be a FrameLayout, otherwise inflate throws
        // ClassCastException.
        return new ActivityPreLoaderBinding((FrameLayout) root);
    }
}
