package com.tortavan.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the live store's update feed for this app, downloads the newer release into the app's
 * files dir and checks its size and SHA-256 before offering it for installation. The whole state
 * is one JSON object in the shape AppUpdateUi reads; every change is reported to the listeners on
 * the main thread.
 */
final class AppUpdater {
    private static final long SNOOZE_MILLIS = 24L * 60 * 60 * 1000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Keyed on the Application, so each process (and each Robolectric test) has its own updater. */
    private static final Map<Context, AppUpdater> INSTANCES = new WeakHashMap<>();
    /** One daemon worker, so checks and downloads run one at a time and never hold the process. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "irich-app-updates");
        thread.setDaemon(true);
        return thread;
    });

    private final SharedPreferences preferences;
    private final ConnectivityManager connectivity;
    /** MallActivity's install command opens this same file. */
    private final File file;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final JSONObject state = new JSONObject();
    /** The newer release the last check found; manualDownload fetches it. */
    private volatile JSONObject release;
    /** Version code of the verified file on disk, 0 when there is none. */
    private volatile int readyVersion;

    private AppUpdater(Context application) {
        preferences = application.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        connectivity = application.getSystemService(ConnectivityManager.class);
        file = new File(application.getFilesDir(), "app-update.apk");
        set("supported", !BuildConfig.DEBUG, "enabled", preferences.getBoolean("enabled", true),
                "busy", false, "status", "", "message", "",
                "currentVersionCode", BuildConfig.VERSION_CODE, "currentVersionName", BuildConfig.VERSION_NAME,
                "latestVersionCode", 0, "latestVersionName", "", "progressPercent", 0,
                "bytesDownloaded", 0L, "totalBytes", 0L, "canInstall", false, "lastCheckedAt", 0L,
                "snoozedUntil", preferences.getLong("snoozedUntil", 0L));
    }

    static AppUpdater get(Context context) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(context.getApplicationContext(), AppUpdater::new);
        }
    }

    synchronized JSONObject snapshot() {
        try {
            return new JSONObject(state.toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    void check() {
        if (!begin("checking")) return;
        WORKER.execute(() -> work(() -> {
            HttpURLConnection connection;
            try {
                connection = open(MallActivity.apiBaseUrl() + "/updates/" + BuildConfig.APPLICATION_ID);
            } catch (Refusal refusal) {
                // 404 means no release is published: a completed check with nothing newer, and the
                // server's words say so.
                if (refusal.code != HttpURLConnection.HTTP_NOT_FOUND) throw refusal;
                set("busy", false, "status", "", "latestVersionCode", 0, "latestVersionName", "",
                        "lastCheckedAt", System.currentTimeMillis(), "message", refusal.getMessage());
                return;
            }
            JSONObject found;
            try (InputStream input = connection.getInputStream()) {
                found = new JSONObject(new String(RemoteMallRepository.read(input, 64 * 1024), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
            int code = found.getInt("versionCode");
            set("latestVersionCode", code, "latestVersionName", found.getString("versionName"),
                    "lastCheckedAt", System.currentTimeMillis());
            if (code <= BuildConfig.VERSION_CODE) set("busy", false, "status", "");
            // A release already downloaded and verified is offered again rather than fetched twice.
            else if (code == readyVersion && file.isFile()) set("busy", false, "status", "ready", "canInstall", true);
            else {
                release = found;
                if (!snapshot().optBoolean("enabled")) set("busy", false, "status", "available");
                else if (connectivity.isActiveNetworkMetered()) set("busy", false, "status", "waiting_wifi");
                else download();
            }
        }));
    }

    /** Downloads the release the last check found, on any network. */
    void manualDownload() {
        if (release != null && begin("downloading")) WORKER.execute(() -> work(this::download));
    }

    void setEnabled(boolean enabled) {
        preferences.edit().putBoolean("enabled", enabled).apply();
        set("enabled", enabled);
    }

    void snooze() {
        long until = System.currentTimeMillis() + SNOOZE_MILLIS;
        preferences.edit().putLong("snoozedUntil", until).apply();
        set("snoozedUntil", until);
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** Starts a job unless one is running or this is not a release build. */
    private synchronized boolean begin(String status) {
        if (!state.optBoolean("supported") || state.optBoolean("busy")) return false;
        set("busy", true, "status", status, "message", "", "canInstall", false);
        return true;
    }

    /** Runs on the worker. */
    private void download() throws Exception {
        JSONObject target = release;
        long size = target.getLong("size");
        readyVersion = 0;
        set("status", "downloading", "bytesDownloaded", 0L, "totalBytes", size, "progressPercent", 0);
        HttpURLConnection connection = open(target.getString("url"));
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            for (int count; (count = input.read(buffer)) != -1;) {
                output.write(buffer, 0, count);
                done += count;
                set("bytesDownloaded", done, "progressPercent", (int) Math.min(100, done * 100 / Math.max(1, size)));
            }
        } finally {
            connection.disconnect();
        }
        set("status", "verifying");
        // The file on disk is hashed, since that is what the installer will read.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
        }
        if (file.length() != size || !String.format("%064x", new BigInteger(1, digest.digest()))
                .equalsIgnoreCase(target.getString("sha256"))) {
            throw new Refusal(0, "The downloaded file does not match the published release, so it was deleted. Try again.");
        }
        readyVersion = target.getInt("versionCode");
        set("busy", false, "status", "ready", "canInstall", true);
    }

    /** Runs a worker job; any failure deletes the partial or unchecked file and ends in "error". */
    private void work(Job job) {
        try {
            job.run();
        } catch (Exception failure) {
            file.delete();
            readyVersion = 0;
            String message = failure instanceof Refusal ? failure.getMessage()
                    : "checking".equals(snapshot().optString("status"))
                    ? "The update check did not finish. Check your connection, then try again."
                    : "The download did not finish. Check your connection and free storage, then try again.";
            set("busy", false, "status", "error", "canInstall", false, "message", message);
        }
    }

    /** Opens a GET that answered 200; any other answer is a Refusal with the server's own text. */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) return connection;
        String error = "";
        try (InputStream input = connection.getErrorStream()) {
            error = new JSONObject(new String(RemoteMallRepository.read(input, 16 * 1024), StandardCharsets.UTF_8))
                    .optString("error");
        } catch (Exception unreadable) {
            // Without a readable {"error"} body the status code alone is reported.
        } finally {
            connection.disconnect();
        }
        throw new Refusal(code, error.isEmpty() ? "The update server answered with error " + code + "." : error);
    }

    /** Puts key/value pairs into the state and tells the listeners on the main thread. */
    private synchronized void set(Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) state.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        MAIN.post(() -> {
            for (Runnable listener : listeners) listener.run();
        });
    }

    private interface Job {
        void run() throws Exception;
    }

    /** A failure whose message is already written for the user. */
    private static final class Refusal extends IOException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
