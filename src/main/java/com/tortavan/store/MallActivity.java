package com.tortavan.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The launcher of every IRich WorldWide app: applies the appearance, opens the live or the demo
 * store, draws the app's tabs and runs store commands off the main thread.
 */
public final class MallActivity extends Activity {
    private static final String STORE_PREFERENCES = "mall-store";
    private static final String[] SHOPPING_TABS = {"Shop", "Cart", "Orders", "Account"};
    private static final String[] COMPANY_LIVE_TABS = {"Orders", "Account"};
    private static final String[] COMPANY_DEMO_TABS = {"Overview", "Collections", "Payouts", "Fees"};

    /** One worker keeps store work in the order it was asked for. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    private MallRepository repository;
    private boolean live;
    private JSONObject snapshot = new JSONObject();
    private String tab;
    private LinearLayout content;
    private ScrollView scroller;
    private LinearLayout tabBar;
    private AppUpdateUi updates;
    private ShoppingExperience shop;

    /** The live store's address: a run on a development machine points it elsewhere. */
    static String apiBaseUrl() {
        return System.getProperty("mall.api.url", BuildConfig.API_BASE_URL);
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppAppearance.wrapBaseContext(base));
    }

    @Override protected void onCreate(Bundle state) {
        AppAppearance.applyBeforeCreate(this);
        super.onCreate(state);
        AppAppearance.applySystemBars(this);
        preferences = getSharedPreferences(STORE_PREFERENCES, MODE_PRIVATE);
        LinearLayout frame = Ui.column(this);
        frame.setBackgroundColor(Ui.BG);
        // The screen scrolls above the tab bar, with the update button floating over it.
        FrameLayout body = new FrameLayout(this);
        scroller = new ScrollView(this);
        content = Ui.column(this);
        int gutter = Ui.contentPadding(this);
        content.setPadding(Ui.dp(this, gutter), Ui.dp(this, 16), Ui.dp(this, gutter), Ui.dp(this, 72));
        scroller.addView(content);
        body.addView(scroller);
        frame.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        tabBar = Ui.row(this);
        tabBar.setBackgroundColor(Ui.SURFACE);
        frame.addView(tabBar, new LinearLayout.LayoutParams(-1, -2));
        updates = new AppUpdateUi(this, this::installUpdate);
        FloatingAppButton.addTo(body, updates::show);
        setContentView(frame);
        // With automatic updates on, each start looks for a newer release.
        AppUpdater updater = AppUpdater.get(this);
        if (updater.snapshot().optBoolean("enabled")) updater.check();
        openStore(!preferences.getBoolean("demo", false));
        handleInvite(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleInvite(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // The appearance may have been changed while this screen was in the background.
        if (AppAppearance.needsRecreate(this)) recreate();
    }

    @Override protected void onDestroy() {
        updates.onDestroy();
        if (shop != null) shop.release();
        worker.shutdown();
        super.onDestroy();
    }

    private void openStore(boolean liveStore) {
        live = liveStore;
        repository = live ? new RemoteMallRepository(this, apiBaseUrl())
            : new AppRoleRepository(new LocalMallRepository(this), BuildConfig.APP_ROLE);
        if (shop != null) shop.release();
        shop = "shopping".equals(BuildConfig.APP_ROLE) ? new ShoppingExperience(this, repository, shopCallbacks()) : null;
        tab = tabs()[0];
        snapshot = Ui.obj("loading", true);
        render();
        refresh();
    }

    private String[] tabs() {
        if ("shopping".equals(BuildConfig.APP_ROLE)) return SHOPPING_TABS;
        return live ? COMPANY_LIVE_TABS : COMPANY_DEMO_TABS;
    }

    /** Loads a fresh snapshot off the main thread; a failure keeps the last data and says why. */
    void refresh() {
        MallRepository source = repository;
        worker.execute(() -> {
            try {
                JSONObject fresh = source.snapshot();
                main.post(() -> show(source, fresh, null));
            } catch (RuntimeException failure) {
                main.post(() -> show(source, null, failure.getMessage()));
            }
        });
    }

    /**
     * Runs a store command off the main thread. done or failed is called on the main thread, and
     * the screen is drawn again from a fresh snapshot after a success.
     */
    void submitCommand(String command, JSONObject payload, Consumer<JSONObject> done, Consumer<String> failed) {
        MallRepository target = repository;
        worker.execute(() -> {
            JSONObject result;
            try {
                result = target.execute(command, payload);
            } catch (RuntimeException refused) {
                main.post(() -> failed.accept(refused.getMessage()));
                return;
            }
            JSONObject fresh = null;
            String error = null;
            try {
                fresh = target.snapshot();
            } catch (RuntimeException unavailable) {
                error = unavailable.getMessage();
            }
            JSONObject data = fresh;
            String problem = error;
            main.post(() -> {
                done.accept(result);
                show(target, data, problem);
            });
        });
    }

    /** Ignores answers from a store that was switched away from in the meantime. */
    private void show(MallRepository source, JSONObject fresh, String error) {
        if (source != repository || isFinishing() || isDestroyed()) return;
        if (fresh != null) {
            snapshot = fresh;
        } else {
            snapshot = Ui.obj("connectionError", error == null || error.isEmpty()
                ? "The store could not be reached." : error);
        }
        render();
    }

    private void render() {
        if (shop != null) shop.cancelPendingSearch();
        content.removeAllViews();
        drawTabs();
        if (tab.equals(tabs()[0])) updates.renderBanner(content);
        if (!snapshot.optString("connectionError").isEmpty() && !"Shop".equals(tab)) {
            Ui.empty(content, "The store is unavailable", snapshot.optString("connectionError")
                + "\n\nCheck your connection and use Refresh in the app menu to try again.");
            return;
        }
        if (snapshot.optBoolean("loading") && !"Shop".equals(tab)) {
            Ui.text(content, "Loading…", 16, Ui.MUTED, false);
            return;
        }
        switch (tab) {
            case "Shop":
                shop.render(content, snapshot, locationId());
                break;
            default:
                Ui.empty(content, tab, "This screen is being prepared.");
                break;
        }
    }

    private void drawTabs() {
        tabBar.removeAllViews();
        for (String name : tabs()) {
            boolean selected = name.equals(tab);
            int color = selected ? Ui.ACCENT : Ui.MUTED;
            LinearLayout item = Ui.column(this);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            Ui.pad(item, 8);
            item.addView(new AppIcon(this, name, color), new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
            TextView label = Ui.text(item, name, 12, color, selected);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setContentDescription(name + " tab");
            item.setSelected(selected);
            item.setOnClickListener(view -> openTab(name));
            tabBar.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
    }

    void openTab(String name) {
        tab = name;
        render();
        scroller.scrollTo(0, 0);
    }

    /** The shopper's service area: the one chosen in the demo, else the first the store lists. */
    private String locationId() {
        String chosen = preferences.getString(live ? "live-location" : "location", "");
        org.json.JSONArray locations = snapshot.optJSONArray("locations");
        if (locations == null) return chosen;
        for (int i = 0; i < locations.length(); i++) {
            if (locations.optJSONObject(i).optString("id").equals(chosen)) return chosen;
        }
        return locations.length() == 0 ? "" : locations.optJSONObject(0).optString("id");
    }

    private ShoppingExperience.Callbacks shopCallbacks() {
        return new ShoppingExperience.Callbacks() {
            @Override public void addToCart(JSONObject product, int quantity) { }
            @Override public void changeLocation() { }
            @Override public void openCart() { openTab("Cart"); }
            @Override public void openAccount() { openTab("Account"); }
            @Override public void openGuide() { }
        };
    }

    private void handleInvite(Intent intent) {
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Refresh");
        menu.add(0, 2, 0, live ? "Use demo store" : "Use live store");
        menu.add(0, 3, 0, "Appearance · " + AppAppearance.label(this));
        if (!live) menu.add(0, 4, 0, "Reset demo data");
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        return onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                snapshot = Ui.obj("loading", true);
                render();
                refresh();
                return true;
            case 2:
                if (!preferences.edit().putBoolean("demo", live).commit()) {
                    Ui.alert(this, "Store", "The store choice could not be saved. Please try again.");
                    return true;
                }
                openStore(!live);
                return true;
            case 3:
                chooseAppearance();
                return true;
            case 4:
                Ui.confirm(this, "Reset demo data", "Every demo order, account and setting on this phone goes back to the sample data.",
                    () -> submitCommand("resetDemo", new JSONObject(), result -> { }, message -> Ui.alert(this, "Reset demo data", message)));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void chooseAppearance() {
        String[] modes = {AppAppearance.SYSTEM, AppAppearance.LIGHT, AppAppearance.DARK};
        new MallDialog.Builder(this).setTitle("Appearance")
            .setItems(new String[]{"System", "Light", "Dark"}, (dialog, which) -> {
                try {
                    if (AppAppearance.setMode(this, modes[which])) recreate();
                } catch (RuntimeException failure) {
                    Ui.alert(this, "Appearance", failure.getMessage());
                }
            })
            .setNegativeButton("Cancel", null).show();
    }

    /** Hands the verified update file to the system installer, which asks the user to confirm. */
    private void installUpdate() {
        worker.execute(() -> {
            try {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream input = new FileInputStream(new File(getFilesDir(), "app-update.apk"));
                         OutputStream output = session.openWrite("app-update.apk", 0, -1)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                        session.fsync(output);
                    }
                    session.commit(PendingIntent.getActivity(this, id, new Intent(this, MallActivity.class),
                        PendingIntent.FLAG_IMMUTABLE).getIntentSender());
                }
            } catch (Exception failure) {
                main.post(() -> Ui.alert(this, "App update", "The update could not be opened for installation. "
                    + failure.getMessage()));
            }
        });
    }
}
