/*
 * Tests CentralData cloud calls against an HttpServer on a free loopback port, with the first
 * connect URL pointed at it. The server answers each request with the reply stored under its
 * action parameter, or an empty body. Tests cover splitting a reply into count, records and parts,
 * reading the used count, the result of a background delete, and that the auto-sync alarm queues a
 * job whose work runs the alarm callback.
 */
package com.evvinia.lib.centraldata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.evvinia.lib.shelfapps.BackupTask;
import com.evvinia.lib.shelfapps.ShelfSettings;
import com.evvinia.lib.utility.CopyProgress;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Cloud calls against a local server standing in for shelfcloudcall; replies chosen per action. */
@RunWith(RobolectricTestRunner.class)
public class CentralDataTest {
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private HttpServer server;
    private String savedUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // Keeps the lowercase letters after action=; a query without it stays whole and so
            // finds no reply.
            String action = query == null ? "" : query.replaceAll(".*[?&]?action=([a-z]+).*", "$1");
            byte[] body = replies.getOrDefault(action, "").getBytes("ISO8859-1");
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
            // An empty reply is sent with length -1, which HttpServer takes as no body.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL and pendingRoute are static, so tearDown puts them back.
        savedUrl = ServerUrls.connectUrls[0];
        ServerUrls.connectUrls[0] = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AppPrefs.pendingRoute = "uid-1";
    }

    @After
    public void tearDown() {
        ServerUrls.connectUrls[0] = savedUrl;
        AppPrefs.pendingRoute = "";
        AppActionService.alarmCallback = null;
        server.stop(0);
    }

    private CloudResponse call(String action) {
        return CentralData.callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&date={date}&z={checksum}&action=" + action + "&id=0", null, null, null, null);
    }

    @Test
    public void replyIsSplitIntoRecordsAfterOptionalCount() {
        // regld has count 2 and two records split on $@R$; regli has no count, so parts holds
        // x[!]1 and an empty trailing part; reggd is an error whose msg becomes error; regut has
        // no reply and fails.
        replies.put("regld", "<result cnt='2'>1[!]a$@R$2[!]b");
        replies.put("regli", "x[!]1$@R$");
        replies.put("reggd", "<error msg='no account'>");
        CloudResponse counted = call("regld");
        assertTrue(counted.success);
        assertEquals("2", counted.resultCount);
        assertArrayEquals(new String[] {"1[!]a", "2[!]b"}, counted.lines);
        CloudResponse plain = call("regli");
        assertArrayEquals(new String[] {"x[!]1", ""}, plain.parts);
        assertEquals("", plain.resultCount);
        CloudResponse failed = call("reggd");
        assertFalse(failed.ok);
        assertEquals("no account", failed.error);
        assertFalse(call("regut").success);
    }

    @Test
    public void usedCountComesFromFirstRecord() {
        replies.put("regux", "<result cnt='1'>12[!]3");
        CentralData.loadCloudUsedCount(null);
        // The first record 12[!]3 gives counter 12 and flagCount 3.
        assertEquals(12, AppPrefs.counter);
        assertEquals(3, AppPrefs.flagCount);
    }

    private CopyProgress deleteCloudData(String reply) throws InterruptedException {
        replies.put("regdx", reply);
        CountDownLatch done = new CountDownLatch(1);
        // onComplete counts the latch down, so the test waits up to 20 seconds for the background
        // delete.
        CopyProgress callback = new CopyProgress(0, 506, "", null);
        callback.onComplete = done::countDown;
        CentralData.deleteCloudDataInBackground(callback, 1, null);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return callback;
    }

    @Test
    public void deleteNeedsCountedReply() throws Exception {
        // A counted reply, even with count 0, gives result 1; plain text gives 0 with the
        // connection-failed message; an error reply gives the delete error message.
        CopyProgress ok = deleteCloudData("<result cnt='0'>");
        assertEquals(1, ok.resultCode);
        CopyProgress uncounted = deleteCloudData("deleted");
        assertEquals(0, uncounted.resultCode);
        assertEquals("Connection failed", uncounted.message);
        assertEquals("Delete cloud data error", deleteCloudData("<error msg='x'>").message);
    }

    @Test
    public void alarmQueuesWorkThatRunsBackupJob() {
        Application app = RuntimeEnvironment.getApplication();
        ShelfSettings.cloudSyncEnabled = true;
        // This sets a BackupTask as alarm callback and schedules a repeating alarm every
        // alarmPeriodMs.
        ShelfSettings.updateAutoSync(app);
        assertTrue(AppActionService.alarmCallback instanceof BackupTask);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmBroadcastReceiver.alarmPeriodMs, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppActionService.class.getName(), app.getSystemService(JobScheduler.class).getPendingJob(1).getService().getClassName());
        AtomicBoolean ran = new AtomicBoolean();
        // The callback is replaced by one that records it ran, so handling the alarm action runs
        // it instead of a backup.
        AppActionService.alarmCallback = context -> { ran.set(true); return true; };
        Robolectric.buildService(AppActionService.class).create().get().onHandleWork(new Intent().putExtra("action", "alarm"));
        assertTrue(ran.get());
    }
}
