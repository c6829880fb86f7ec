/*
 * Robolectric tests of two background services, run against data served by the app's API client.
 * The first test takes the category image URLs from the books response, hands them in reverse to
 * DownloadCategoriesImagesService and waits until the service stops itself. It then matches each
 * saved file, sorted by name, with a fresh download of the URL at the same index. The second test
 * fires the alarm set by a resumed activity, runs the NoticeService start that the alarm recorded,
 * and counts deliveries of its broadcast to a priority-1 receiver, first while the activity is
 * resumed and then after it is paused.
 */
package ca.dalviro.android.utils.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import ca.dalviro.android.BaseActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static ca.dalviro.android.TestServer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    /** The smallest BaseActivity: what BaseActivity itself does on create, resume and pause. */
    public static class PlainActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so whatever BaseActivity's onCreate builds
            // already uses it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void categoryImagesLandInTheOrderOfTheUrls() throws Exception {
        ArrayList<String> urls = new ArrayList<>();
        for (JsonElement category : CSA.getInstance().mApiClient.getBooksSingle().blockingGet().getAsJsonArray("categories")) {
            // Spaces are escaped so that each string is a valid URL both for the service and for
            // the OkHttp check below.
            urls.add(category.getAsJsonObject().get("image").getAsString().replaceAll(" ", "%20"));
        }
        // Reversed, so that the order on disk cannot come from the image names.
        java.util.Collections.reverse(urls);
        // With fewer than two URLs, reversing the list would leave the order unchanged, and the
        // test could not tell where the order on disk comes from.
        assertTrue(urls.size() >= 2);
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("downloadUrls", urls);
        bundle.putString("type", "category");
        // create runs onCreate and startCommand runs onStartCommand with the intent's extras,
        // which is where the service reads the URLs and the type.
        ServiceController<DownloadCategoriesImagesService> controller = Robolectric.buildService(
                DownloadCategoriesImagesService.class, new Intent(app, DownloadCategoriesImagesService.class).putExtras(bundle))
                .create().startCommand(0, 1);
        waitUntil("the images", () -> shadowOf(controller.get()).isStoppedBySelf());

        // Sorting by name puts file i next to URL i, so the service must name its files in the
        // order of the list it was given.
        File[] files = new File(app.getExternalFilesDir(null) + File.separator + "CSA" + File.separator + "category").listFiles();
        Arrays.sort(files);
        assertEquals(urls.size(), files.length);
        OkHttpClient client = new OkHttpClient();
        for (int i = 0; i < files.length; i++) {
            // The expected bytes are downloaded again from the same URL and compared with the
            // saved file.
            byte[] expected = client.newCall(new Request.Builder().url(urls.get(i)).build()).execute().body().bytes();
            assertArrayEquals(urls.get(i), expected, Files.readAllBytes(files[i].toPath()));
        }
    }

    @Test
    public void noticeIsAbortedWhileAnActivityIsResumedAndReachesLowerReceiversOtherwise() {
        Application app = RuntimeEnvironment.getApplication();
        // The counter is a one-element array, so the anonymous receiver can change it.
        final int[] received = {0};
        IntentFilter filter = new IntentFilter(NoticeService.BROADCAST);
        // Priority 1 places this receiver after any higher-priority receiver of the broadcast, so
        // it counts only the deliveries that were not aborted above it.
        filter.setPriority(1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, filter);

        // setup takes the activity through create, start and resume, which schedules the alarm
        // that is fired below.
        ActivityController<PlainActivity> activity = Robolectric.buildActivity(PlainActivity.class).setup();
        // The activity's alarm is what starts NoticeService.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Robolectric only records startService calls, so the recorded intent is used to build and
        // run NoticeService by hand.
        Intent noticeStart = SyncProviderTest.startedService(app, NoticeService.class);

        Robolectric.buildService(NoticeService.class, noticeStart).create().startCommand(0, 1);
        // Idling the main looper delivers the broadcast that the service sent.
        ShadowLooper.idleMainLooper();
        assertEquals(0, received[0]);

        activity.pause();
        // The same recorded start intent is run again, now with no activity resumed.
        ServiceController<NoticeService> notice = Robolectric.buildService(NoticeService.class, noticeStart).create().startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, received[0]);
        // After a delivered notice, the service has stopped itself and no session is logged in.
        assertTrue(shadowOf(notice.get()).isStoppedBySelf());
        assertFalse(CSA.getInstance().mSessionManager.isLoggedIn());
    }
}
