/*
 * Robolectric tests of synchronization against the test server, each of which logs in a new user
 * first. SyncProvider.sync() is read with blockingFirst, which gives true when a sync ran and
 * false when no one is logged in. To stand in for a second device of the same account on one
 * database, the tests delete local rows and restore an earlier last-sync time, so the next sync
 * has to pull back what was pushed. Other tests check when SyncService stops itself,
 * InitialSyncService's foreground notification and its handoff to SyncService, and how
 * updateAccountBooks stores a renewal that only moves the end date.
 */
package ca.dalviro.android.utils.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import ca.dalviro.android.CSA;
import ca.dalviro.android.TestServer;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.AccountCode;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.HighlightDictionary;
import ca.dalviro.android.model.MarkingSyncPosition;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.SyncDictionary;
import ca.dalviro.android.model.UserHistoryActivityDictionary;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.Utils;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import static ca.dalviro.android.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncProviderTest {

    private static final int BOOK_ID = 2;

    /** The start of that service among those the app asked for (the libraries start others). */
    static Intent startedService(Application app, Class<?> service) {
        // The shadow records every startService call in order, and the first intent whose
        // component names the class is returned.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Implicit intents have no component and are skipped, which also keeps the class-name
            // check from dereferencing null.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        // Failing with an AssertionError makes a missing start fail the calling test, with the
        // service's name in the message.
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(CSA.getInstance());
    }

    @Test
    public void markingAndHistoryMadeOnTheDeviceComeBackOnAnotherDeviceOfTheAccount() throws Exception {
        int userId = TestServer.logInNewUser();
        int accountId = CSA.getInstance().mSessionManager.getAccountId();
        // The other device's first sync: it records its last sync time.
        assertTrue(new SyncProvider().sync().blockingFirst());
        // This timestamp is kept as the other device's last sync, taken before the marking and the
        // history row exist.
        String otherDeviceSyncTime = db().fetchAccount(userId).get(0).getTimestamp();
        assertNotNull(otherDeviceSyncTime);

        // This device: the reader saves a highlight and a reading position, then syncs.
        HighlightDictionary highlight = new HighlightDictionary();
        highlight.setBookID(BOOK_ID);
        highlight.setSyncGuid(BooksOperations.generateSyncGuid());
        highlight.setChapterId("chapter2");
        highlight.setChapter("Chapter 2");
        highlight.setIndexStart(10);
        highlight.setIndexEnd(25);
        highlight.setTextLength(15);
        highlight.setType(1);
        highlight.setContent("the otter swam");
        highlight.setTimestamp("2024-05-01T10:00:00.00");
        // The highlight and the history row are stored locally first, and the sync below pushes
        // them to the server.
        BooksOperations.createOrUpdateMarking(highlight, BOOK_ID, "chapter2");
        UserHistoryActivityDictionary history = new UserHistoryActivityDictionary();
        history.setBookID(BOOK_ID);
        history.setAccountId(userId);
        history.setSyncGuid(BooksOperations.generateSyncGuid());
        history.setChapter("Chapter 3");
        history.setChapterId("chapter3");
        history.setActionType(1);
        history.setTimestamp("2024-05-01T10:01:00.00");
        BooksOperations.createOrUpdateEpubHistory(history);
        assertTrue(new SyncProvider().sync().blockingFirst());

        // The other device: none of these rows, its own last sync time; its next sync brings them.
        db().getWritableDatabase().delete("Markings", null, null);
        db().getWritableDatabase().delete("EPubActivityHistories", null, null);
        db().updateSyncTime(accountId, otherDeviceSyncTime);
        assertTrue(new SyncProvider().sync().blockingFirst());

        // Markings are matched across devices by sync GUID, together with the book and the user.
        Markings marking = db().getMarkingBySyncGuid(highlight.getSyncGuid(), BOOK_ID, userId);
        assertNotNull(marking);
        assertEquals("chapter2", marking.getChapterId());
        assertEquals("the otter swam", marking.getContent());
        // The indexEnd of 25 that was set on the highlight comes back as the marking's char index
        // end.
        assertEquals(25, marking.getCharIndexEnd());
        boolean historyBack = false;
        for (EPubActivityHistories h : db().getEpubHistoriesForSync(userId)) {
            // The OR-assign across all rows is true if any row has both the GUID and the chapter
            // that were sent.
            historyBack |= h.getSyncGuid().equals(history.getSyncGuid()) && "chapter3".equals(h.getChapterId());
        }
        assertTrue(historyBack);
    }

    @Test
    public void removalSyncedFromAnotherDeviceReachesThisDeviceAndStaysRemovedOnTheServer() throws Exception {
        int userId = TestServer.logInNewUser();
        HighlightDictionary highlight = new HighlightDictionary();
        highlight.setBookID(BOOK_ID);
        highlight.setSyncGuid(BooksOperations.generateSyncGuid());
        highlight.setChapterId("chapter2");
        highlight.setTimestamp("2024-05-01T10:00:00.00");
        BooksOperations.createOrUpdateMarking(highlight, BOOK_ID, "chapter2");
        assertTrue(new SyncProvider().sync().blockingFirst());

        // The other device removes the highlight later and syncs.
        MarkingSyncPosition removal = SyncHelperMethods.convertCoreDataObjectToDictionary(db().getMarkingsForSync(userId)).get(0);
        removal.setSyncIsRemoved("true");
        // This timestamp is later than the highlight's own, so the removal is the newer change.
        removal.setTimestamp("2024-05-01T10:05:00.00");
        SyncDictionary otherDevice = new SyncDictionary();
        otherDevice.setMarkings(Collections.singletonList(removal));
        // Sent straight to the server as the other device's sync; a non-null result means the
        // server reported no errors.
        assertNotNull(Utils.checkForErrors(RestClient.getInstance().service.syncApp(otherDevice).blockingGet()));

        // This device's sync sends its older copy and gets the removal.
        assertTrue(new SyncProvider().sync().blockingFirst());
        assertEquals("true", db().getMarkingBySyncGuid(highlight.getSyncGuid(), BOOK_ID, userId).getSyncIsRemoved());
        // An empty SyncDictionary sends no changes and reads the server's markings, which must
        // still show the removal.
        JsonObject server = Utils.checkForErrors(RestClient.getInstance().service.syncApp(new SyncDictionary()).blockingGet());
        assertEquals("true", server.getAsJsonArray("Markings").get(0).getAsJsonObject().get("SyncIsRemoved").getAsString());
    }

    @Test
    public void loggedOutSyncSendsNothingAndSyncServiceStopsItself() {
        assertFalse(new SyncProvider().sync().blockingFirst());
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // With no one logged in, SyncService stops itself as soon as it is started.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void syncServiceKeepsRunningWhileLoggedIn() throws Exception {
        TestServer.logInNewUser();
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // destroy runs the service's onDestroy, since this test leaves the service running.
        controller.destroy();
    }

    @Test
    public void initialSyncRunsInTheForegroundOnItsChannelAndHandsOverToSyncService() throws Exception {
        TestServer.logInNewUser();
        Application app = RuntimeEnvironment.getApplication();
        // The STARTFOREGROUND_ACTION action is what asks the service to run in the foreground.
        Intent start = new Intent(app, InitialSyncService.class).setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        ServiceController<InitialSyncService> controller = Robolectric.buildService(InitialSyncService.class, start)
                .create().startCommand(0, 1);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // The foreground notification is posted on the "Synchronization" channel, which must exist
        // before it is used.
        assertNotNull(notificationManager.getNotificationChannel("Synchronization"));
        assertEquals("Synchronization", shadowOf(controller.get()).getLastForegroundNotification().getChannelId());

        // The service stops itself once its first sync is done, and the sync-in-progress flag must
        // then be cleared.
        waitUntil("the first sync", () -> shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(SyncPref.INSTANCE.isSyncInProgress());
        // startedService throws if SyncService was never started, so this line checks the handoff.
        startedService(app, SyncService.class);
        // A stored sync timestamp on the account shows that the first sync completed.
        assertNotNull(db().fetchAccount(CSA.getInstance().mSessionManager.getUserId()).get(0).getTimestamp());
    }

    @Test
    public void renewalThatOnlyMovesTheEndDateIsStored() {
        CSA.getInstance().mSessionManager.createLoginSession(900, "token");
        CSA.getInstance().mSessionManager.setAccountId(990);
        // Stores a book with id 3 for user 900 whose start date equals the renewal's start date
        // and whose end date is earlier than the renewal's.
        db().addToAccountBooks("2030-01-01T00:00:00", 21, 3, 900, 1, 77, null,
                "2030-01-01T00:00:00", "2031-01-01T00:00:00");
        // The renewal keeps the start date and sets a later end date, so only the end date differs
        // from the stored row.
        AccountCode renewal = new AccountCode(77, 990, 103, 3, "2030-06-01T00:00:00",
                "2030-01-01T00:00:00", "2032-01-01T00:00:00", 1);

        SyncHelperMethods.updateAccountBooks(Collections.singletonList(renewal), 900, 21);

        AccountBooks stored = SyncHelperMethods.getAccountBookForBookId(db().getActiveAccountBooks(900), 3);
        assertNotNull(stored);
        // The stored end date must now be the renewal's end date, while the start date stays as it
        // was.
        assertTrue(AdapterUtils.areDatesSame("2032-01-01T00:00:00", stored.getEndDate()));
        assertTrue(AdapterUtils.areDatesSame("2030-01-01T00:00:00", stored.getStartDate()));
    }
}
