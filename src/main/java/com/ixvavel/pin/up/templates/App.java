/*
 * Application that builds its app-wide coroutine scope at construction from a fresh job combined
 * with a shared context. At startup it reads install info and hands the approval timestamp to the
 * SDK initialiser from the service locator.
 */
package com.ixvavel.pin.up.templates;

import sdk.SdkInitializer;
import sdk.ServiceLocator;

import flows.FlowFactory;

import coroutines.DispatcherHolder;
import coroutines.JobBuilder;
import coroutines.ScopeFactory;

import android.app.Application;

import app.push.InstallInfo;

import scope.AppScope;
import scope.CoroutineContexts;

import dispatch.DispatcherType;

import util.EdgeToEdgeUtil;

public final class App extends Application {
    public final AppScope scope;

    public App() {
        JobBuilder job = new JobBuilder();
        DispatcherType dispatcher = DispatcherHolder.dispatcher;
        AppScope wrappedJob = ScopeFactory.create(FlowFactory.combine(job, CoroutineContexts.instance.context));
        this.scope = wrappedJob;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        InstallInfo installInfo = EdgeToEdgeUtil.readInstallInfo(this);
        String approvedAt = installInfo != null ? installInfo.approvedAt : null;
        // A missing install record or a missing approvedAt value is passed on as an empty string,
        // so initWithContext never receives null.
        if (approvedAt == null) {
            approvedAt = "";
        }
        ((SdkInitializer) ServiceLocator.instance.get()).initWithContext(this, approvedAt);
    }
}
