/*
 * Starts PersistentService as a foreground service from an activity's context, then finishes at
 * once, so the activity exists only to make that start.
 */
package com.solvevo.app.hybrid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.solvevo.app.hybrid.service.PersistentService;

/*
 * CallBroadcastReceiver가 서비스 시작을 거부당했을 때, activity에서 PersistentService를 시작하고 종료
 * */
public class ServiceStarterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContextCompat.startForegroundService(this, new Intent(this, PersistentService.class));
        // Finishing straight after the start leaves no screen behind.
        finish();
    }
}
