package com.selrirex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Erinnerungen per Push: zeigt sie als Benachrichtigung und meldet das Gerät bei der Seite an.
 */
final class TodoNotifier {

    static final String EXTRA_URL = "url";
    private static final String SITE = "https://company.example";
    private static final String CHANNEL = "todo";
    /** For a reminder without an id; others take their id's hash, so a repeat replaces it. */
    private static final int NOTIFICATION_ID = 4712;

    private TodoNotifier() {}

    static void deliver(Context context, String id, String title, String text, String url) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    context.getString(R.string.todo_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.todo_channel_text));
            manager.createNotificationChannel(channel);
        }
        int notificationId = id == null ? NOTIFICATION_ID : id.hashCode();

        // Only an https page of the site itself is opened; anything else opens the start page.
        Intent open = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (MainActivity.isOwnPage(url)) open.putExtra(EXTRA_URL, url);
        // The notification id as request code keeps each reminder's address apart.
        PendingIntent content = PendingIntent.getActivity(context, notificationId, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder n = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        n.setSmallIcon(R.drawable.ic_stat_todo)
                .setContentTitle(title == null || title.isEmpty() ? context.getString(R.string.app_name) : title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(content);
        try {
            manager.notify(notificationId, n.build());
        } catch (SecurityException ignored) {
            // Notifications are not allowed: the reminder stays on the site.
        }
    }

    /** Hands the device's push token, with the login cookie, to the site. */
    static void registerPush(Context context) {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> new Thread(() -> send(token)).start());
    }

    private static void send(String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SITE + "/push/register").openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String cookie = CookieManager.getInstance().getCookie(SITE);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
        } catch (Exception ignored) {
            // Fehler — beim nächsten Start oder Token erneut
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
