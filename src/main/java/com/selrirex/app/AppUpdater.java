/*
 * Checks the server for a newer build of this app and, once the user agrees, installs it through a
 * PackageInstaller session. checkQuietly and installNow both go through fetch, which reads the
 * release on a worker thread and passes it to onRelease on the main thread. onRelease either shows
 * an offer dialog, respecting a 24-hour snooze, or goes straight to startInstall. When install
 * permission is missing, the release is parked in waitingRelease until onResume. download streams
 * the package into the session while hashing it, compares the SHA-256 and then commits, with busy
 * keeping fetches and downloads from overlapping.
 */
package com.selrirex.app;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gibt sich die App das Update direkt vom eigenen Server.
 *
 * Ablauf:
 *  1. {@link #checkQuietly()} fragt /app/version ab. Die Antwort kostet fast nichts.
 *  2. Liegt etwas Neueres bereit, wird der Benutzer mit einem Dialog informiert —
 *     niemals im Stillen.
 *  3. Installiert wird über die PackageInstaller-Session: Android zeigt seinen
 *     Systemdialog, das apk wird nicht von Hand gestartet.
 *
 * Der Vergleich läuft über den versionCode.
 */
final class AppUpdater {

    private static final String SITE = "https://company.example";
    private static final String PREFS = "lattenweb";
    /**
     * PREF_LAST_CHECK holds the wall-clock time of the last quiet check; the two LATER keys hold
     * the snoozed version code and the time its snooze ends.
     */
    private static final String PREF_LAST_CHECK = "update_last_check";
    private static final String PREF_LATER_CODE = "update_later_code";
    private static final String PREF_LATER_UNTIL = "update_later_until";

    /** innerhalb eines Laufs höchstens ein Versuch pro Stunde */
    private static final long CHECK_EVERY_MS = 60L * 60L * 1000L;
    /** „Später" bedeutet: 24 Stunden nicht mehr fragen */
    private static final long LATER_MS = 24L * 60L * 60L * 1000L;

    private final MainActivity activity;
    /**
     * Worker threads post their results through this handler, so dialogs, toasts and the busy flag
     * are only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Set when a fetch or download starts and cleared in the main-thread post when it ends;
     * checkQuietly, installNow and download return early while it is set.
     */
    private boolean busy = false;
    /**
     * Kept in memory only, so the first checkQuietly on a new instance always fetches; later calls
     * are throttled by the stored timestamp.
     */
    private boolean checkedThisRun = false;

    /** wartet auf die Freigabe in den Systemeinstellungen — damit wir danach wissen, was war */
    private Release waitingRelease;

    /** Fortschritt und Abbruch waehrend des Downloads */
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Volatile because the cancel button writes it on the main thread while the download thread
     * reads it once per chunk.
     */
    private volatile boolean cancelled = false;

    AppUpdater(MainActivity activity) {
        this.activity = activity;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Still und sparsam im Hintergrund. */
    void checkQuietly() {
        long now = System.currentTimeMillis();
        if (busy) return;
        if (checkedThisRun) {
            // Example: last check at 10:00 and a call at 10:30 gives 30 minutes, under the hour,
            // so it returns; a call at 11:05 fetches again.
            if (now - prefs().getLong(PREF_LAST_CHECK, 0L) < CHECK_EVERY_MS) return;
        }
        checkedThisRun = true;
        // The timestamp is stored before fetching, so a failed check also counts toward the hourly
        // limit.
        prefs().edit().putLong(PREF_LAST_CHECK, now).apply();
        fetch(false);
    }

    /** Vom Benutzer angestossen — auch früher als „Später", mit Bericht. */
    void installNow() {
        if (busy) return;
        fetch(true);
    }

    /**
     * Zurück aus den Systemeinstellungen: jetzt darf installiert werden.
     * Wurde dort wirklich erlaubt, startet der Download sofort.
     */
    void onResume() {
        // With no release waiting, a return to the activity acts as an ordinary throttled quiet
        // check.
        if (waitingRelease == null) {
            checkQuietly();
            return;
        }
        Release release = waitingRelease;
        // Cleared before acting, so a second resume cannot start the same download twice.
        waitingRelease = null;
        // The user may have come back without granting the permission, so it is checked again
        // here.
        if (canInstall()) {
            download(release);
        } else {
            toast(R.string.update_need_permission);
        }
    }

    private void fetch(final boolean userAsked) {
        busy = true;
        new Thread(() -> {
            Release release;
            try {
                release = readRelease();
            } catch (Exception e) {
                // Any failure (network, HTTP, JSON, URL) becomes null, which onRelease reports as
                // a failed check only when the user asked.
                release = null;
            }
            final Release found = release;
            main.post(() -> {
                // busy must be cleared before onRelease, because startInstall can call download,
                // which returns at once while busy is still set.
                busy = false;
                onRelease(found, userAsked);
            });
        }).start();
    }

    /**
     * Returns null for a non-200 response, for available=false, for a different package name and
     * for a download address that fails the scheme or host check.
     */
    private Release readRelease() throws IOException, JSONException {
        URL url = new URL(SITE + "/app/version");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Accept", "application/json");
        try {
            if (conn.getResponseCode() != 200) return null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] tmp = new byte[8192];
                int n;
                while ((n = in.read(tmp)) != -1) {
                    // Reading stops once 64 KiB are buffered; the buffer can still end up to one 8
                    // KiB chunk larger than that.
                    if (buffer.size() >= 65536) break;
                    buffer.write(tmp, 0, n);
                }
            }
            JSONObject json = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            if (!json.optBoolean("available")) return null;
            // Ein Update aus fremder Hand nehmen wir nicht an
            if (!activity.getPackageName().equals(json.optString("package"))) return null;

            Release r = new Release();
            // A missing version_code reads as 0.
            r.code = json.optLong("version_code");
            r.name = json.optString("version_name", "?");
            // -1 marks an unknown size: offer then shows no size line, and download falls back to
            // Content-Length.
            r.size = json.optLong("size", -1L);
            // An empty value switches off the checksum comparison in download.
            r.sha256 = json.optString("sha256", "");
            r.url = json.optString("url", "/app/download");
            // Die Adresse nehmen wir nie blind: nur https und nur der eigene Host.
            Uri resolved = Uri.parse(new URL(new URL(SITE), r.url).toString());
            if (!"https".equals(resolved.getScheme()) || !MainActivity.isOwnHost(resolved.getHost())) return null;
            // Stored in absolute form so download can open it directly.
            r.url = resolved.toString();
            return r;
        } finally {
            conn.disconnect();
        }
    }

    private void onRelease(Release release, boolean userAsked) {
        if (!alive()) return;
        // An equal or older code counts as no update. If the package lookup fails, installedCode
        // returns Long.MAX_VALUE, so nothing is ever newer.
        if (release == null || release.code <= installedCode()) {
            if (userAsked) toast(release == null ? R.string.update_check_failed : R.string.update_none);
            return;
        }
        if (userAsked) {
            // Vom Benutzer gewollt — Sperrfrist und Nachfragen entfallen.
            startInstall(release);
            return;
        }
        SharedPreferences p = prefs();
        // Muted only for the exact snoozed code and only until its deadline, so a build newer than
        // the snoozed one is offered at once.
        boolean muted = p.getLong(PREF_LATER_CODE, -1L) == release.code
                && System.currentTimeMillis() < p.getLong(PREF_LATER_UNTIL, 0L);
        if (!muted) offer(release);
    }

    private void offer(Release release) {
        String size = release.size > 0 ? sizeLabel(release.size) : "";
        StringBuilder text = new StringBuilder();
        text.append(activity.getString(R.string.update_message, release.name, installedName()));
        if (!size.isEmpty()) {
            text.append("\n\n").append(activity.getString(R.string.update_size, size));
        }
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.update_title)
                .setMessage(text.toString())
                .setPositiveButton(R.string.update_install, (d, w) -> startInstall(release))
                .setNegativeButton(R.string.update_later, (d, w) -> later(release))
                .setOnCancelListener(d -> later(release))
                .show();
    }

    /**
     * Example: snoozing at time t stores the release code and t + 86,400,000 ms; onRelease stays
     * quiet for that code until then.
     */
    private void later(Release release) {
        prefs().edit()
                .putLong(PREF_LATER_CODE, release.code)
                .putLong(PREF_LATER_UNTIL, System.currentTimeMillis() + LATER_MS)
                .apply();
    }

    /** Ab Android 8 braucht die App die Freigabe „Unbekannte Apps installieren". */
    private boolean canInstall() {
        // Below API 26 there is no per-app grant to check, so install is allowed.
        return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void startInstall(Release release) {
        if (canInstall()) {
            download(release);
            return;
        }
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.update_permission_title)
                .setMessage(R.string.update_permission_text)
                .setPositiveButton(R.string.update_permission_open, (dialog, which) -> {
                    // Must be set before startActivity, because onResume reads it when the user
                    // returns from settings.
                    waitingRelease = release;
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (RuntimeException e) {
                        // If no activity handles the settings intent, startActivity throws
                        // ActivityNotFoundException, a RuntimeException, so the parked release is
                        // dropped.
                        waitingRelease = null;
                        toast(R.string.update_need_permission);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void download(final Release release) {
        // Also guards against a second download started while one is running.
        if (busy || !alive()) return;
        busy = true;
        cancelled = false;
        showProgress();

        new Thread(() -> {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int sessionId = -1;
            Exception failure = null;
            try {
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                // The size is only a hint for the session and is skipped when unknown.
                if (release.size > 0) params.setSize(release.size);
                // After this point sessionId is no longer -1, so the catch block knows a session
                // exists to abandon.
                sessionId = installer.createSession(params);
                PackageInstaller.Session session = installer.openSession(sessionId);
                try {
                    MessageDigest hasher = MessageDigest.getInstance("SHA-256");
                    long declared = release.size;
                    HttpURLConnection conn = (HttpURLConnection) new URL(release.url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    try {
                        if (conn.getResponseCode() != 200) {
                            throw new IOException("HTTP " + conn.getResponseCode());
                        }
                        // Prefers the declared size. Otherwise it uses Content-Length, which is -1
                        // when the server sends none, and openWrite then receives -1.
                        long length = declared > 0 ? declared : conn.getContentLength();
                        try (InputStream in = conn.getInputStream();
                             OutputStream out = session.openWrite("LattenWeb.apk", 0, length > 0 ? length : -1)) {
                            byte[] buffer = new byte[65536];
                            int n;
                            long total = 0;
                            int lastShown = -1;
                            while ((n = in.read(buffer)) != -1) {
                                // Throwing here sends control to the catch block, which abandons
                                // the session.
                                if (cancelled) throw new IOException("abgebrochen");
                                out.write(buffer, 0, n);
                                hasher.update(buffer, 0, n);
                                total += n;
                                // Den Dialog selbst nur an einem Sprung in ganzen Prozenten fuettern.
                                int shown = length > 0 ? (int) Math.min(100, total * 100 / length) : -1;
                                if (shown != lastShown) {
                                    lastShown = shown;
                                    final int show = shown;
                                    main.post(() -> setProgress(show));
                                }
                            }
                            // Flushes the written bytes to storage before the stream closes and
                            // the session is committed.
                            session.fsync(out);
                        }
                    } finally {
                        conn.disconnect();
                    }
                    // Erst pruefen, dann committen — was nicht stimmt, wird nie installiert.
                    String digest = hex(hasher.digest());
                    // Compared without case, since hex produces lowercase and the server value may
                    // not.
                    if (!release.sha256.isEmpty() && !digest.equalsIgnoreCase(release.sha256)) {
                        throw new IOException("Prüfsumme");
                    }

                    Intent callback = new Intent(activity, UpdateReceiver.class);
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    // From API 31 a flag for mutability is required, and the installer must be
                    // able to add its status extras to the callback.
                    if (Build.VERSION.SDK_INT >= 31) {
                        flags |= PendingIntent.FLAG_MUTABLE;
                    }
                    // sessionId is used as the request code, so each session gets its own
                    // PendingIntent.
                    PendingIntent result = PendingIntent.getBroadcast(
                            activity, sessionId, callback, flags);
                    // From here the system takes over; the result goes to UpdateReceiver as a
                    // broadcast.
                    session.commit(result.getIntentSender());
                } finally {
                    // Closing releases this handle on both paths; after commit it does not cancel
                    // the install.
                    session.close();
                }
            } catch (Exception e) {
                failure = e;
                if (sessionId != -1) {
                    try {
                        // Discards the partly written session after a failure or cancel; errors
                        // while abandoning are ignored so the failure is still reported.
                        installer.abandonSession(sessionId);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            final Exception error = failure;
            // A download the user cancelled ends without a toast.
            final boolean aborted = cancelled;
            main.post(() -> {
                busy = false;
                hideProgress();
                if (error != null && !aborted && alive()) {
                    // The checksum failure is recognised by its exception message, so that text
                    // must match the one thrown above.
                    String message = error instanceof IOException
                            && "Prüfsumme".equals(error.getMessage())
                            ? activity.getString(R.string.update_corrupt)
                            : activity.getString(R.string.update_failed);
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /** Ladefenster — waehrend Dutzender Megabyte darf nicht stumm nichts passieren. */
    private void showProgress() {
        int pad = dp(22);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, dp(8), pad, 0);

        progressText = new TextView(activity);
        progressText.setText(R.string.update_loading);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Stays indeterminate until setProgress receives its first percent value.
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);

        body.addView(progressText);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(28));
        body.addView(progressBar, barParams);

        progressDialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.update_title_loading)
                .setView(body)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (d, w) -> cancelled = true)
                .show();
    }

    private void setProgress(int percent) {
        // Percent updates that arrive after hideProgress find null fields and are dropped.
        if (progressBar == null || percent < 0) return;
        progressBar.setIndeterminate(false);
        progressBar.setProgress(percent);
        progressText.setText(activity.getString(R.string.update_loading_percent, percent));
    }

    private void hideProgress() {
        // The dialog is dismissed only while the activity is alive, but the fields are cleared in
        // every case.
        if (progressDialog != null && progressDialog.isShowing() && alive()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        progressBar = null;
        progressText = null;
    }

    private boolean alive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private long installedCode() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode (API 28+) returns the full 64-bit code; older versions only have
            // the int field.
            if (Build.VERSION.SDK_INT >= 28) return info.getLongVersionCode();
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Long.MAX_VALUE;
        }
    }

    private String installedName() {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    private void toast(int resId) {
        if (alive()) Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density, e.g. 22 dp at density 2.0 gives 44 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static String sizeLabel(long bytes) {
        // Example: 300 bytes rounds to 0 KB and is raised to "1 KB"; 5,242,880 bytes prints "5,0
        // MB" with the German decimal comma.
        if (bytes < 1024 * 1024) return Math.max(1, Math.round(bytes / 1024f)) + " KB";
        return String.format(Locale.GERMANY, "%.1f MB", bytes / (1024f * 1024f));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    /** Ein angebotenes Update — flach, nur was der Installer noch braucht. */
    static final class Release {
        /**
         * A flat value holder filled by readRelease: code is compared with the installed code,
         * size may be -1, sha256 may be empty and url is already absolute.
         */
        long code;
        String name;
        long size;
        String sha256;
        String url;
    }
}
