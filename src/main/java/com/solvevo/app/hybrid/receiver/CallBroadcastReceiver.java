/*
 * Turns phone-state broadcasts into call-state flags saved through PersistentService, and starts
 * or stops that service. Each event must carry a number and a state, and an identical state
 * repeated within one second is dropped. It then branches on the action: the test incoming action,
 * the test outgoing action (ignored), or the system PHONE_STATE action. On the system action,
 * ringing or off-hook writes flags, saves the number and starts the service, while idle hides the
 * popup, resets the flags and stops the service. The duplicate filter keeps its state in static
 * fields shared by every receiver instance.
 */
package com.solvevo.app.hybrid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solvevo.app.hybrid.activity.ServiceStarterActivity;
import com.solvevo.app.hybrid.service.PersistentService;
import com.solvevo.app.hybrid.util.PrefUtils;

public class CallBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "CallBroadcastReceiver";

    private SharedPreferences preferences;

    /**
     * These are static so the filter still works when each broadcast is handled by a new receiver
     * instance.
     */
    private static String lastReceivedState = "";
    private static long lastReceivedTimestamp = 0;
    private static final long DUPLICATE_STATE_INTERVAL_MS = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        long currentTime = System.currentTimeMillis();
        String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        Log.d(TAG, "수신된 전화 번호: " + phoneNumber);

        // The event is dropped before its state is examined, so an IDLE broadcast that carries no
        // number never reaches the cleanup branch below.
        if (phoneNumber == null) {
            Log.d(TAG, "수신된 번호가 없습니다. 이벤트 무시");
            return;
        }

        if (state == null) {
            Log.d(TAG, "수신된 상태가 null입니다. 이벤트 무시");
            return;
        }

        // 중복 이벤트 필터링
        if (state.equals(lastReceivedState) && (currentTime - lastReceivedTimestamp) < DUPLICATE_STATE_INTERVAL_MS) {
            Log.d(TAG, "짧은 시간 내 중복된 상태 이벤트 무시됨: " + state);
            return; // 중복 이벤트이므로 무시
        }

        // Only accepted events update these fields, so the one-second window is measured from the
        // last event that was handled.
        lastReceivedState = state;
        lastReceivedTimestamp = currentTime;

        Log.d(TAG, "수신된 전화 상태: " + state);

        Log.d(TAG, "CallBroadcastReceiver > onReceive >> " + intent.getAction());
        Log.d(TAG, "Receiver instance: " + this.toString());

        preferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // This reads the same extra as state, so it is non-null here because null states returned
        // earlier.
        String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        Log.d(TAG,"phone state : " + phone_state);

        // The substring match accepts any action whose name contains the marker, whatever its
        // prefix.
        if (intent.getAction().indexOf("TEST_INCOMING_CALL") >= 0 ) {
            boolean isIncoming = phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING);
            // The arguments alternate keys and values. RINGING is written as "Y" for both states,
            // OFFHOOK is the opposite of isIncoming, and call.isIncoming is stored as the text
            // "true" or "false".
            PersistentService.putPreferences(context, "EXTRA_STATE_RINGING", "Y", "EXTRA_STATE_OFFHOOK", isIncoming ? "N" : "Y", "EXTRA_STATE_IDLE", "N", "call.isIncoming", isIncoming ? "true" : "false");

            // The test path clears both stored number keys instead of saving the incoming number.
            PersistentService.putPreferences(context.getApplicationContext(), "call.incommingNumber", "");
            PersistentService.putPreferences(context.getApplicationContext(), "strIN_NUMBER", "");

            Log.d("IncomingNumber", "incomingNumber is ");

            try {
                if( phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ) {
                    PersistentService.putPreferences(context.getApplicationContext(), "EXTRA_STATE_OFFHOOK", "Y", "EXTRA_STATE_IDLE", "N");
                    Log.d(TAG,"set EXTRA_STATE_OFFHOOK is Y");
                    Log.d(TAG,"EXTRA_STATE_OFFHOOK : " + phoneNumber);
                }

                PersistentService.putPreferences(context.getApplicationContext(), "FCM_removePopup", "N");

                try {
                    // From Android O onward a background start must use startForegroundService.
                    // Here a failure is only logged, with no activity fallback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(new Intent(context, PersistentService.class));
                    else
                        context.startService(new Intent(context, PersistentService.class));
                }catch (Exception e) {
                    Log.d(TAG, ">>> RESET Exception is " + e.getMessage());
                }

            } catch(Exception e) {
                Log.d(TAG, ">>> Exception is " + e.getMessage());
            }
        } else if (intent.getAction().indexOf("TEST_OUTGOING_CALL") >= 0) {
            // 발신 테스트 이벤트는 처리하지 않음
        } else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            if (phone_state != null) {
                if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
                        || phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    // The number is saved as the outgoing number for both ringing and off-hook.
                    PrefUtils.getInstance().setOutgoingNumber(phoneNumber);
                    boolean isIncoming = phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING);
                    PersistentService.putPreferences(context.getApplicationContext(), "EXTRA_STATE_RINGING", "Y", "EXTRA_STATE_OFFHOOK", isIncoming ? "N" : "Y", "EXTRA_STATE_IDLE", "N", "call.isIncoming", isIncoming ? "true" : "false");

                    // This reads the same extra as phoneNumber, so it is non-null here and both
                    // number keys are always written on this path.
                    String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if (incomingNumber != null) {
                        Log.d("incomingNumber", "incomingNumber is " + incomingNumber);
                        PersistentService.putPreferences(context.getApplicationContext(), "call.incommingNumber", incomingNumber);
                        PersistentService.putPreferences(context.getApplicationContext(), "strIN_NUMBER", incomingNumber);
                    }

                    Log.d("IncomingNumber", "incomingNumber is " + incomingNumber);

                    try {
                        if ( phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ) {
                            PersistentService.putPreferences(context.getApplicationContext(), "EXTRA_STATE_OFFHOOK", "Y", "EXTRA_STATE_IDLE", "N");
                            Log.d(TAG, "set EXTRA_STATE_OFFHOOK is Y");
                        }
                        // Setting "N" on the removal flag keeps a popup from being dismissed by a
                        // leftover "Y" from an earlier call.
                        PersistentService.putPreferences(context.getApplicationContext(), "FCM_removePopup", "N");
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                context.startForegroundService(new Intent(context, PersistentService.class));
                            else
                                context.startService(new Intent(context, PersistentService.class));
                        } catch (Exception e) {
                            Log.d(TAG, ">>> RESET Exception is " + e.getMessage());

                            // If the service cannot be started, the app falls back to opening
                            // ServiceStarterActivity. FLAG_ACTIVITY_NEW_TASK is required to start
                            // an activity from a receiver context, and CLEAR_TASK replaces any
                            // existing task.
                            Intent intent2 = new Intent(context, ServiceStarterActivity.class);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent2);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, ">>> Exception is " + e.getMessage());
                    }
                }
                else if(phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE )) {
                    // The static instance is null when the service is not running, so the popup is
                    // hidden only on a live instance.
                    if (PersistentService.instance != null) {
                        PersistentService.instance.hiddenPopupWebView(null);
                    }

                    Intent serviceIntent = new Intent(context, PersistentService.class);
                    // This resets every call flag to its idle value and empties both stored
                    // numbers. FCM_removePopup is set to "Y" to signal that the popup should be
                    // removed.
                    PersistentService.putPreferences(context.getApplicationContext(), 
                            "FCM_removePopup", "Y", "EXTRA_STATE_IDLE", "Y", "EXTRA_STATE_OFFHOOK", "N", "EXTRA_STATE_RINGING", "N", "strIN_NUMBER", "", "strOUT_NUMBER", "");
                    // If the service is not running, stopService simply does nothing.
                    context.stopService(serviceIntent);
                }
            }
        }
    }
}
