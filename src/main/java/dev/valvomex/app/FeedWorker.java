package dev.valvomex.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background new-listing check. Pulls feed.json and reuses Notifier to post an alert for each
 * new listing that meets the minimum score.
 */
public class FeedWorker extends Worker {
    public FeedWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

    /** ~15 min is WorkManager's floor for periodic work. Requires a network connection. */
    static void schedule(Context ctx) {
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(FeedWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(c).build();
        // KEEP leaves an existing schedule untouched, so calling this on every launch does not
        // restart the 15-minute period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "feed", ExistingPeriodicWorkPolicy.KEEP, req);
        // Also run once now so the first install doesn't wait 15 minutes.
        runOnce(ctx);
    }

    static void runOnce(Context ctx) {
        WorkManager.getInstance(ctx).enqueue(new OneTimeWorkRequest.Builder(FeedWorker.class).build());
    }

    @Override public Result doWork() {
        try {
            URL url = new URL(BuildConfig.SITE_URL + "/data/feed.json");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(15000); con.setReadTimeout(20000);
            con.setRequestProperty("Cache-Control", "no-cache");
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                String line; while ((line = r.readLine()) != null) sb.append(line);
            }
            JSONObject root = new JSONObject(sb.toString());
            JSONArray items = root.optJSONArray("items");
            if (items == null) return Result.success();

            SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences("pc", Context.MODE_PRIVATE);
            // Copied because the set returned by getStringSet must not be modified in place.
            Set<String> seen = new HashSet<>(prefs.getStringSet("seen", new HashSet<String>()));
            boolean primed = prefs.getBoolean("primed", false);
            // The default threshold of 55 applies until a minScore has been stored.
            int minScore = prefs.getInt("minScore", 55);

            int shown = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                String id = it.optString("id");
                // An id is added to seen even when the score filter or the per-cycle caps skip it,
                // so it is never notified later.
                if (id.isEmpty() || seen.contains(id)) continue;
                seen.add(id);

                // On the first, unprimed pass, system items are marked seen without being shown.
                if ("system".equals(it.optString("kind"))) {
                    // System alerts are only shown once the first pass has primed the seen-set.
                    if (primed) Notifier.show(getApplicationContext(), id.hashCode(),
                            null, it.optString("title"), it.optString("body"));
                    continue;
                }
                // optInt gives 0 for a missing score, so unscored items fall below any positive
                // threshold.
                if (it.optInt("score") < minScore) continue;
                // Don't dump the entire backlog the first time the app runs.
                if (!primed && shown >= 3) continue;
                if (shown >= 6) continue; // cap per cycle so we never spam
                String price = it.isNull("price") ? "POA"
                        : fmt(it.optDouble("price"), it.optString("currency", "EUR"));
                // The notification id comes from the listing id, so a repeated id replaces its
                // earlier notification.
                Notifier.show(getApplicationContext(), id.hashCode(), id,
                        "🍸 " + it.optInt("score") + " · " + it.optString("city") + " · " + price,
                        it.optString("title"));
                shown++;
            }
            // Bound the seen-set so it can't grow forever. Ids the feed still lists are moved to the
            // end first, so the trim keeps them and they are not notified again.
            if (seen.size() > 600) {
                java.util.List<String> s = new java.util.ArrayList<>(seen);
                for (int i = 0; i < items.length(); i++) {
                    String id = items.getJSONObject(i).optString("id");
                    if (s.remove(id)) s.add(id);
                }
                seen = new HashSet<>(s.subList(Math.max(0, s.size() - Math.max(400, items.length())), s.size()));
            }
            // primed becomes true only after a pass that found an items array and completed
            // without an exception.
            prefs.edit().putStringSet("seen", seen).putBoolean("primed", true).apply();
            return Result.success();
        } catch (Exception e) {
            // Network and JSON failures are retried. Seen is not saved, so nothing from the failed
            // pass counts as shown.
            return Result.retry();
        }
    }

    /**
     * For example, 125000 in EUR is formatted in the device locale with no decimals. An unknown
     * currency code falls back to "XYZ 125000", with the fraction truncated.
     */
    private static String fmt(double v, String cur) {
        try {
            NumberFormat f = NumberFormat.getCurrencyInstance();
            f.setCurrency(java.util.Currency.getInstance(cur));
            f.setMaximumFractionDigits(0);
            return f.format(v);
        } catch (Exception e) { return cur + " " + (long) v; }
    }
}
