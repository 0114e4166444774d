/*
 * Checks how the app binds its push client id to the stored phone on the server. A client id sent
 * through PushService leads to a bindDevice call, and success sets the bindDevice flag in the em
 * preferences. Missing phones, unreachable servers and error replies leave the flag unset and are
 * retried. Each test points the server property at its own server, and tearDown clears it.
 */
package com.taltanix.daijia.consumer.lyrenanclient.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.taltanix.daijia.consumer.lyrenanclient.Wait;
import com.taltanix.daijia.consumer.lyrenanclient.utils.SecurityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.PushService;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest {
    private Application app;
    /**
     * The em preferences, the same file that App.getSharedPreferences opens. The phone and the
     * bindDevice flag are stored here.
     */
    private SharedPreferences em;
    private Server server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        em = app.getSharedPreferences("em", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // server is null in tests that never started one, such as the test with the failing HTTP
        // server.
        if (server != null) {
            server.stop();
        }
        // Cleared so a later test does not reach this test's stopped server.
        System.clearProperty("server");
    }

    @Test
    public void clientIdBindsTheDevice() throws Exception {
        startServer(0);
        // The phone is stored before the client id arrives, because the server records the binding
        // under this phone.
        em.edit().putString("phone", "13800000000").apply();
        PushService.sendClientId(app, "cid-1");
        // Binding runs off the main thread, so the test idles until the flag is written instead of
        // checking at once.
        Wait.until(() -> em.getBoolean("bindDevice", false));
        assertEquals("cid-1", server.devices.get("13800000000"));
    }

    @Test
    public void refusedBindLeavesTheFlagUnsetAndTriesAgain() throws Exception {
        startServer(0);
        // With no phone stored, after half a second nothing is bound and the flag is still unset.
        PushService.sendClientId(app, "cid-1");
        Wait.idleFor(500);
        assertFalse(em.getBoolean("bindDevice", false));
        assertTrue(server.devices.isEmpty());

        // Once a phone exists, a later client id binds, and it binds with the new id cid-2.
        em.edit().putString("phone", "13800000000").apply();
        PushService.sendClientId(app, "cid-2");
        Wait.until(() -> em.getBoolean("bindDevice", false));
        assertEquals("cid-2", server.devices.get("13800000000"));
    }

    @Test
    public void boundDeviceSendsNothing() throws Exception {
        startServer(0);
        // When the bindDevice flag is already set, a new client id sends nothing, even though a
        // phone is stored.
        em.edit().putString("phone", "13800000000").putBoolean("bindDevice", true).apply();
        PushService.sendClientId(app, "cid-1");
        Wait.idleFor(500);
        assertTrue(server.devices.isEmpty());
    }

    @Test
    public void unreachableServerIsTriedAgain() throws Exception {
        int port;
        // Opening and closing a socket on port 0 gives a free port that nothing listens on, so the
        // first bind cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("server", "http://127.0.0.1:" + port);
        em.edit().putString("phone", "13800000000").apply();
        PushService.sendClientId(app, "cid-1");
        // A second and a half of failures must leave the flag unset.
        Wait.idleFor(1500);
        assertFalse(em.getBoolean("bindDevice", false));

        // A server started later on that same port must still receive the retried bind, carrying
        // the first client id, within Wait.until's five seconds.
        startServer(port);
        Wait.until(() -> em.getBoolean("bindDevice", false));
        assertEquals("cid-1", server.devices.get("13800000000"));
    }

    @Test
    public void failingBindIsTriedThreeTimesMore() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts every request and answers it with status 500 and no body.
        failing.createContext("/", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            System.setProperty("server", "http://127.0.0.1:" + failing.getAddress().getPort());
            em.edit().putString("phone", "13800000000").apply();
            PushService.sendClientId(app, "cid-1");
            // Over five seconds the app must try exactly four times: the first bind and three
            // retries, and no more.
            Wait.idleFor(5000);
            assertEquals(4, tries.get());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void tokenSignsEveryValueInKeyOrder() {
        // A HashMap and a LinkedHashMap filled in opposite order must give the same token because
        // getToken sorts the keys. Changing one value must change the token.
        Map<String, String> params = new HashMap<>();
        params.put("phone", "13800000000");
        params.put("cid", "cid-1");
        String token = SecurityUtils.getToken(params);
        Map<String, String> same = new LinkedHashMap<>();
        same.put("cid", "cid-1");
        same.put("phone", "13800000000");
        assertEquals(token, SecurityUtils.getToken(same));
        same.put("cid", "cid-2");
        assertNotEquals(token, SecurityUtils.getToken(same));
    }

    private void startServer(int port) throws Exception {
        // The server property is pointed at each new server, because RetrofitUtils.create reads it
        // on every call.
        server = new Server(port);
        System.setProperty("server", server.url());
    }
}
