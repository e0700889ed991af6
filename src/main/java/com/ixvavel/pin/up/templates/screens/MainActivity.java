package com.ixvavel.pin.up.templates.screens;

import results.ActivityResultMapping;

import runtime.Intrinsics;

import support.LauncherKey;

import text.StringUtils;

import coroutines.FlowRepository;
import coroutines.ScopeFactory;

import core.LazyFactory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import app.update.DependencyProvider;
import app.update.StoredValueCoroutine;

import com.ixvavel.pin.up.templates.PreLoaderActivity;

import base.BaseActivity;

import contract.PermissionContract;

import launch.ResultLauncher;

import permissions.Permissions;

import registry.ResultRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import lazy.LazyValue;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT;
    public final LazyValue prefsLazy;
    public final LazyValue repositoryLazy;
    public final LazyValue dependencyLazy;
    public boolean hasNavigated;
    public boolean hasStartedRegistration;
    public boolean permissionInFlight;
    public String pendingInstallUuid;
    public final ResultLauncher notificationPermissionLauncher;

    static {
        DEFAULT = 0;
    }

    public MainActivity() {
        this.prefsLazy = LazyFactory.create(new DependencyProvider(this, 1));
        this.repositoryLazy = LazyFactory.create(new DependencyProvider(this, 0));
        this.dependencyLazy = LazyFactory.create(new DependencyProvider(this, 2));
        ResultLauncher launcher = registerLauncher(new PermissionContract(2), new ActivityResultMapping(18, this));
        this.notificationPermissionLauncher = launcher;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        boolean z;
        String str;
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            z = savedInstanceState.getBoolean("state_has_navigated");
        } else {
            z = false;
        }
        this.hasNavigated = z;
        if (savedInstanceState != null) {
            z = savedInstanceState.getBoolean("state_has_started_registration");
        } else {
            z = false;
        }
        this.hasStartedRegistration = z;
        if (savedInstanceState != null) {
            z = savedInstanceState.getBoolean("state_permission_in_flight");
        } else {
            z = false;
        }
        this.permissionInFlight = z;
        if (savedInstanceState != null) {
            str = savedInstanceState.getString("state_pending_install_uuid");
        } else {
            str = null;
        }
        this.pendingInstallUuid = str;
        if (str == null) {
            str = getOrCreateInstallUuid();
        }
        this.pendingInstallUuid = str;
        if (Build.VERSION.SDK_INT < 33) {
            startRegistration(str);
            launchPreLoader(str);
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && Permissions.check(this, "android.permission.POST_NOTIFICATIONS") != 0) {
            if (this.permissionInFlight) {
                return;
            }
            if (savedInstanceState != null) {
                return;
            }
            // The notification permission is only asked for once.
            if (getPrefs().getBoolean("notification_permission_requested", false)) {
                startRegistration(str);
                launchPreLoader(str);
                return;
            }
            this.permissionInFlight = true;
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("notification_permission_requested", true);
            editor.apply();
            ResultLauncher launcher = this.notificationPermissionLauncher;
            ResultRegistry registry = launcher.registry;
            LinkedHashMap requestCodes = registry.requestCodes;
            String key = launcher.key;
            Object code = requestCodes.get(key);
            LauncherKey contract = launcher.contract;
            if (code == null) {
                throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract
                        + " and input android.permission.POST_NOTIFICATIONS. You must ensure the ActivityResultLauncher is registered before calling launch().");
            }
            int requestCode = ((Number) code).intValue();
            ArrayList launchedKeys = registry.launchedKeys;
            launchedKeys.add(key);
            try {
                registry.onLaunch(requestCode, contract, "android.permission.POST_NOTIFICATIONS");
                return;
            } catch (Exception e) {
                launchedKeys.remove(key);
                throw e;
            }
        }
        startRegistration(str);
        launchPreLoader(str);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkParameter(outState, "outState");
        outState.putBoolean("state_has_navigated", this.hasNavigated);
        outState.putBoolean("state_has_started_registration", this.hasStartedRegistration);
        outState.putBoolean("state_permission_in_flight", this.permissionInFlight);
        outState.putString("state_pending_install_uuid", this.pendingInstallUuid);
        super.onSaveInstanceState(outState);
    }

    public final String getOrCreateInstallUuid() {
        SharedPreferences prefs = getPrefs();
        String existing = prefs.getString("install_uuid", null);
        if (existing != null && !StringUtils.isBlank(existing)) {
            return existing;
        }
        String newUuid = UUID.randomUUID().toString();
        Intrinsics.checkExpression(newUuid, "toString(...)");
        SharedPreferences prefs2 = getPrefs();
        SharedPreferences.Editor editor = prefs2.edit();
        editor.putString("install_uuid", newUuid);
        editor.apply();
        return newUuid;
    }

    public final SharedPreferences getPrefs() {
        Object value = this.prefsLazy.getValue();
        Intrinsics.checkExpression(value, "getValue(...)");
        return (SharedPreferences) value;
    }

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

    public final void startRegistration(String installUuid) {
        if (this.hasStartedRegistration) {
            return;
        }
        this.hasStartedRegistration = true;
        ScopeFactory.launch((FlowRepository) this.repositoryLazy.getValue(), null, new StoredValueCoroutine(this, installUuid, null), 3);
    }
}
