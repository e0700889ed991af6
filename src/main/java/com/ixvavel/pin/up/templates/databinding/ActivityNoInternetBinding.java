/*
 * Binds the no-internet layout's views by id: its header, its support text and its Close, Skip and
 * Update buttons. inflate builds the whole layout but keeps only the inner content LinearLayout as
 * the root.
 */
package com.ixvavel.pin.up.templates.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.ixvavel.pin.up.templates.R;

/**
 * View binding of res/layout/activity_no_internet.xml. Its root is the content layout inside the
 * layout's scroll view.
 */
public final class ActivityNoInternetBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView header;
    public final Button btnClose;
    public final Button btnSkip;
    public final Button btnUpdate;
    public final TextView support;

    /**
     * Any id missing from the layout leaves its field null, since findViewById returns null for
     * it.
     */
    private ActivityNoInternetBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.header = rootView.findViewById(R.id.header);
        this.btnClose = rootView.findViewById(R.id.btn_close);
        this.btnSkip = rootView.findViewById(R.id.btn_skip);
        this.btnUpdate = rootView.findViewById(R.id.btn_update);
        this.support = rootView.findViewById(R.id.support);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityNoInternetBinding inflate(LayoutInflater inflater) {
        // The outer scroll view is inflated detached and is then dropped. Because getRoot still
        // has the scroll view as its parent, making getRoot a content view on its own would fail.
        View scroll = inflater.inflate(R.layout.activity_no_internet, null, false);
        return new ActivityNoInternetBinding((LinearLayout) scroll.findViewById(R.id.content));
    }
}
