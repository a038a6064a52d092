/*
 * Tracks whether the observed lifecycle owner is visible. The flag is set to true in onStart and
 * cleared in onStop, and isAppInForeground reports it.
 */
package com.solvevo.app.hybrid.observer;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.solvevo.app.hybrid.util.GLog;

public class AppLifecycleObserver implements DefaultLifecycleObserver {
    /**
     * Starts false, so the app reads as background until the first onStart arrives.
     */
    private boolean isForeground = false; // 내부 상태를 저장할 변수 (외부 접근 차단)
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        isForeground = false;
        GLog.d("AppState", "앱이 Background 상태입니다@");
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        GLog.d("AppState", "앱이 Foreground 상태입니다");
        isForeground = true;
    }
    /**
     * Returns the state recorded by the most recent onStart or onStop; it is false if neither has
     * run yet.
     */
    public boolean isAppInForeground() {
        return isForeground;
    }
}
