/*
 * On process start, registers one shared lifecycle observer with the whole-process lifecycle and
 * initializes the preference utility with the application context.
 */
package com.solvevo.app.hybrid.application;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.solvevo.app.hybrid.observer.AppLifecycleObserver;
import com.solvevo.app.hybrid.util.PrefUtils;

public class MyApplication extends Application {

    /**
     * Public and static, so other code reaches the same instance that receives process lifecycle
     * events.
     */
    public static AppLifecycleObserver appObserver=new AppLifecycleObserver();

    @Override
    public void onCreate() {
        super.onCreate();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(appObserver);
        PrefUtils.init(this);
    }
}
