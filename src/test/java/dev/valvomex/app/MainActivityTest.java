package dev.valvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch, and the feed check that WorkManager runs from it against a loopback feed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // One server for the JVM, set before BuildConfig loads; each test sets what it serves.
    private static volatile int status;
    private static volatile String feed;
    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/data/feed.json", x -> {
                byte[] body = feed.getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(status, body.length);
                x.getResponseBody().write(body);
                x.close();
            });
            server.start();
            System.setProperty("site.url", "http://127.0.0.1:" + server.getAddress().getPort());
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        status = 200;
    }

    /** Serves the items, launches the app and returns all notifications posted, by their text. */
    private Map<String, Notification> launch(String... items) {
        feed = "{\"items\":[" + String.join(",", items) + "]}";
        Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, Notification> posted = new HashMap<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            posted.put(n.extras.getString(Notification.EXTRA_TEXT), n);
        }
        return posted;
    }

    private static String item(String id, String fields) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"body\":\"" + id + "\"," + fields + "}";
    }

    private static String listing(String id, int score) {
        return item(id, "\"score\":" + score + ",\"city\":\"Lisbon\",\"price\":1");
    }

    @Test public void launchCreatesChannelKeepsPeriodicCheckAndAsksForNotifications() throws Exception {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel("spots").getImportance());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("feed").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Robolectric.buildActivity(MainActivity.class).setup();
        List<WorkInfo> again = WorkManager.getInstance(app).getWorkInfosForUniqueWork("feed").get();
        assertEquals(1, again.size());
        assertEquals(work.get(0).getId(), again.get(0).getId());
    }

    @Test public void firstPassPrimesQuietlyThenLaterPassesShowAlertsAndUpToSixNewListings() {
        String system = "\"kind\":\"system\"";
        Map<String, Notification> first = launch(item("s1", system), listing("low", 54),
                listing("a1", 55), listing("a2", 90), listing("a3", 70), listing("a4", 80));
        assertEquals(Set.of("a1", "a2", "a3"), first.keySet());
        assertTrue(app.getSharedPreferences("pc", 0).getBoolean("primed", false));

        Map<String, Notification> later = launch(item("s1", system), item("s2", system), listing("a4", 80),
                listing("b1", 60), listing("b2", 60), listing("b3", 60), listing("b4", 60),
                listing("b5", 60), listing("b6", 60), listing("b7", 60));
        assertEquals(3 + 1 + 6, later.size());
        assertFalse(later.containsKey("s1") || later.containsKey("a4") || later.containsKey("b7"));
        Intent tap = shadowOf(later.get("s2").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertNull(tap.getStringExtra("listingId"));
    }

    @Test public void notificationShowsScoreCityAndPriceAndItsTapOpensTheListing() {
        Map<String, Notification> posted = launch(
                item("p1", "\"score\":80,\"city\":\"Lisbon\",\"price\":125000,\"currency\":\"EUR\""),
                item("p2", "\"score\":70,\"city\":\"Porto\",\"price\":null"),
                item("p3", "\"score\":60,\"city\":\"Faro\",\"price\":125000.9,\"currency\":\"XYZ\""));
        Notification p1 = posted.get("p1");
        assertEquals("🍸 80 · Lisbon · €125,000", p1.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("🍸 70 · Porto · POA", posted.get("p2").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("🍸 60 · Faro · XYZ 125000", posted.get("p3").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("spots", p1.getChannelId());
        assertEquals(R.drawable.ic_stat, p1.getSmallIcon().getResId());

        Intent tap = shadowOf(p1.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p1", tap.getStringExtra("listingId"));
    }

    @Test public void trimmingTheSeenSetKeepsIdsTheFeedStillLists() {
        String[] items = new String[10];
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 601; i++) seen.add("old" + i);
        for (int i = 0; i < items.length; i++) { items[i] = listing("c" + i, 90); seen.add("c" + i); }
        app.getSharedPreferences("pc", 0).edit().putStringSet("seen", seen).putBoolean("primed", true).commit();
        launch(items);
        assertTrue(launch(items).isEmpty());
    }

    @Test public void feedThatIsNotJsonOrServerErrorIsRetriedAndStoresNothing() throws Exception {
        launch("not json");
        status = 500;
        launch(listing("a1", 90));
        long retried = WorkManager.getInstance(app).getWorkInfosByTag(FeedWorker.class.getName()).get().stream()
                .filter(w -> w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() == 1).count();
        assertEquals(2, retried);
        assertTrue(app.getSharedPreferences("pc", 0).getAll().isEmpty());
    }
}
