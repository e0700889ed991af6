/*
 * Shows an update prompt configured entirely from Intent extras: title, description, button
 * labels, APK URL and whether the update is forced. A forced update hides the skip and close
 * buttons and blocks back presses. The primary button's UpdateDownloadClickListener receives the
 * views it changes. The download receiver, download id, APK URI and the two progress flags are not
 * set in this class; onDestroy, onResume and launchInstaller read or reset them. onResume
 * continues an install once install permission is granted, and launchInstaller passes the APK to
 * the system installer or restores the buttons if that fails.
 */
package com.ixvavel.pin.up.templates.screens;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import kotlin.text.StringsKt;


import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.update.ButtonClickListener;
import app.update.BackPressCallback;
import app.update.UpdateDownloadClickListener;
import app.update.UpdateReceiver;

import app.update.SystemBarsInsetsListener;

import com.ixvavel.pin.up.templates.R;

import androidx.appcompat.app.AppCompatActivity;

import java.util.WeakHashMap;

public final class UpdateActivity extends AppCompatActivity {
    public static final int DEFAULT;
    /**
     * These are the fallbacks when the matching extras are absent, and launchInstaller reuses
     * primaryButtonText to restore the label after a failure.
     */
    public String apkUrl = "";
    public boolean forceUpdate;
    public String primaryButtonText = "Update";
    public String secondaryButtonText = "Skip";
    public UpdateReceiver downloadReceiver;
    public long downloadId = -1L;
    public boolean installInProgress;
    public boolean awaitingInstallPermission;
    public Uri apkUri;

    static {
        DEFAULT = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        View rootView = findViewById(R.id.root);
        // With decor fitting turned off, the screen draws edge to edge, SystemBarsInsetsListener
        // applies the system bar insets to the root view, and requestApplyInsets asks for an
        // insets pass.
        ViewCompat.requestApplyInsets(rootView);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), new SystemBarsInsetsListener());

        this.forceUpdate = getIntent().getBooleanExtra("force", false);
        String urlExtra = getIntent().getStringExtra("apkUrl");
        if (urlExtra == null) {
            urlExtra = "";
        }
        this.apkUrl = urlExtra;
        // The close and skip buttons default to shown when their extras are missing.
        boolean showCloseButton = getIntent().getBooleanExtra("showCloseButton", true);
        boolean showSkipButton = getIntent().getBooleanExtra("showSkipButton", true);
        String titleExtra = getIntent().getStringExtra("updateTitle");
        if (titleExtra == null) {
            titleExtra = "";
        }
        String descriptionExtra = getIntent().getStringExtra("updateDescription");
        if (descriptionExtra == null) {
            descriptionExtra = "";
        }
        String primaryTextExtra = getIntent().getStringExtra("primaryButtonText");
        if (primaryTextExtra == null) {
            primaryTextExtra = "Update";
        }
        this.primaryButtonText = primaryTextExtra;
        String secondaryTextExtra = getIntent().getStringExtra("secondaryButtonText");
        if (secondaryTextExtra == null) {
            secondaryTextExtra = "Skip";
        }
        this.secondaryButtonText = secondaryTextExtra;

        Log.d("UpdateActivity", "onCreate | force=" + this.forceUpdate + " apkUrl='" + this.apkUrl + "'");

        TextView titleView = findViewById(R.id.title);
        TextView descriptionView = findViewById(R.id.description);
        TextView primaryButton = findViewById(R.id.btn_update);
        View skipButtonContainer = findViewById(R.id.btn_skip);
        View closeButton = findViewById(R.id.btn_close);
        View dismissButton = findViewById(R.id.btn_dismiss);
        View dismissButtonIcon = findViewById(R.id.btn_dismiss_icon);

        // A blank extra leaves the layout's own text in place. For example, a title of "  " keeps
        // the layout title.
        if (!StringsKt.isBlank(titleExtra)) {
            titleView.setText(titleExtra);
        }
        if (!StringsKt.isBlank(descriptionExtra)) {
            descriptionView.setText(descriptionExtra);
        }
        if (!StringsKt.isBlank(this.primaryButtonText)) {
            primaryButton.setText(this.primaryButtonText);
        }

        // The skip label is the first child of its container.
        TextView skipButtonText;
        // If the skip view is not a ViewGroup, or its first child is not a TextView,
        // skipButtonText stays null and the label is left untouched.
        if (skipButtonContainer instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) skipButtonContainer;
            android.view.View firstChild = container.getChildAt(0);
            if (firstChild instanceof TextView) {
                skipButtonText = (TextView) firstChild;
            } else {
                skipButtonText = null;
            }
        } else {
            skipButtonText = null;
        }
        if (!StringsKt.isBlank(this.secondaryButtonText) && skipButtonText != null) {
            skipButtonText.setText(this.secondaryButtonText);
        }

        // The button is visible only when the update is not forced and the extra allows it. For
        // example, force=true hides it even when showSkipButton=true.
        final boolean skipButtonVisible = !this.forceUpdate && showSkipButton;
        Intrinsics.checkNotNull(skipButtonContainer);
        skipButtonContainer.setVisibility(skipButtonVisible ? View.VISIBLE : View.GONE);

        final boolean closeButtonVisible = !this.forceUpdate && showCloseButton;
        Intrinsics.checkNotNull(closeButton);
        closeButton.setVisibility(closeButtonVisible ? View.VISIBLE : View.GONE);

        // ButtonClickListener selectors 0 to 3 tell apart the dismiss icon, the dismiss button,
        // the skip button and the close button.
        dismissButtonIcon.setOnClickListener(new ButtonClickListener(this, 0));
        dismissButton.setOnClickListener(new ButtonClickListener(this, 1));
        primaryButton.setOnClickListener(new UpdateDownloadClickListener(this, primaryButton, descriptionView, skipButtonContainer, closeButton));
        skipButtonContainer.setOnClickListener(new ButtonClickListener(this, 2));
        closeButton.setOnClickListener(new ButtonClickListener(this, 3));

        if (this.forceUpdate) {
            // The callback is added only for forced updates and is registered enabled, so back
            // presses are intercepted.
            this.getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(true));
        }
    }

    @Override
    public final void onDestroy() {
        // unregisterReceiver can throw if the receiver is not registered, so the exception is
        // swallowed to let destruction finish, and the field is cleared either way.
        UpdateReceiver recv = this.downloadReceiver;
        if (recv != null) {
            try {
                this.unregisterReceiver(recv);
            } catch (Exception e) {
                // ignored
            }
        }
        this.downloadReceiver = null;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // All three conditions are needed: a pending request, a known APK URI and the permission
        // now granted. The flag is cleared before launching, so a later resume does not start the
        // installer again.
        if (this.awaitingInstallPermission && this.apkUri != null && this.getPackageManager().canRequestPackageInstalls()) {
            Log.d("UpdateActivity", "Permission granted \u2192 launching install");
            this.awaitingInstallPermission = false;
            Uri uri = this.apkUri;
            Intrinsics.checkNotNull(uri);
            this.launchInstaller(uri);
        }
    }

    /**
     * Sends an ACTION_VIEW intent with the APK MIME type and read access on the URI in a new task,
     * also granting read access to the package installer directly, and then finishes every
     * activity in this task.
     */
    public final void launchInstaller(Uri uri) {
        try {
            Log.d("UpdateActivity", "Launching installer with URI: " + uri);
            Intent installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            grantUriPermission("com.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(installIntent);
            finishAffinity();
        } catch (Exception e) {
            Log.e("UpdateActivity", "Failed to launch installer", e);
            TextView descTv = this.findViewById(R.id.description);
            descTv.setText("Error starting installation. Open file from Downloads.");
            TextView primaryButton = this.findViewById(R.id.btn_update);
            View skipContainer = this.findViewById(R.id.btn_skip);
            View closeButton = this.findViewById(R.id.btn_close);
            closeButton.setEnabled(true);
            skipContainer.setEnabled(true);
            primaryButton.setEnabled(true);
            primaryButton.setText(this.primaryButtonText);
            this.installInProgress = false;
        }
    }
}
