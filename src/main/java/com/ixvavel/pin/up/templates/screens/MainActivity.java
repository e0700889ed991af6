/*
 * Entry screen that gives each install a persistent UUID, starts a one-time registration coroutine
 * with it and then opens PreLoaderActivity and finishes itself. On Android 13 and later, without
 * notification permission, it may first ask for that permission, and the result goes to
 * ActivityResultMapping. Three flags and the pending UUID are saved across recreation, so the
 * permission request, registration and navigation each run at most once per flow.
 */
package com.ixvavel.pin.up.templates.screens;

import results.ActivityResultMapping;

import kotlin.jvm.internal.Intrinsics;


import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import kotlin.LazyKt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.update.DependencyProvider;
import app.update.StoredValueCoroutine;

import com.ixvavel.pin.up.templates.PreLoaderActivity;

import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.activity.result.ActivityResultLauncher;

import androidx.core.content.ContextCompat;


import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import kotlin.Lazy;
import kotlin.coroutines.EmptyCoroutineContext;

public final class MainActivity extends AppCompatActivity {
    public static final int DEFAULT;
    /**
     * The three lazies come from DependencyProvider with selectors 1, 0 and 2. getPrefs casts
     * prefsLazy to SharedPreferences, and startRegistration uses repositoryLazy as a
     * CoroutineScope.
     */
    public final Lazy prefsLazy;
    public final Lazy repositoryLazy;
    public final Lazy dependencyLazy;
    /**
     * hasNavigated guards launchPreLoader and hasStartedRegistration guards startRegistration.
     * permissionInFlight marks a pending permission dialog, so a recreated activity does not
     * launch it again.
     */
    public boolean hasNavigated;
    public boolean hasStartedRegistration;
    public boolean permissionInFlight;
    public String pendingInstallUuid;
    public final ActivityResultLauncher<String> notificationPermissionLauncher;

    static {
        DEFAULT = 0;
    }

    public MainActivity() {
        this.prefsLazy = LazyKt.lazy(new DependencyProvider(this, 1));
        this.repositoryLazy = LazyKt.lazy(new DependencyProvider(this, 0));
        this.dependencyLazy = LazyKt.lazy(new DependencyProvider(this, 2));
        // The result launcher is registered in the constructor because the activity result API
        // requires registration before the activity is started.
        this.notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultMapping(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        boolean savedFlag;
        String uuid;
        super.onCreate(savedInstanceState);
        // Each flag is restored from the saved bundle and defaults to false on a fresh start.
        if (savedInstanceState != null) {
            savedFlag = savedInstanceState.getBoolean("state_has_navigated");
        } else {
            savedFlag = false;
        }
        this.hasNavigated = savedFlag;
        if (savedInstanceState != null) {
            savedFlag = savedInstanceState.getBoolean("state_has_started_registration");
        } else {
            savedFlag = false;
        }
        this.hasStartedRegistration = savedFlag;
        if (savedInstanceState != null) {
            savedFlag = savedInstanceState.getBoolean("state_permission_in_flight");
        } else {
            savedFlag = false;
        }
        this.permissionInFlight = savedFlag;
        if (savedInstanceState != null) {
            uuid = savedInstanceState.getString("state_pending_install_uuid");
        } else {
            uuid = null;
        }
        this.pendingInstallUuid = uuid;
        // A UUID from the saved bundle wins. Otherwise the stored UUID is used, or a new one is
        // generated.
        if (uuid == null) {
            uuid = getOrCreateInstallUuid();
        }
        this.pendingInstallUuid = uuid;
        // Below API 33 there is no runtime notification permission, so registration and navigation
        // start at once.
        if (Build.VERSION.SDK_INT < 33) {
            startRegistration(uuid);
            launchPreLoader(uuid);
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // While a request is pending, or on a recreated activity, nothing more is started
            // here, and the flow must be carried on by the permission result handler.
            if (this.permissionInFlight) {
                return;
            }
            if (savedInstanceState != null) {
                return;
            }
            // The notification permission is only asked for once.
            if (getPrefs().getBoolean("notification_permission_requested", false)) {
                startRegistration(uuid);
                launchPreLoader(uuid);
                return;
            }
            // The in-flight flag and the persisted "requested" flag are both set before launching,
            // so the prompt is not shown a second time even if the activity is recreated while the
            // dialog is open.
            this.permissionInFlight = true;
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("notification_permission_requested", true);
            editor.apply();
            this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            return;
        }
        // This is reached on API 33 and later when the permission is already granted.
        startRegistration(uuid);
        launchPreLoader(uuid);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads back.
        Intrinsics.checkNotNullParameter(outState, "outState");
        outState.putBoolean("state_has_navigated", this.hasNavigated);
        outState.putBoolean("state_has_started_registration", this.hasStartedRegistration);
        outState.putBoolean("state_permission_in_flight", this.permissionInFlight);
        outState.putString("state_pending_install_uuid", this.pendingInstallUuid);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the stored "install_uuid" if it is non-null and non-blank. Otherwise it generates a
     * random UUID, writes it with apply (an asynchronous commit) and returns it, so a blank stored
     * value is replaced.
     */
    public final String getOrCreateInstallUuid() {
        SharedPreferences prefs = getPrefs();
        String existing = prefs.getString("install_uuid", null);
        if (existing != null && !StringsKt.isBlank(existing)) {
            return existing;
        }
        String newUuid = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(newUuid, "toString(...)");
        SharedPreferences prefs2 = getPrefs();
        SharedPreferences.Editor editor = prefs2.edit();
        editor.putString("install_uuid", newUuid);
        editor.apply();
        return newUuid;
    }

    public final SharedPreferences getPrefs() {
        Object value = this.prefsLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (SharedPreferences) value;
    }

    /**
     * Sets hasNavigated before starting PreLoaderActivity with the UUID as "extra_install_uuid".
     * It then finishes this activity so it leaves the back stack, and a second call is a no-op.
     */
    public final void launchPreLoader(String installUuid) {
        if (this.hasNavigated) {
            return;
        }
        this.hasNavigated = true;
        Intent intent = new Intent(this, PreLoaderActivity.class);
        intent.putExtra("extra_install_uuid", installUuid);
        startActivity(intent);
        finish();
    }

    /**
     * Launches StoredValueCoroutine on the repository scope. The flag is set before the launch, so
     * any later call, for example from the permission path, does nothing.
     */
    public final void startRegistration(String installUuid) {
        if (this.hasStartedRegistration) {
            return;
        }
        this.hasStartedRegistration = true;
        BuildersKt.launch((CoroutineScope) this.repositoryLazy.getValue(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StoredValueCoroutine(this, installUuid));
    }
}
