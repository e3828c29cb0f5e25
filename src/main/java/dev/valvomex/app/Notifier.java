/*
 * Notifier sets up a high-importance "spots" channel on API 26+ and posts tappable notifications
 * that open MainActivity, optionally carrying a listing id. On Android 8+, the channel must exist
 * before show posts, because the platform drops notifications sent to an unknown channel.
 */
package dev.valvomex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Builds the "new lead" notifications + the notification channel (API 26+). */
final class Notifier {
    static final String CHANNEL = "spots";

    /**
     * Creating a channel with an existing id just updates it, so repeated calls are harmless.
     */
    static void channel(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "New spots",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Bars and restaurants for sale that match your concept");
            ch.setLightColor(0xFFFF3D8B);
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    static void show(Context ctx, int id, String listingId, String title, String body) {
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FeedWorker passes null for system alerts, so tapping those opens MainActivity with no
        // listingId extra.
        if (listingId != null) open.putExtra("listingId", listingId);
        // Using the notification id as the request code keeps each PendingIntent separate. With a
        // shared code, FLAG_UPDATE_CURRENT would overwrite earlier extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(0xFFFF3D8B)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .setGroup("spots");
        try {
            // Reusing an id, such as two listing ids with equal hashCode, replaces the earlier
            // notification.
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted (Android 13+) — silently skip.
        }
    }
}
