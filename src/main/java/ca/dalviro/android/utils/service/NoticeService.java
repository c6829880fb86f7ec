package ca.dalviro.android.utils.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by BaseActivity's alarm. Sends the ordered broadcast that a resumed BaseActivity
 * receives first (priority 2) and aborts, so lower-priority receivers get it only while no
 * activity is in front.
 */
public class NoticeService extends Service {

    public static final String BROADCAST = "ca.dalviro.android.utils.service.NoticeService.BROADCAST";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notice = new Intent(BROADCAST);
        notice.setPackage(getPackageName());
        sendOrderedBroadcast(notice, null);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
