/*
 * Schedules a repeating wake-up alarm that starts NoticeService, and gives every screen that
 * extends it the same foreground behaviour. On creation it sets the alarm. On resume it starts
 * SyncService if the user is logged in and it is not already running, then registers a receiver
 * for NoticeService.BROADCAST. On pause it unregisters that receiver, so the receiver is only
 * active while the activity is visible. The registration in onResume and the unregistration in
 * onPause must stay paired.
 */
package ca.dalviro.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.utils.service.NoticeService;
import ca.dalviro.android.utils.service.SyncService;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * abortBroadcast only acts on an ordered broadcast, where it stops delivery to receivers of
     * lower priority.
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlarm();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CSA.getInstance().mSessionManager.isLoggedIn() && !Utils.isServiceRunning(SyncService.class, this)) {
            startService(new Intent(this, SyncService.class));
        }
        IntentFilter filter = new IntentFilter(NoticeService.BROADCAST);
        // Priority 2 places this receiver ahead of lower-priority receivers of the same action, so
        // a visible activity can abort the broadcast before they get it.
        filter.setPriority(2);
        registerReceiver(onNotice, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on the matching registration in onResume.
        unregisterReceiver(onNotice);
    }

    private void setAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, NoticeService.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must declare its mutability. The same request code 0
            // and intent return the same PendingIntent each time, so setRepeating replaces the
            // earlier alarm instead of adding another one.
            pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        }

        // The first alarm fires one second from now, then every 5000 ms, counted on the since-boot
        // clock and waking the device.
        long wakeUpTime = SystemClock.elapsedRealtime() + 1000L;
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    wakeUpTime,
                    5000L,
                    pendingIntent);
        }
    }
}
