package com.solvevo.app.hybrid.util;

import android.util.Log;

/**
 * 커스텀 로깅 유틸리티
 *
 * - 호출자 클래스/메서드/라인 정보를 로그 메시지 앞에 붙임
 * - debug 빌드일 때만 로그 출력
 */
public class GLog {
    private static final String DEFAULT_TAG = "GLog";
    /**
     * Public and starts true, so every level logs until init(true) runs; any caller can also flip
     * it directly.
     */
    public static boolean isDebugBuild = true; // debug 빌드 여부 (기본값: true로 초기화)

    private GLog() {
        // 유틸리티 클래스 - 인스턴스 생성 방지
    }

    // Verbose 로그
    public static void v(final String message) {
        // The one-argument verbose call passes no throwable; only v() forwards one, and d/i/w/e
        // never log a throwable.
        v(DEFAULT_TAG, message, null);
    }

    public static void v(final String tag, final String message) {
        v(tag, message, null);
    }

    public static void v(final String tag, final String message, final Throwable tr) {
        if (isDebugBuild) {
            Log.v(tag, buildLogMessage(message), tr);
        }
    }

    // Debug 로그
    public static void d(final String message) {
        d(DEFAULT_TAG, message);
    }

    public static void d(final String tag, final String message) {
        if (isDebugBuild) {
            Log.d(tag, buildLogMessage(message));
        }
    }

    // Info 로그
    public static void i(final String message) {
        i(DEFAULT_TAG, message);
    }

    public static void i(final String tag, final String message) {
        if (isDebugBuild) {
            Log.i(tag, buildLogMessage(message));
        }
    }

    // Warning 로그
    public static void w(final String message) {
        w(DEFAULT_TAG, message);
    }

    public static void w(final String tag, final String message) {
        if (isDebugBuild) {
            Log.w(tag, buildLogMessage(message));
        }
    }

    // Error 로그
    public static void e(final String message) {
        e(DEFAULT_TAG, message);
    }

    public static void e(final String tag, final String message) {
        if (isDebugBuild) {
            Log.e(tag, buildLogMessage(message));
        }
    }

    /**
     * 스택 트레이스를 분석하여 호출자 정보를 포함한 로그 메시지 생성
     */
    private static String buildLogMessage(final String message) {
        // The array starts with VM and Thread frames for getStackTrace itself, then GLog's own
        // frames, and only then the caller.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final int callerIndex = findCallerStackTraceIndex(stackTrace);
        
        // With no frame outside GLog and the skipped system classes, the message is logged without
        // the caller prefix.
        if (callerIndex == -1 || callerIndex >= stackTrace.length) {
            return message;
        }
        
        final StackTraceElement caller = stackTrace[callerIndex];
        final String className = caller.getClassName();
        // Example: "com.app.MainActivity$1" becomes "MainActivity$1" here and "MainActivity"
        // below.
        final String simpleClassName = className.contains(".") 
                ? className.substring(className.lastIndexOf('.') + 1) 
                : className;
        
        // 내부 클래스 처리 (예: MainActivity$1 -> MainActivity)
        final String cleanClassName = simpleClassName.contains("$")
                ? simpleClassName.substring(0, simpleClassName.indexOf('$'))
                : simpleClassName;
        
        // Example result: "[MainActivity.onCreate():42] hello".
        return "[" + cleanClassName + "." + caller.getMethodName() + "():" + caller.getLineNumber() + "] " + message;
    }

    /**
     * 실제 호출자의 스택 트레이스 인덱스를 찾음
     */
    private static int findCallerStackTraceIndex(final StackTraceElement[] stackTrace) {
        final String thisClassName = GLog.class.getName();
        
        // Returns the first frame whose class is not GLog, dalvik.system.VMStack or
        // java.lang.Thread, so calls through overloads like v(msg) -> v(tag, msg, null) still
        // report the outer caller.
        for (int i = 0; i < stackTrace.length; i++) {
            final String className = stackTrace[i].getClassName();
            
            // GLog 클래스 자체와 시스템 메서드들을 건너뜀
            if (!className.equals(thisClassName) 
                    && !className.startsWith("dalvik.system.VMStack")
                    && !className.startsWith("java.lang.Thread")) {
                return i;
            }
        }
        
        return -1;
    }

    /**
     * 빌드 종류 설정 (앱 초기화 시 사용)
     * @param isRelease true: release 빌드 (로그 비활성화), false: debug 빌드
     */
    public static void init(final boolean isRelease) {
        // Passing true turns off every level, including errors.
        isDebugBuild = !isRelease;
    }
}
