/*
 * Tests the heartbeat: a GET to the acptapi url from the "heartbeat" setting, sent while started
 * and stopped by stopHeartbeat, whose reply data reaches the callback on the main thread. The
 * first test walks one process-wide schedule through a missing setting, a blank account, a start,
 * a tick, a stop and a restart; the second checks that a server that accepts a connection but
 * never answers ends in onFailure.
 */
package com.dh.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dh.DHSDKHelper;
import com.dh.log.DHExecutorManager;
import com.dh.log.base.util.DHDeviceUtils;
import com.jalmezo.navigation.age.StartApp;

import gameserver.GameServer;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The heartbeat's state is the process's, so the cases of its schedule run in order in one test.
 */
@RunWith(RobolectricTestRunner.class)
public class DHHeartbeatManagerTest {

    /**
     * Login JSON the heartbeat reads its account id, token and device info from; replacing "42"
     * blanks the account id.
     */
    private static final String LOGIN =
            "{\"accountid\":\"42\",\"token\":\"tok\",\"logintype\":\"LoginType_Reg\",\"mobileinfo\":\"phone-1\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private final List<String> results = new ArrayList<String>();

    /**
     * Posts a no-op to the SDK executor and waits for it; the executor runs one task at a time, so
     * work queued there before it has finished and the count of recorded GETs is settled.
     */
    private int heartbeats() throws Exception {
        CountDownLatch idle = new CountDownLatch(1);
        DHExecutorManager.post(idle::countDown);
        assertTrue(idle.await(10, TimeUnit.SECONDS));
        int count = 0;
        for (String line : server.requests()) {
            count += line.startsWith("GET /heartbeat?") ? 1 : 0;
        }
        return count;
    }

    private void reply(String data) throws Exception {
        // The stub serves the file named after the path, so this sets the next heartbeat reply,
        // wrapped as {"data": ...}.
        Files.write(new File(folder.getRoot(), "heartbeat").toPath(), ("{\"data\":" + data + "}").getBytes());
    }

    private static void waitMinutes(int minutes) {
        // Advances the main looper's clock; with an interval of 5, six minutes covers one more
        // tick and not two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void heartbeatSendsAtOnceAndEveryIntervalUntilStopped() throws Exception {
        // Unlike the other tests' servers, this one gets a keystore path and its password.
        server = new GameServer(folder.getRoot(), System.getProperty("stub.keystore"), "changeit");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs CacheManager.init, so the dh_sdk_setting preferences hold the shipped config the
        // heartbeat reads.
        DHSDKHelper.getInstance().onCreate(game);
        SharedPreferences settings = game.getSharedPreferences("dh_sdk_setting", 0);
        // With no heartbeat setting, the first start must send nothing.
        settings.edit().remove("heartbeat").commit();
        DHHeartbeatManager.startHeartbeat(game, LOGIN, (code, result, data) -> results.add(code + " " + result + " " + data));
        settings.edit().putString("heartbeat", "{\"acptapi\":\"" + server.url("heartbeat") + "\",\"gamepart\":\"3\",\"interval\":5}").commit();
        // The setting now exists but the login's account id is blank, which must also send
        // nothing.
        DHHeartbeatManager.startHeartbeat(game, LOGIN.replace("42", ""), null);
        assertEquals(0, heartbeats());

        reply("{\"dev_uuid\":\"phone-1\"}");
        DHHeartbeatManager.startHeartbeat(game, LOGIN, (code, result, data) -> results.add(
                (Looper.myLooper() == Looper.getMainLooper() ? "main " : "worker ") + code + " " + result + " " + data));
        // The ttl query is comma-joined, encoded as %2C: the account id, 1001, 9, the token, the
        // device MD5, the setting's gamepart 3, then 1.
        assertEquals(1, heartbeats());
        assertEquals("GET /heartbeat?ttl=42%2C1001%2C9%2Ctok%2C" + DHDeviceUtils.getDeviceMD5(game) + "%2C3%2C1", server.requests().get(0));
        // The callback is expected on the main thread with 32, 0 and the reply's data object as
        // text.
        assertTrue(StartApp.settle(() -> results.size() == 1));
        assertEquals("main 32 0 {\"dev_uuid\":\"phone-1\"}", results.get(0));

        reply("{\"dev_uuid\":\"phone-2\",\"account_id\":\"7\"}");
        // One interval later a second GET goes out.
        waitMinutes(6);
        assertEquals(2, heartbeats());
        reply("{\"account_id\":\"42\"}");
        // After stop, a further six minutes brings no new GET.
        DHHeartbeatManager.stopHeartbeat();
        waitMinutes(6);
        assertEquals(2, heartbeats());

        // A restart with a new callback leads to exactly one more GET within six minutes, and its
        // data reaches that new callback.
        DHHeartbeatManager.startHeartbeat(game, LOGIN, (code, result, data) -> results.add(data));
        waitMinutes(6);
        assertEquals(3, heartbeats());
        assertTrue(StartApp.settle(() -> results.size() == 2));
        assertEquals("{\"account_id\":\"42\"}", results.get(1));
        DHHeartbeatManager.stopHeartbeat();
        server.stop();
    }

    @Test
    public void heartbeatRequestFailsWhenTheServerNeverAnswers() throws Exception {
        // Bound to an ephemeral local port with a backlog of 1, the socket completes TCP connects
        // but never reads or replies, so the https handshake gets no answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CountDownLatch failed = new CountDownLatch(1);
            // Run off the test thread so the await below bounds the wait at 15 s.
            Thread worker = new Thread(() -> DHHeartbeatManager.getHTTPServer(null,
                    "https://127.0.0.1:" + silent.getLocalPort() + "/heartbeat", "42", new AjaxCallBack<Object>() {
                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            failed.countDown();
                        }
                    }));
            // Daemon, so a call that never returns cannot keep the JVM alive.
            worker.setDaemon(true);
            worker.start();
            assertTrue(failed.await(15, TimeUnit.SECONDS));
        }
    }
}
