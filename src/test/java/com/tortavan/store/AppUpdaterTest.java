/*
 * Tests the in-app updater against a local server that publishes a JSON release record and an APK
 * file from a temporary folder. Each test writes 300,000 seeded random bytes as the APK, plus a
 * record giving the version code, file name, size and SHA-256. AppUpdater runs its work on a
 * worker and posts results to the main thread, so settle() waits until the snapshot is no longer
 * busy and then runs the posted work. The tests check that a launch finds the release and waits
 * for Wi-Fi, that a manual download is verified and installed, how an up-to-date or missing
 * release reads, that a corrupt file or lost server ends in an error, that the banner can be
 * snoozed, and that the automatic setting persists.
 */
package com.tortavan.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInstaller;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import com.tortavan.store.stubs.AndroidKeyStoreStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test builds its own release folder and a plain Activity before it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File updates;
    /**
     * 300,000 bytes, filled with seed 7 so the APK content is the same on every run.
     */
    private final byte[] apk = new byte[300_000];
    private Activity activity;

    @Before public void publish() throws Exception {
        updates = folder.newFolder("updates");
        new Random(7).nextBytes(apk);
        Files.write(new File(updates, "store-4.apk").toPath(), apk);
        // Publishes the record one version above this build, so the release counts as newer.
        feed(BuildConfig.VERSION_CODE + 1);
        // A bare activity serves tests that create the updater or its UI directly, without
        // MallActivity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void forget() {
        // Each test that serves sets the URL itself; clearing it keeps a closed server from
        // leaking into the next test.
        System.clearProperty("mall.api.url");
    }

    private void feed(int versionCode) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %064x keeps leading zeros, so
        // the hash is always 64 hex digits.
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        // The record is named after the application id and points at store-4.apk with its size and
        // hash.
        Files.writeString(new File(updates, BuildConfig.APPLICATION_ID + ".json").toPath(), new JSONObject()
                .put("versionCode", versionCode).put("versionName", "0.3.0").put("file", "store-4.apk")
                .put("size", apk.length).put("sha256", sha256).toString());
    }

    /** Waits for the worker to finish, then runs the listeners it posted to the main thread. */
    private static JSONObject settle(AppUpdater updater) throws Exception {
        // Polls up to 1000 times at 10 ms, about 10 seconds, while the snapshot reports busy.
        for (int i = 0; i < 1000 && updater.snapshot().optBoolean("busy"); i++) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
        return updater.snapshot();
    }

    private void useWifi() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
    }

    @Test public void startFindsTheReleaseThenDownloadsVerifiesAndInstallsIt() throws Exception {
        try (LiveServer server = new LiveServer(updates)) {
            System.setProperty("mall.api.url", server.url);
            AndroidKeyStoreStub.install();
            MallActivity app = Robolectric.buildActivity(MallActivity.class).setup().get();
            AppUpdater updater = AppUpdater.get(app);
            // The start checks by itself; automatic downloads are on by default, and Robolectric's
            // active network is mobile data.
            JSONObject state = settle(updater);
            // A newer release found on mobile data stops at waiting_wifi instead of downloading.
            assertEquals("waiting_wifi", state.getString("status"));
            assertEquals(BuildConfig.VERSION_CODE + 1, state.getInt("latestVersionCode"));
            assertTrue(state.getLong("lastCheckedAt") > 0);
            Screen.tap(app.getWindow().getDecorView(), "View app update");
            MallDialog dialog = (MallDialog) ShadowDialog.getLatestDialog();
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // While it waits for Wi-Fi, the dialog's main button offers a download over mobile
            // data.
            assertEquals("Use mobile data now", positive.getText().toString());

            // While the test holds the updater's lock the worker cannot report further, so the
            // state the click starts in can be seen.
            synchronized (updater) {
                positive.performClick();
                // The click changes the button to a disabled "Downloading…" at once, before the
                // worker reports anything.
                assertEquals("Downloading…", positive.getText().toString());
                assertFalse(positive.isEnabled());
            }
            state = settle(updater);
            assertEquals("ready", state.getString("status"));
            assertTrue(state.getBoolean("canInstall"));
            // All 300,000 bytes arrived and progress reads 100.
            assertEquals(apk.length, state.getLong("bytesDownloaded"));
            assertEquals(100, state.getInt("progressPercent"));
            // The verified APK is kept in the app's files directory under a fixed name, with
            // exactly the published bytes.
            assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "app-update.apk").toPath()));
            assertEquals("Install now", positive.getText().toString());
            assertTrue(Screen.text(app.getWindow().getDecorView()).contains(
                    "Install when you have finished your current work. Your app stays available until you choose to install."));

            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            // No install session exists before the user chooses to install.
            assertTrue(installer.getAllSessions().isEmpty());
            positive.performClick();
            // Installing opens a package installer session off the main thread, so this polls up
            // to 500 × 10 ms for it.
            for (int i = 0; i < 500 && installer.getAllSessions().isEmpty(); i++) Thread.sleep(10);
            assertEquals(1, installer.getAllSessions().size());
        }
    }

    @Test public void noNewerReleaseReadsAsUpToDate() throws Exception {
        // Rewrites the record with this build's own version code, so the release is not newer.
        feed(BuildConfig.VERSION_CODE);
        try (LiveServer server = new LiveServer(updates)) {
            System.setProperty("mall.api.url", server.url);
            AppUpdateUi ui = new AppUpdateUi(activity, () -> { });
            MallDialog dialog = ui.show();
            ShadowLooper.idleMainLooper();
            // The positive button starts a check.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            JSONObject state = settle(AppUpdater.get(activity));
            // Empty status and message mean no update is pending and nothing went wrong.
            assertEquals("", state.getString("status"));
            assertEquals("", state.getString("message"));
            assertTrue(Screen.text(dialog.getWindow().getDecorView()).contains("Your app is up to date"));
            assertTrue(Screen.text(dialog.getWindow().getDecorView()).contains("Latest version: 0.3.0"));

            // No published release (404) is a completed check too, and says so.
            assertTrue(new File(updates, BuildConfig.APPLICATION_ID + ".json").delete());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            state = settle(AppUpdater.get(activity));
            assertEquals("", state.getString("status"));
            // With no release, the latest version code reads 0.
            assertEquals(0, state.getInt("latestVersionCode"));
            assertTrue(Screen.text(dialog.getWindow().getDecorView()).contains("Your app is up to date"));
            assertTrue(Screen.text(dialog.getWindow().getDecorView()).contains("No release is published for this app."));
            // Releases the UI once the test is done with it.
            ui.release();
        }
    }

    @Test public void corruptedOrUnreachableDownloadsEndInError() throws Exception {
        AppUpdater updater = AppUpdater.get(activity);
        File target = new File(activity.getFilesDir(), "app-update.apk");
        try (LiveServer server = new LiveServer(updates)) {
            System.setProperty("mall.api.url", server.url);
            // Flips one bit of byte 1000 after the record was written, so the file no longer
            // matches the published hash.
            apk[1000] ^= 1;
            Files.write(new File(updates, "store-4.apk").toPath(), apk);
            updater.check();
            // The default setting on mobile data still waits for Wi-Fi; the download below is
            // started by hand.
            assertEquals("waiting_wifi", settle(updater).getString("status"));
            updater.manualDownload();
            JSONObject state = settle(updater);
            assertEquals("error", state.getString("status"));
            assertFalse(state.getBoolean("canInstall"));
            assertEquals("The downloaded file does not match the published release, so it was deleted. Try again.",
                    state.getString("message"));
            // The mismatched file is deleted rather than kept.
            assertFalse(target.exists());
        }
        // The server is gone now: the check itself fails.
        updater.check();
        JSONObject state = settle(updater);
        assertEquals("error", state.getString("status"));
        assertEquals("The update check did not finish. Check your connection, then try again.", state.getString("message"));
    }

    @Test public void laterSnoozesTheBannerForADay() throws Exception {
        try (LiveServer server = new LiveServer(updates)) {
            System.setProperty("mall.api.url", server.url);
            AppUpdateUi ui = new AppUpdateUi(activity, () -> { });
            LinearLayout parent = new LinearLayout(activity);
            ui.renderBanner(parent);
            AppUpdater updater = AppUpdater.get(activity);
            updater.check();
            settle(updater);
            // The banner's first child becomes visible once a check finds the newer release.
            assertEquals(View.VISIBLE, parent.getChildAt(0).getVisibility());
            MallDialog dialog = ui.show();
            ShadowLooper.idleMainLooper();
            // The negative button is "Later"; idling runs the snooze and the redraw it posts.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            long snoozed = updater.snapshot().getLong("snoozedUntil") - System.currentTimeMillis();
            // The snooze ends between 23 and 24 hours from now, allowing for the time the test
            // took.
            assertTrue(snoozed > 23 * 3_600_000L && snoozed <= 24 * 3_600_000L);
            assertFalse(dialog.isShowing());
            // The banner hides while snoozed.
            assertEquals(View.GONE, parent.getChildAt(0).getVisibility());
            ui.release();
        }
    }

    @Test public void automaticSettingIsKeptAndDownloadsOnlyOnWifi() throws Exception {
        // Turns automatic downloads off through the activity's updater, so the choice must be
        // stored to survive.
        AppUpdater.get(activity).setEnabled(false);
        // A new application (as after a restart) gets a new updater that reads the stored setting.
        Context restarted = new ContextWrapper(activity.getApplication()) {
            // The wrapper returns itself as its application context, so it does not share the
            // activity's.
            @Override public Context getApplicationContext() { return this; }
        };
        AppUpdater updater = AppUpdater.get(restarted);
        assertFalse(updater.snapshot().getBoolean("enabled"));
        // Makes Wi-Fi the active network, so only the enabled setting decides whether a download
        // starts.
        useWifi();
        try (LiveServer server = new LiveServer(updates)) {
            System.setProperty("mall.api.url", server.url);
            updater.check();
            // With automatic downloads off, even on Wi-Fi the check stops at available.
            assertEquals("available", settle(updater).getString("status"));
            updater.setEnabled(true);
            updater.check();
            JSONObject state = settle(updater);
            // Once enabled, the same check on Wi-Fi downloads and verifies the file, ending ready.
            assertEquals("ready", state.getString("status"));
            assertTrue(state.getBoolean("canInstall"));
            // A check while the verified file waits offers it again without another download.
            assertTrue(new File(updates, "store-4.apk").delete());
            updater.check();
            assertEquals("ready", settle(updater).getString("status"));
        }
    }
}
