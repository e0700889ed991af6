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

import androidx.appcompat.app.AppCompatActivity;

import java.util.WeakHashMap;

public final class UpdateActivity extends AppCompatActivity {
    public static final int DEFAULT;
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
        setContentView(2131427358);
        View rootView = findViewById(2131231127);
        ViewCompat.requestApplyInsets(rootView);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(2131231127), new SystemBarsInsetsListener());

        this.forceUpdate = getIntent().getBooleanExtra("force", false);
        String urlExtra = getIntent().getStringExtra("apkUrl");
        if (urlExtra == null) {
            urlExtra = "";
        }
        this.apkUrl = urlExtra;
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

        TextView titleView = (TextView) findViewById(2131231230);
        TextView descriptionView = (TextView) findViewById(2131230884);
        TextView primaryButton = (TextView) findViewById(2131230836);
        View skipButtonContainer = findViewById(2131230834);
        View closeButton = findViewById(2131230833);
        View dismissButton = findViewById(2131230832);
        View dismissButtonIcon = findViewById(2131230835);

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

        final boolean skipButtonVisible = !this.forceUpdate && showSkipButton;
        Intrinsics.checkNotNull(skipButtonContainer);
        skipButtonContainer.setVisibility(skipButtonVisible ? 0 : 8);

        final boolean closeButtonVisible = !this.forceUpdate && showCloseButton;
        Intrinsics.checkNotNull(closeButton);
        closeButton.setVisibility(closeButtonVisible ? 0 : 8);

        dismissButtonIcon.setOnClickListener(new ButtonClickListener(this, 0));
        dismissButton.setOnClickListener(new ButtonClickListener(this, 1));
        primaryButton.setOnClickListener(new UpdateDownloadClickListener(this, primaryButton, descriptionView, skipButtonContainer, closeButton));
        skipButtonContainer.setOnClickListener(new ButtonClickListener(this, 2));
        closeButton.setOnClickListener(new ButtonClickListener(this, 3));

        if (this.forceUpdate) {
            this.getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(true));
        }
    }

    @Override
    public final void onDestroy() {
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
        if (this.awaitingInstallPermission && this.apkUri != null && this.getPackageManager().canRequestPackageInstalls()) {
            Log.d("UpdateActivity", "Permission granted \u2192 launching install");
            this.awaitingInstallPermission = false;
            Uri uri = this.apkUri;
            Intrinsics.checkNotNull(uri);
            this.launchInstaller(uri);
        }
    }

    public final void launchInstaller(Uri uri) {
        try {
            Log.d("UpdateActivity", "Launching installer with URI: " + uri);
            Intent installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(1);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            grantUriPermission("com.android.packageinstaller", uri, 1);
            startActivity(installIntent);
            finishAffinity();
        } catch (Exception e) {
            Log.e("UpdateActivity", "Failed to launch installer", e);
            TextView descTv = (TextView) this.findViewById(2131230884);
            descTv.setText((CharSequence) "Error starting installation. Open file from Downloads.");
            View pbView = this.findViewById(2131230836);
            Intrinsics.checkNotNullExpressionValue(pbView, "findViewById(...)");
            TextView primaryButton = (TextView) pbView;
            View skipContainer = this.findViewById(2131230834);
            Intrinsics.checkNotNullExpressionValue(skipContainer, "findViewById(...)");
            View closeButton = this.findViewById(2131230833);
            Intrinsics.checkNotNullExpressionValue(closeButton, "findViewById(...)");
            closeButton.setEnabled(true);
            skipContainer.setEnabled(true);
            primaryButton.setEnabled(true);
            primaryButton.setText((CharSequence) this.primaryButtonText);
            this.installInProgress = false;
        }
    }
}
