/*
 * Runs the SDK's Wi-Fi and shop-data code under Robolectric against a local ApidServer stub, which
 * is fed a temporary copy of stubs/data/apid.json. setUp clears the SDK's static singletons and
 * reconnect flags so that each test starts without state left by an earlier one. The tests drive
 * the SDK through sync, shadowed WifiManager and ConnectivityManager state, and system broadcasts.
 * They check stored rows, notifications, configured networks and the KPI queue file. Most tests
 * open the server in try-with-resources, so the port is released when the test ends.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.ApidServer;
import stub.HikariPortal;

@RunWith(RobolectricTestRunner.class)
public class NttO2oSdkTest {
    /**
     * Application context from RuntimeEnvironment, shared by every helper and test.
     */
    private Context ctx;
    private WifiManager wm;
    /**
     * Temporary copy of the stub data that each ApidServer is built from.
     */
    private File data;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // ApidDataManager's cached instance and NetworkConnectivityReceiver's registered callback
        // are static. Resetting them makes every test build its own manager and see no registered
        // callback.
        ReflectionHelpers.setStaticField(ApidDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NetworkConnectivityReceiver.class, "networkCallback", null);
        SSIDService.setReconnecting(false);
        SSIDService.setReconnectChecking(false);
        // The file is copied again for each test, so every test starts from the stub file's
        // contents whatever an earlier test's server changed.
        data = File.createTempFile("apid", ".json");
        data.deleteOnExit();
        Files.copy(new File("stubs/data/apid.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private ApidServer apidServer() throws Exception {
        // The port comes from Servers.APID_BASE_URL, so the SDK's own requests reach this stub.
        return new ApidServer(data, URI.create(Servers.APID_BASE_URL).getPort());
    }

    /**
     * Returns the listener's events in order. OnSuccess adds the row count, e.g. "success 3". The
     * helper waits for exactly two events: start followed by either success or failure.
     */
    private List<String> sync() throws Exception {
        final List<String> events = new ArrayList<>();
        NttO2oMgrApid.syncNetworkData(ctx, new NttO2oMgrApid.NetworkDataListner() {
            public void OnStart() { events.add("start"); }
            public void OnSuccess(ApidInfo[] infos) { events.add("success " + infos.length); }
            public void OnFailure(Throwable t) { events.add("failure"); }
        });
        await(() -> events.size() == 2);
        return events;
    }

    /**
     * Fails the test after 20 s. Each round idles the main looper so that callbacks posted there
     * run, then sleeps 10 ms so background threads can move on.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Sets what WifiManager.getConnectionInfo reports. The disconnect test passes "<unknown ssid>"
     * and a null BSSID.
     */
    private void connectTo(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wm).setConnectionInfo(info);
    }

    /**
     * Collects the EXTRA_TEXT of every posted notification. String.valueOf turns a missing text
     * into "null" instead of failing.
     */
    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /**
     * Returns "" when the queue file has not been created, so a queue that was never written and
     * an emptied one compare the same.
     */
    private String kpiQueue() throws Exception {
        File f = NttO2oKpi.queueFile(ctx);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void syncStoresServerRowsAndSecondSyncAppliesDeletions() throws Exception {
        try (ApidServer server = apidServer()) {
            // The stub data gives three rows. One row's SSID is registered and the other two come
            // back from getOtherApids.
            assertEquals(Arrays.asList("start", "success 3"), sync());
            assertEquals(3, NttO2oMgrApid.countApids(ctx));
            assertEquals(Arrays.asList("HikariStation"), PreferenceStore.getRegisteredSsids(ctx));
            assertEquals(2, ApidRepository.getOtherApids(ctx).length);

            // After row 2 is deleted on the server, the second sync reports 2 rows and id "2" is
            // gone locally, while row 3 is unchanged.
            server.delete(2);
            assertEquals(Arrays.asList("start", "success 2"), sync());
            assertNull(ApidRepository.findApidInfo(ctx, "2"));
            assertEquals("Cafe_WiFi", ApidRepository.findApidInfo(ctx, "3").SSID);
        }
    }

    @Test
    public void unreachableServerGivesOnFailure() throws Exception {
        // No server is started here, so the request cannot connect. The failure must leave the
        // last-update time unset.
        assertEquals(Arrays.asList("start", "failure"), sync());
        assertNull(PreferenceStore.getLastUpdate(ctx));
    }

    @Test
    public void failedShopDownloadGivesOnFailureAndKeepsLastUpdate() throws Exception {
        try (ApidServer server = apidServer()) {
            // The stub's HttpServer is reached by reflection so that extra handlers can be added
            // for this test.
            HttpServer http = ReflectionHelpers.getField(server, "server");
            // The shops endpoint answers 200 with an HTML page instead of data. This must still
            // count as a failure and leave the last-update time unset.
            http.createContext("/apid/shops", ex -> {
                byte[] page = "<html><body>メンテナンス中</body></html>".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            });
            assertEquals(Arrays.asList("start", "failure"), sync());
            assertNull(PreferenceStore.getLastUpdate(ctx));

            // Android 3.0未満の分割取得で1回分の取得が失敗する
            http.createContext("/apid/shopdata", ex -> {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
                ex.close();
            });
            // Lowering SDK_INT to GINGERBREAD_MR1 (10) makes the SDK take the split-fetch path,
            // which meets the 503 from shopdata.
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", android.os.Build.VERSION_CODES.GINGERBREAD_MR1);
            assertEquals(Arrays.asList("start", "failure"), sync());
            assertNull(PreferenceStore.getLastUpdate(ctx));
        }
    }

    @Test
    public void typeOneMessageIsNotifiedAndTypeTwoKeptForLeaving() throws Exception {
        try (ApidServer server = apidServer()) {
            // Fetches the messages for shop 1. Idling the looper lets the notification for the
            // type-1 message be posted. The type-2 message is only stored as pending, and a sync
            // time above zero is recorded for shop 1.
            NttO2oMgrApid.fetchShopMessages(ctx, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("ようこそ東海事考へ"), notificationTexts());
            assertEquals("ご来店ありがとうございました", O2oPreferences.getPendingMessage(ctx).text);
            assertTrue(SyncTimeStore.getLastSyncTime(ctx, 1) > 0);
        }
    }

    @Test
    public void wifiStateChangeRegistersStoredNetworks() throws Exception {
        try (ApidServer server = apidServer()) {
            // The server is closed right after the sync, so the registration below works from
            // stored rows only.
            sync();
        }
        // A Wi-Fi state broadcast makes the SDK add every stored SSID to the configured networks.
        // WifiConfiguration keeps SSIDs in quotes, so the expected keys are quoted as well.
        ctx.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Integer> priorities = new HashMap<>();
        for (WifiConfiguration c : wm.getConfiguredNetworks()) priorities.put(c.SSID, c.priority);
        Map<String, Integer> expected = new HashMap<>();
        expected.put("\"HikariStation\"", 99999);
        expected.put("\"Shop_Free_WiFi\"", 99997);
        expected.put("\"Cafe_WiFi\"", 99998);
        assertEquals(expected, priorities);
        // An empty failed-SSID list shows that every network was added.
        assertTrue(ApidDataManager.getInstance(ctx).getFailedSsids().isEmpty());
    }

    @Test
    public void networkAlreadySavedOnTheDeviceIsUsedNotFailed() throws Exception {
        try (ApidServer server = apidServer()) {
            sync();
        }
        // "Home" is an unrelated saved network. The saved HikariStation entry cannot be updated by
        // this app because of setUpdateNetworkPermission(savedId, false).
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        wm.addNetwork(home);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"HikariStation\"";
        saved.preSharedKey = "\"hikari-pass\"";
        int savedId = wm.addNetwork(saved);
        shadowOf(wm).setUpdateNetworkPermission(savedId, false);

        ctx.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The network already saved on the device must not be listed as failed, either after the
        // broadcast or after a reconnect.
        assertTrue(ApidDataManager.getInstance(ctx).getFailedSsids().isEmpty());

        ApidDataManager.reconnectApidNetworks(ctx, true);
        assertTrue(ApidDataManager.getInstance(ctx).getFailedSsids().isEmpty());
        // The reconnect enables the device's existing entry, identified by savedId, rather than a
        // new one.
        assertEquals(Integer.valueOf(savedId), shadowOf(wm).getLastEnabledNetwork().first);
    }

    @Test
    public void wifiDisconnectShowsPendingMessageAndSendsKpi() throws Exception {
        try (ApidServer server = apidServer()) {
            sync();
            // Clears the cached ApidDataManager again after the sync, so the calls below get a
            // newly created instance.
            ReflectionHelpers.setStaticField(ApidDataManager.class, "instance", null);
            connectTo("Shop_Free_WiFi", "00:11:22:33:44:55");
            // Connecting to Shop_Free_WiFi gives shop id 1.
            assertEquals(1, NttO2oWifi.getCurrentShopId(ctx));
            // The pending message arrives through a background request, so the test waits for it.
            // The notifications it caused are then cancelled, so only the message shown on leaving
            // remains afterwards.
            await(() -> O2oPreferences.getPendingMessage(ctx) != null);
            shadowOf(Looper.getMainLooper()).idle();
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // Records what the SDK relays locally under CONNECTIVITY_CHANGE.
            final List<String> relayed = new ArrayList<>();
            LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context c, Intent i) { relayed.add(i.getAction()); }
            }, new IntentFilter(NetworkConnectivityReceiver.CONNECTIVITY_CHANGE));

            // An unknown SSID with no BSSID is how this test reports that Wi-Fi is disconnected.
            connectTo("<unknown ssid>", null);
            ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Arrays.asList("connectivity_change"), relayed);
            assertEquals(Arrays.asList("ご来店ありがとうございました"), notificationTexts());
            assertNull(O2oPreferences.getPendingMessage(ctx));
            // Leaving the shop resets the stored shop id to -10000 and clears the pending message
            // after showing it.
            assertEquals(-10000, O2oPreferences.getShopId(ctx));
            // The queued KPI line is tab-separated and carries the UCW1 code, empty fields,
            // coordinates and shop id 1. sendQueued then uploads the line to the stub and empties
            // the queue file.
            assertTrue(kpiQueue().contains("\tUCW1\t\t\t\t35.1709\t136.8815\t1\t"));
            assertTrue(LogSender.getInstance(ctx).sendQueued());
            assertEquals("", kpiQueue());
            assertTrue(server.kpiLines().get(0).contains("\tUCW1\t"));
        }
    }

    @Test
    public void hikariStationConnectionRunsPortalLogin() throws Exception {
        // HikariPortal is created with "1" and listens on the port from Servers.HIKARI_PORTAL_URL.
        // It records each login it receives in logins.
        try (ApidServer server = apidServer(); HikariPortal portal = new HikariPortal("1", URI.create(Servers.HIKARI_PORTAL_URL).getPort())) {
            sync();
            connectTo("HikariStation", "00:11:22:33:44:55");
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // checkCommunication is false before the portal login has run.
            assertTrue(!HikariStationConnection.checkCommunication());

            ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // The connectivity broadcast must register exactly one network callback. The test then
            // calls onAvailable itself with a shadow network (id 7), as the system would.
            assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
            shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
            // The ACN3 line in the KPI queue is the last thing this test waits for. After it
            // appears, the portal has exactly one login starting with "1\t", an ACN2 line is
            // queued with the same coordinates, and checkCommunication turns true.
            await(() -> {
                try {
                    return kpiQueue().contains("\tACN3\t");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            assertEquals(1, portal.logins.size());
            assertTrue(portal.logins.get(0).startsWith("1\t"));
            assertTrue(kpiQueue().contains("\tACN2\t\t\t\t35.1709\t136.8815\t1\t"));
            assertTrue(HikariStationConnection.checkCommunication());
        }
    }

    @Test
    public void reconnectCheckRunsAgainAfterPendingRequestAndEndsWhenOffline() throws Exception {
        try (ApidServer server = apidServer()) {
            sync();
        }
        // The server is closed after the sync. The device is then shown as connected to
        // HikariStation over Wi-Fi with a reconnect in progress.
        connectTo("HikariStation", "00:11:22:33:44:55");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SSIDService.setReconnecting(true);

        // While a callback is already stored, the broadcast adds none. After the stored callback
        // is cleared, a second broadcast registers one, so exactly one is found.
        ReflectionHelpers.setStaticField(NetworkConnectivityReceiver.class, "networkCallback", new ConnectivityManager.NetworkCallback());
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(NetworkConnectivityReceiver.class, "networkCallback", null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        // The network is given a Wi-Fi transport before onAvailable is called. The test then waits
        // until the reconnecting flag clears.
        Network network = ShadowNetwork.newInstance(7);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, wifi);
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(network);
        await(() -> !SSIDService.isReconnecting());
        // Another broadcast after the reconnect has finished must not register a second callback,
        // so the count stays at 1.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }
}
