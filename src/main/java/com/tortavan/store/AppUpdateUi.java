/*
 * Renders an app-update card and an update dialog from a JSON snapshot of updater state, and turns
 * taps into calls on a Callbacks set. Every change flows back through refresh, which rebuilds the
 * visible text, progress bars and button states from a fresh snapshot, so the views keep no state
 * of their own. The public constructor binds the callbacks to the shared AppUpdater and registers
 * refresh as its listener, and release must be called to unregister it and close the dialog.
 * Status strings such as checking, downloading, verifying, ready, available, waiting_wifi and
 * error choose the labels, what is visible and which action the primary button takes.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdateUi {
    /**
     * Operations the UI needs from an update source. snapshot is read on each render; the other
     * methods are actions that the callers follow with a refresh where the views must change.
     */
    interface Callbacks {
        JSONObject snapshot();

        void check();

        void download();

        void automatic(boolean enabled);

        void later();

        void install();
    }

    private final Activity activity;
    private final Callbacks callbacks;
    private MallDialog dialog;
    private LinearLayout banner;
    private TextView bannerTitle;
    private TextView bannerMessage;
    private ProgressBar bannerBar;
    private TextView bannerProgress;
    private boolean released;
    /**
     * Kept as one Runnable instance so that removeListener in release gets the same object that
     * addListener received.
     */
    private final Runnable listener = this::refresh;
    private AppUpdater updater;
    private TextView latestVersion;
    private TextView statusTitle;
    private TextView statusMessage;
    private ProgressBar progress;
    private TextView downloadProgress;
    private Switch automatic;
    private Button check;
    private TextView lastChecked;
    /**
     * Set around the programmatic setChecked in refresh so the switch listener does not send the
     * snapshot's own value back as a user choice.
     */
    private boolean changingControls;

    /**
     * Takes the callbacks directly and registers no updater listener, so updater stays null and
     * release skips unregistering. A UI built this way changes only when refresh is called from
     * outside.
     */
    AppUpdateUi(Activity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    public AppUpdateUi(Activity activity, Runnable installCommand) {
        this(activity, callbacks(activity, installCommand));
        updater = AppUpdater.get(activity);
        updater.addListener(listener);
    }

    /**
     * Each callback delegates to AppUpdater.get(activity), except install, which runs the given
     * command instead of going through the updater.
     */
    private static Callbacks callbacks(Activity activity, Runnable installCommand) {
        AppUpdater updater = AppUpdater.get(activity);
        return new Callbacks() {
            @Override
            public JSONObject snapshot() {
                return updater.snapshot();
            }

            @Override
            public void check() {
                updater.check();
            }

            @Override
            public void download() {
                updater.manualDownload();
            }

            @Override
            public void automatic(boolean enabled) {
                updater.setEnabled(enabled);
            }

            @Override
            public void later() {
                updater.snooze();
            }

            @Override
            public void install() {
                installCommand.run();
            }
        };
    }

    /**
     * Guards every entry point. After release, or once the activity is finishing or destroyed, no
     * view is touched and no callback fires.
     */
    private boolean usable() {
        return !released && !activity.isFinishing() && !activity.isDestroyed();
    }

    private String appName() {
        return activity.getString(R.string.app_name);
    }

    /**
     * Builds the card once into parent and fills it from the current snapshot. Later changes reach
     * it through refresh, which calls updateBanner.
     */
    public void renderBanner(LinearLayout parent) {
        if (!usable()) return;
        banner = Ui.card(parent);
        bannerTitle = Ui.text(banner, "", 17, Ui.PLUM, true);
        Ui.gap(banner, 7);
        bannerMessage = Ui.text(banner, "", 14, Ui.MUTED, false);
        bannerBar = bar(banner);
        bannerProgress = Ui.text(banner, "", 12, Ui.MUTED, false);
        Ui.button(banner, "View app update", false, this::show);
        updateBanner(callbacks.snapshot());
    }

    /**
     * A dialog that is still showing is refreshed and returned, so repeated taps on the banner
     * button never stack dialogs. Returns null once the UI is no longer usable.
     */
    public MallDialog show() {
        if (!usable()) return null;
        if (dialog != null && dialog.isShowing()) {
            refresh();
            return dialog;
        }
        LinearLayout content = OpsForm.body(activity);
        Ui.text(content, appName(), 20, Ui.PLUM, true);
        Ui.gap(content, 12);
        // Falls back to the compiled version name when the snapshot has no currentVersionName.
        Ui.line(content, "Installed version", callbacks.snapshot().optString("currentVersionName", BuildConfig.VERSION_NAME));
        latestVersion = Ui.text(content, "", 14, Ui.MUTED, false);
        Ui.gap(content, 16);
        statusTitle = Ui.text(content, "", 18, Ui.INK, true);
        Ui.gap(content, 8);
        statusMessage = Ui.text(content, "", 14, Ui.MUTED, false);
        statusMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        progress = bar(content);
        downloadProgress = Ui.text(content, "", 13, Ui.MUTED, false);
        Ui.gap(content, 18);
        automatic = new Switch(activity);
        automatic.setText("Automatic Wi-Fi downloads");
        Ui.type(automatic, 15, Ui.INK, true);
        automatic.setMinHeight(Ui.dp(activity, 56));
        automatic.setSwitchPadding(Ui.dp(activity, 14));
        content.addView(automatic, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Ui.text(content, "When enabled, this app checks for newer releases and downloads them on an unmetered connection. Opening this screen does not install anything.", 13, Ui.MUTED, false);
        // A user toggle is passed on and the UI re-renders at once, so the switch settles on
        // whatever enabled value the updater then reports.
        automatic.setOnCheckedChangeListener((button, checked) -> {
            if (!usable() || changingControls) return;
            callbacks.automatic(checked);
            refresh();
        });
        check = Ui.button(content, "Check for updates", false, () -> {
            if (!usable()) return;
            callbacks.check();
            refresh();
        });
        lastChecked = Ui.text(content, "", 12, Ui.MUTED, false);
        Ui.gap(content, 16);
        Ui.text(content, "Updates come from www.mall.example for " + appName() + " only. A manual download can use mobile data. Android asks you to confirm installation and may ask you to allow installs from this app. Finish your current business form before installing.", 13, Ui.MUTED, false);
        // Both buttons get null listeners here, and their real handlers are attached in the show
        // listener.
        MallDialog updateDialog = new MallDialog.Builder(activity)
                .setTitle("App updates")
                .setView(content)
                .setCanceledOnTouchOutside(false)
                .setNegativeButton("Later", null)
                .setPositiveButton("Check for updates", null)
                .create();
        dialog = updateDialog;
        // The buttons are looked up only after the dialog is shown. refresh also checks for null
        // buttons because it can run before that.
        updateDialog.setOnShowListener(shown -> {
            updateDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(click -> performPrimary());
            updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setOnClickListener(click -> {
                        if (!usable()) return;
                        // Later snoozes only when an update exists. Otherwise the button just
                        // closes the dialog.
                        if (hasUpdate(callbacks.snapshot())) callbacks.later();
                        updateDialog.dismiss();
                        refresh();
                    });
            refresh();
        });
        // Clears the field only if it still points at this dialog, so a newer dialog stored there
        // is not lost when an older one closes.
        updateDialog.setOnDismissListener(closed -> {
            if (dialog == updateDialog) dialog = null;
        });
        updateDialog.show();
        return updateDialog;
    }

    /**
     * Chooses the primary action from the snapshot. It does nothing while unsupported or busy,
     * installs when ready and installable, downloads for available or waiting_wifi, and otherwise
     * starts a new check. For example, status waiting_wifi leads to download, which the button
     * label calls Use mobile data now.
     */
    private void performPrimary() {
        if (!usable()) return;
        JSONObject snapshot = callbacks.snapshot();
        if (!snapshot.optBoolean("supported") || snapshot.optBoolean("busy") || busyPhase(snapshot)) return;
        if (ready(snapshot)) callbacks.install();
        else {
            if (downloadable(snapshot)) callbacks.download();
            else callbacks.check();
            refresh();
        }
    }

    /**
     * The banner is updated even when no dialog is open. Dialog views are touched only while the
     * dialog is showing, because they stay null until show builds them.
     */
    public void refresh() {
        if (!usable()) return;
        JSONObject snapshot = callbacks.snapshot();
        updateBanner(snapshot);
        if (dialog == null || !dialog.isShowing()) return;
        String latest = snapshot.optString("latestVersionName");
        latestVersion.setText(latest.isEmpty()
                ? "Latest version: check www.mall.example for updates."
                : "Latest version: " + latest);
        statusTitle.setText(title(snapshot));
        statusMessage.setText(message(snapshot));
        statusMessage.setTextColor("error".equals(snapshot.optString("status")) ? Ui.ERROR : Ui.MUTED);
        updateProgress(progress, downloadProgress, snapshot);
        changingControls = true;
        automatic.setChecked(snapshot.optBoolean("enabled"));
        automatic.setEnabled(snapshot.optBoolean("supported"));
        changingControls = false;
        // working covers both the explicit busy flag and the checking, downloading and verifying
        // statuses.
        boolean working = snapshot.optBoolean("busy") || busyPhase(snapshot);
        // The inline check button appears only when an update exists, because the positive button
        // then offers download or install instead of a check. In the error state the positive
        // button already reads Try checking again.
        check.setVisibility(hasUpdate(snapshot) && !"error".equals(snapshot.optString("status"))
                ? View.VISIBLE
                : View.GONE);
        check.setEnabled(snapshot.optBoolean("supported") && !working);
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setText(primaryLabel(snapshot));
            // A ready status without canInstall keeps the button disabled, and its label then
            // reads Checking download….
            positive.setEnabled(snapshot.optBoolean("supported")
                    && !working
                    && (!"ready".equals(snapshot.optString("status")) || ready(snapshot)));
        }
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) negative.setText(hasUpdate(snapshot) ? "Later" : "Close");
        // A missing lastCheckedAt reads as 0 and shows the no-check text. Timestamps are epoch
        // milliseconds, formatted with English month names.
        long checked = snapshot.optLong("lastCheckedAt");
        lastChecked.setText(checked > 0
                ? "Last checked " + new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH).format(new Date(checked))
                : "No completed update check yet.");
    }

    /**
     * The banner shows only when updates are supported, not snoozed, and either an update exists
     * or the status is error. A missing snoozedUntil reads as 0, which counts as not snoozed.
     */
    private void updateBanner(JSONObject snapshot) {
        if (banner == null) return;
        boolean visible = snapshot.optBoolean("supported")
                && snapshot.optLong("snoozedUntil") <= System.currentTimeMillis()
                && (hasUpdate(snapshot) || "error".equals(snapshot.optString("status")));
        banner.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        bannerTitle.setText(appName() + " · " + title(snapshot));
        // Once the update is ready and installable, the banner replaces any server message with a
        // fixed reassurance.
        bannerMessage.setText(ready(snapshot)
                ? "Install when you have finished your current work. Your app stays available until you choose to install."
                : message(snapshot));
        updateProgress(bannerBar, bannerProgress, snapshot);
    }

    /**
     * Adds to parent a horizontal bar with a 0 to 100 scale, 8 dp tall, with its own top and
     * bottom margins.
     */
    private static ProgressBar bar(LinearLayout parent) {
        ProgressBar bar = new ProgressBar(parent.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(parent.getContext(), 8));
        parameters.topMargin = Ui.dp(parent.getContext(), 12);
        parameters.bottomMargin = Ui.dp(parent.getContext(), 8);
        parent.addView(bar, parameters);
        return bar;
    }

    /**
     * The bar and its label are visible only during checking, downloading or verifying.
     */
    private static void updateProgress(ProgressBar bar, TextView label, JSONObject snapshot) {
        String status = snapshot.optString("status");
        boolean visible = busyPhase(snapshot);
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
        label.setVisibility(visible ? View.VISIBLE : View.GONE);
        long total = snapshot.optLong("totalBytes");
        long downloaded = Math.max(0, snapshot.optLong("bytesDownloaded"));
        // The bar shows real progress only while downloading with a known total. Checking,
        // verifying or an unknown size shows an indeterminate bar.
        bar.setIndeterminate(!"downloading".equals(status) || total <= 0);
        // Clamped to 0..100, so a reported 130 shows 100 and -5 shows 0.
        int percent = Math.max(0, Math.min(100, snapshot.optInt("progressPercent")));
        bar.setProgress(percent);
        // For example, 3 MB downloaded of 6 MB at 50 percent gives "50% · 3.0 MB of 6.0 MB". The
        // same text is used as the bar's content description.
        String text = "checking".equals(status)
                ? "Checking www.mall.example…"
                : "verifying".equals(status)
                ? "Checking the downloaded app before installation…"
                : total > 0
                ? percent + "% · " + bytes(downloaded) + " of " + bytes(total)
                : "Preparing the download…";
        label.setText(text);
        bar.setContentDescription(text);
    }

    /**
     * Values from 1,048,576 bytes up use MB with one decimal, and smaller values use whole KB. So
     * 1,572,864 gives "1.5 MB", 512,000 gives "500 KB" and 0 gives "0 KB".
     */
    static String bytes(long value) {
        if (value >= 1_048_576) return String.format(Locale.ENGLISH, "%.1f MB", value / 1_048_576.0);
        return String.format(Locale.ENGLISH, "%.0f KB", value / 1024.0);
    }

    /**
     * A ready status alone is not enough; canInstall must also be true.
     */
    private static boolean ready(JSONObject snapshot) {
        return "ready".equals(snapshot.optString("status")) && snapshot.optBoolean("canInstall");
    }

    private static boolean downloadable(JSONObject snapshot) {
        String status = snapshot.optString("status");
        return "available".equals(status) || "waiting_wifi".equals(status);
    }

    private static boolean busyPhase(JSONObject snapshot) {
        String status = snapshot.optString("status");
        return "checking".equals(status)
                || "downloading".equals(status)
                || "verifying".equals(status);
    }

    /**
     * True when a higher version code is reported, or when the status is anywhere on the path from
     * available to ready. For example, latest 4 against current 3 counts even with an empty
     * status. Missing codes read as 0.
     */
    private static boolean hasUpdate(JSONObject snapshot) {
        return snapshot.optLong("latestVersionCode") > snapshot.optLong("currentVersionCode")
                || downloadable(snapshot)
                || "downloading".equals(snapshot.optString("status"))
                || "verifying".equals(snapshot.optString("status"))
                || "ready".equals(snapshot.optString("status"));
    }

    /**
     * Checks run in order: unsupported first, then ready and installable, then the status. An
     * unknown or empty status offers a plain check.
     */
    private static String primaryLabel(JSONObject snapshot) {
        if (!snapshot.optBoolean("supported")) return "Release app required";
        if (ready(snapshot)) return "Install now";
        String status = snapshot.optString("status");
        switch (status) {
            case "checking": return "Checking…";
            case "downloading": return "Downloading…";
            case "verifying": return "Checking download…";
            case "ready": return "Checking download…";
            case "waiting_wifi": return "Use mobile data now";
            case "available": return "Download · mobile data allowed";
            case "error": return "Try checking again";
            default: return "Check for updates";
        }
    }

    /**
     * The default case tells an idle app that has completed a check from one that never has, using
     * lastCheckedAt.
     */
    private static String title(JSONObject snapshot) {
        if (!snapshot.optBoolean("supported")) return "Use a signed release app";
        String status = snapshot.optString("status");
        switch (status) {
            case "checking": return "Checking for a newer version";
            case "waiting_wifi": return "Ready to download on Wi-Fi";
            case "downloading": return "Downloading your update";
            case "verifying": return "Checking your download";
            case "available": return "A new version is available";
            case "ready": return ready(snapshot) ? "Ready when you are" : "Checking your download";
            case "error": return "The update needs another try";
            default: return snapshot.optLong("lastCheckedAt") > 0
                    ? "Your app is up to date"
                    : "Check for your next update";
        }
    }

    /**
     * A non-empty server message overrides every status text except the unsupported one.
     */
    private static String message(JSONObject snapshot) {
        if (!snapshot.optBoolean("supported")) return "In-app updates are available in the signed apps. Install the matching signed app from www.mall.example to use this feature.";
        String server = snapshot.optString("message");
        if (!server.isEmpty()) return server;
        String status = snapshot.optString("status");
        switch (status) {
            case "waiting_wifi": return "Connect to an unmetered network, or choose Use mobile data now. Your current app is ready to use.";
            case "downloading": return "You can keep working while this file downloads. Installation starts only when you choose it.";
            case "verifying": return "Wait while the app file is checked. Installation is not available until that check succeeds.";
            case "ready": return "Your download is ready. Choose Install now when your current work is finished, or Later.";
            case "error": return "Check your connection and available storage, then try checking again. Your installed app is still available.";
            default: return "Updates are checked for this app only. You decide when to install.";
        }
    }

    /**
     * Marks the UI released first, so usable() blocks any callback or refresh during teardown. It
     * then unregisters the listener, closes the dialog and drops the banner so updateBanner does
     * nothing.
     */
    public void release() {
        released = true;
        if (updater != null) {
            updater.removeListener(listener);
            updater = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        banner = null;
    }

    /**
     * Lifecycle alias for release.
     */
    public void onDestroy() {
        release();
    }
}
