package com.selnonia.office;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

// setSession / clearSession and the background check they schedule
public class CheckTest extends AppTest {
    WorkInfo.State state() throws Exception {
        List<WorkInfo> w = WorkManager.getInstance(app).getWorkInfosForUniqueWork(CheckWorker.WORK).get();
        return w.isEmpty() ? null : w.get(0).getState();
    }

    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }
    List<Notification> posted() { return shadowOf(nm()).getAllNotifications(); }

    @Test public void setSessionSchedulesTheCheckAndClearSessionStopsIt() throws Exception {
        launchOn("https://office.example.com");
        call("setSession", "", "https://office.example.com");
        assertNull(state());
        assertFalse(prefs.contains("tok"));

        call("setSession", "t1", "https://office.example.com/m/");
        assertEquals("t1", prefs.getString("tok", ""));
        assertEquals("https://office.example.com", prefs.getString("srv", ""));
        assertEquals(WorkInfo.State.ENQUEUED, state());
        assertNotNull(nm().getNotificationChannel(CheckWorker.CHANNEL));
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);

        call("clearSession");
        assertEquals(WorkInfo.State.CANCELLED, state());
    }

    @Test public void setSessionForgetsWhatWasSeenOnlyForAnotherAccountOrServer() throws Exception {
        launchOn("https://office.example.com");
        call("setSession", "t1", "");
        assertEquals("https://office.example.com", prefs.getString("srv", ""));
        prefs.edit().putInt("lastN", 2).putInt("lastC", 1).commit();
        call("setSession", "t1", "https://office.example.com");
        assertEquals(2, prefs.getInt("lastN", 0));
        call("setSession", "t2", "https://office.example.com");
        assertFalse(prefs.contains("lastN") || prefs.contains("lastC"));
        prefs.edit().putInt("lastN", 2).putInt("lastC", 1).commit();
        call("setSession", "t2", "https://other.example.com");
        assertFalse(prefs.contains("lastN") || prefs.contains("lastC"));
    }

    // As WorkManager runs a worker: made by its worker factory from the class name, then started
    void runCheck() throws Exception {
        WorkerParameters p = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
            new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        ListenableWorker w = WorkerFactory.getDefaultWorkerFactory()
            .createWorkerWithDefaultFallback(app, CheckWorker.class.getName(), p);
        assertEquals(ListenableWorker.Result.success(), w.startWork().get());
    }

    void add(String srv, String tok, String kind) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(srv + "/add?tok=" + tok + "&kind=" + kind).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
    }

    @Test public void checkAnnouncesWhatIsNewWhileTheAppIsAway() throws Exception {
        String srv = startStub();
        launchOn(srv);
        call("setSession", "t1", srv);
        ctl.pause();
        add(srv, "t1", "c");
        add(srv, "t2", "n");
        runCheck();
        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        assertEquals("1 new message", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
            shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, prefs.getInt("lastC", 0));

        nm().cancelAll();
        runCheck();
        assertTrue(posted().isEmpty());

        ctl.resume();
        add(srv, "t1", "n");
        runCheck();
        assertTrue(posted().isEmpty());
        assertEquals(1, prefs.getInt("lastN", 0));
    }

    @Test public void failedCheckPostsAndChangesNothing() throws Exception {
        String srv = startStub();
        launchOn(srv);
        call("setSession", "t1", srv + "/nowhere");
        ctl.pause();
        add(srv, "t1", "n");
        runCheck();
        assertTrue(posted().isEmpty());
        assertFalse(prefs.contains("lastN"));
    }
}
