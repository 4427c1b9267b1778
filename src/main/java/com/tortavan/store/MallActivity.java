/*
 * Runs the store app's one screen: onCreate builds the layout once, then openStore picks the
 * remote store or a local demo store from a saved preference and draws the current tab from a JSON
 * snapshot of store data. Loads and commands go through refresh and submitCommand, which run on a
 * single worker thread and post results back to the main thread through show. show drops answers
 * from a repository that has since been replaced, then render clears and redraws all content, so
 * entries that must outlive a redraw are kept in drafts. The shopping role gets the shop, cart,
 * orders and account screens; other roles get company screens, with one tab set for the live store
 * and another for the demo. The activity also handles invite links, product photo uploads, an
 * options menu for refresh, store switching, appearance and demo reset, and hands a downloaded
 * update to the system installer.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher of every IRich WorldWide app: applies the appearance, opens the live or the demo
 * store, draws the app's tabs and runs store commands off the main thread.
 */
public final class MallActivity extends Activity {
    /**
     * Name of the private preferences file; the shown code keeps the "demo" store choice and the
     * "location" and "live-location" service area choices in it.
     */
    private static final String STORE_PREFERENCES = "mall-store";
    /**
     * In each tab list the first entry is the start tab that openStore selects, and the only tab
     * where render draws the update banner.
     */
    private static final String[] SHOPPING_TABS = {"Shop", "Cart", "Orders", "Account"};
    private static final String[] COMPANY_LIVE_TABS = {"Orders", "Account"};
    /**
     * The demo company tabs have no Orders or Account, so companyOrders and the photo upload it
     * offers are reachable only with the live store.
     */
    private static final String[] COMPANY_DEMO_TABS = {"Overview", "Collections", "Payouts", "Fees"};

    /** One worker keeps store work in the order it was asked for. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts worker results back to the main thread, where the views and the snapshot field may be
     * touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    /**
     * Replaced by openStore on each switch; refresh and submitCommand capture the current instance
     * so show can tell stale answers by identity.
     */
    private MallRepository repository;
    /**
     * True for the remote store; it picks the tab list, the location preference key, the checkout
     * path and several live or demo branches in the screens.
     */
    private boolean live;
    /**
     * The last store data on screen. openStore and the Refresh menu item set it to a bare
     * "loading" marker, and show replaces it with a fresh snapshot or adds a connectionError to
     * it.
     */
    private JSONObject snapshot = new JSONObject();
    /**
     * The selected tab name; render's switches send any name they do not list to Account
     * (shopping) or Fees (company).
     */
    private String tab;
    private LinearLayout content;
    private ScrollView scroller;
    private LinearLayout tabBar;
    private AppUpdateUi updates;
    /**
     * Non-null only for the shopping role. render uses null to choose the company screens, and
     * handleInvite ignores links without it.
     */
    private ShoppingExperience shop;

    /** The live store's address: a run on a development machine points it elsewhere. */
    static String apiBaseUrl() {
        // A JVM system property overrides the build-time address; without it
        // BuildConfig.API_BASE_URL is used.
        return System.getProperty("mall.api.url", BuildConfig.API_BASE_URL);
    }

    @Override protected void attachBaseContext(Context base) {
        // Wraps the base context before anything reads resources, so the chosen appearance applies
        // from the start.
        super.attachBaseContext(AppAppearance.wrapBaseContext(base));
    }

    @Override protected void onCreate(Bundle state) {
        // Runs ahead of super.onCreate so the appearance is set before the activity builds its
        // window.
        AppAppearance.applyBeforeCreate(this);
        super.onCreate(state);
        AppAppearance.applySystemBars(this);
        // Read before openStore, which needs the "demo" flag, and before locationId reads the
        // saved service area.
        preferences = getSharedPreferences(STORE_PREFERENCES, MODE_PRIVATE);
        LinearLayout frame = Ui.column(this);
        frame.setBackgroundColor(Ui.BG);
        // The screen scrolls above the tab bar, with the update button floating over it.
        FrameLayout body = new FrameLayout(this);
        scroller = new ScrollView(this);
        content = Ui.column(this);
        int gutter = Ui.contentPadding(this);
        // Horizontal padding follows the device's content gutter; the larger bottom padding leaves
        // room under the last item for the floating button.
        content.setPadding(Ui.dp(this, gutter), Ui.dp(this, 16), Ui.dp(this, gutter), Ui.dp(this, 72));
        scroller.addView(content);
        body.addView(scroller);
        // Height 0 with weight 1 gives the scrolling body all the height the tab bar does not
        // take.
        frame.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        tabBar = Ui.row(this);
        tabBar.setBackgroundColor(Ui.SURFACE);
        frame.addView(tabBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The update UI gets installUpdate as its install action, so installation runs through
        // this activity's worker.
        updates = new AppUpdateUi(this, this::installUpdate);
        FloatingAppButton.addTo(body, updates::show);
        setContentView(frame);
        // With automatic updates on, each start looks for a newer release.
        AppUpdater updater = AppUpdater.get(this);
        // Only a check is started here; its result is handled by the updater and the update UI.
        if (updater.snapshot().optBoolean("enabled")) updater.check();
        // With no saved choice, "demo" reads false and the live store opens. This must come after
        // setContentView's views exist, because openStore renders at once.
        openStore(!preferences.getBoolean("demo", false));
        // A screen recreated (appearance, rotation) was started by an invite it has already handled.
        if (state == null) handleInvite(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An invite link delivered to the running activity is handled without creating a new
        // screen.
        handleInvite(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // The appearance may have been changed while this screen was in the background.
        if (AppAppearance.needsRecreate(this)) recreate();
    }

    @Override protected void onDestroy() {
        // Releases the update UI and the shop before the worker stops. shutdown lets queued tasks
        // finish but takes no new ones; show ignores their results once the activity is destroyed.
        updates.onDestroy();
        if (shop != null) shop.release();
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Order matters: repository is replaced first so answers still in flight from the old store
     * fail show's identity check. The old shop is released, the tab resets to the new list's first
     * entry, and a loading screen is drawn before the first load is queued.
     */
    private void openStore(boolean liveStore) {
        live = liveStore;
        // The demo wraps the local store in AppRoleRepository with the build's app role; the live
        // store talks to apiBaseUrl().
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
        // The shopping role uses the same four tabs for live and demo; company roles differ by
        // store.
        if ("shopping".equals(BuildConfig.APP_ROLE)) return SHOPPING_TABS;
        return live ? COMPANY_LIVE_TABS : COMPANY_DEMO_TABS;
    }

    /** Loads a fresh snapshot off the main thread; a failure keeps the last data and says why. */
    void refresh() {
        // Captured now so the answer is tagged with the store that produced it, even if the user
        // switches stores before the worker runs.
        MallRepository source = repository;
        // The single worker keeps this load behind any command queued earlier, so the snapshot
        // reflects those commands.
        worker.execute(() -> {
            try {
                JSONObject fresh = source.snapshot();
                // A fresh snapshot is shown with no error; on failure the data is null, so show
                // keeps the old snapshot and records the message.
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
        // Captured like in refresh, so the command and the snapshot that follows both go to the
        // store that was current when it was submitted.
        MallRepository target = repository;
        worker.execute(() -> {
            JSONObject result;
            try {
                result = target.execute(command, payload);
            } catch (RuntimeException refused) {
                // A refused command calls failed and returns without reloading, so the screen
                // keeps its current data and form state.
                main.post(() -> failed.accept(refused.getMessage()));
                return;
            }
            // The command has already succeeded here, so a failed reload does not turn it into a
            // failure: done still runs and show keeps the old data with the reload's error.
            JSONObject fresh = null;
            String error = null;
            try {
                fresh = target.snapshot();
            } catch (RuntimeException unavailable) {
                error = unavailable.getMessage();
            }
            // Final copies of fresh and error so the lambda below can capture them.
            JSONObject data = fresh;
            String problem = error;
            // done and failed are not checked against a store switch; only show drops stale data.
            // done runs first, so a handler that opens a tab is followed by a redraw from the new
            // snapshot.
            main.post(() -> {
                done.accept(result);
                show(target, data, problem);
            });
        });
    }

    /** Ignores answers from a store that was switched away from in the meantime. */
    private void show(MallRepository source, JSONObject fresh, String error) {
        // Identity check against the current repository: after openStore swaps stores, a late
        // answer from the old one is dropped.
        if (source != repository || isFinishing() || isDestroyed()) return;
        if (fresh != null) {
            snapshot = fresh;
        } else {
            // The last loaded data stays on screen with the reason it could not be refreshed.
            snapshot.remove("loading");
            try {
                // A null or empty message falls back to a generic one. Example: a failure with no
                // message shows "The store could not be reached."
                snapshot.put("connectionError", error == null || error.isEmpty()
                    ? "The store could not be reached." : error);
            } catch (JSONException impossible) {
                // put with a non-null key and a String value does not throw, so this path is not
                // expected.
                throw new IllegalStateException(impossible);
            }
        }
        render();
    }

    private void render() {
        // Cancels the shop's pending search before its views are removed below.
        if (shop != null) shop.cancelPendingSearch();
        content.removeAllViews();
        drawTabs();
        if (tab.equals(tabs()[0])) updates.renderBanner(content);
        // The Shop tab skips both the error and loading screens and always draws through the shop,
        // which gets the snapshot as it stands.
        if (!snapshot.optString("connectionError").isEmpty() && !"Shop".equals(tab)) {
            Ui.empty(content, "The store is unavailable", snapshot.optString("connectionError")
                + "\n\nCheck your connection and use Refresh in the app menu to try again.");
            return;
        }
        if (snapshot.optBoolean("loading") && !"Shop".equals(tab)) {
            Ui.text(content, "Loading…", 16, Ui.MUTED, false);
            return;
        }
        // No shop means a company role, whose screens are chosen by tab in renderCompany.
        if (shop == null) {
            renderCompany();
            return;
        }
        switch (tab) {
            case "Shop":
                shop.render(content, snapshot, locationId());
                break;
            case "Cart":
                renderCart();
                break;
            case "Orders":
                renderOrders();
                break;
            // Account and any tab name not listed above.
            default:
                renderAccount();
                break;
        }
    }

    private void drawTabs() {
        tabBar.removeAllViews();
        // Rebuilt on each render so the selected color, the bold label and the selected state
        // follow the current tab.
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
            // Width 0 with weight 1 gives each tab an equal share of the bar.
            tabBar.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
    }

    void openTab(String name) {
        tab = name;
        render();
        // Runs after render so a newly opened tab starts at the top of its fresh content.
        scroller.scrollTo(0, 0);
    }

    /** The shopper's service area: the one chosen in the demo, else the first the store lists. */
    private String locationId() {
        // Live and demo keep separate saved choices under different keys.
        String chosen = preferences.getString(live ? "live-location" : "location", "");
        JSONArray locations = snapshot.optJSONArray("locations");
        // Before any data arrives, the saved choice is returned as is, which may be empty.
        if (locations == null) return chosen;
        for (int i = 0; i < locations.length(); i++) {
            // A saved id counts only while the store still lists it. Example: saved "b" with
            // locations a, b returns "b"; saved "c" returns "a".
            if (locations.optJSONObject(i).optString("id").equals(chosen)) return chosen;
        }
        // No listed locations gives "", and carts and commands then use that empty id.
        return locations.length() == 0 ? "" : locations.optJSONObject(0).optString("id");
    }

    private ShoppingExperience.Callbacks shopCallbacks() {
        return new ShoppingExperience.Callbacks() {
            // Only the product id goes on; addCart adds the current service area.
            @Override public void addToCart(JSONObject product, int quantity) { addCart(product.optString("id"), quantity); }
            @Override public void changeLocation() { chooseLocation(); }
            @Override public void openCart() { openTab("Cart"); }
            @Override public void openAccount() { openTab("Account"); }
            // Each callback routes the shop's requests to this activity's tabs, the location
            // picker and the guide.
            @Override public void openGuide() { showGuide(); }
        };
    }

    /** An invite link (ReferralLinks.build) opens the register form with its sponsor code. */
    private void handleInvite(Intent intent) {
        Uri link = intent.getData();
        // Only a VIEW intent for the invite host and path in the shopping app is acted on; other
        // launches open normally.
        if (shop == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || link == null
            || !"www.maplemarket.example".equals(link.getHost()) || !"/invite".equals(link.getPath())) return;
        openTab("Account");
        // The code is normalized before it fills the form; the live register form shows its own
        // empty referral field and does not use it.
        showRegister(ReferralLinks.normalize(link.getQueryParameter("code")));
    }

    /** Changes the cart line by a signed quantity; the store caps additions by stock and 999. */
    private void addCart(String productId, int quantity) {
        // Success needs no handling, since submitCommand redraws from the fresh snapshot; a
        // negative quantity lowers the line.
        submitCommand("addCart", Ui.obj("locationId", locationId(), "productId", productId, "quantity", quantity),
            result -> { }, message -> Ui.alert(this, "Cart", message));
    }

    private void chooseLocation() {
        // Only active locations are offered, and active and names grow together so a picked index
        // maps back to its location.
        JSONArray locations = snapshot.optJSONArray("locations");
        List<JSONObject> active = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            if (!location.optBoolean("active")) continue;
            active.add(location);
            names.add(location.optString("name"));
        }
        new MallDialog.Builder(this).setTitle("Service area").setItems(names.toArray(new String[0]), (dialog, which) -> {
            // commit writes at once and reports failure, so the choice is confirmed saved before
            // the screen is redrawn with it.
            if (!preferences.edit().putString(live ? "live-location" : "location", active.get(which).optString("id")).commit()) {
                Ui.alert(this, "Service area", "The service area could not be saved. Please try again.");
                return;
            }
            // Redraws with the new area; locationId reads it from preferences.
            render();
        }).setNegativeButton("Cancel", null).show();
    }

    private void showGuide() {
        LinearLayout body = OpsForm.body(this);
        Ui.text(body, "Add products to your cart and place your order. You can follow it in Orders through these stages:",
            15, Ui.INK, false);
        // The company ships its own orders: no sellers or sorting center in between.
        String[] stages = DirectStoreUi.enabled(snapshot) ? new String[]{"placed", "packed", "dispatched", "delivered"}
            : new String[]{"placed", "ready", "received", "packed", "dispatched", "delivered"};
        for (int i = 0; i < stages.length; i++) {
            Ui.gap(body, 14);
            Ui.text(body, (i + 1) + ". " + Ui.statusLabel(stages[i]), 16, Ui.INK, true);
            Ui.text(body, Ui.statusNote(stages[i]), 14, Ui.MUTED, false);
        }
        new MallDialog.Builder(this).setTitle("Get started").setView(Ui.scroll(this, body))
            .setPositiveButton("OK", null).show();
    }

    /**
     * Cart contents come from snapshot.carts keyed by service area, each cart mapping product id
     * to quantity, so switching areas shows a different cart.
     */
    private void renderCart() {
        String location = locationId();
        JSONObject carts = snapshot.optJSONObject("carts");
        JSONObject cart = carts == null ? null : carts.optJSONObject(location);
        Ui.title(content, "Your cart");
        if (cart == null || cart.length() == 0) {
            Ui.empty(content, "Your cart is empty", "Products you add in Shop wait here until you check out.");
            return;
        }
        long total = 0;
        for (Iterator<String> ids = cart.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject product = Ui.find(snapshot.optJSONArray("products"), id);
            // A product missing from the catalog shows its id in place of a name.
            String name = product.optString("name", id);
            int quantity = cart.optInt(id);
            // Prices are in hundredths; example: price 1500 and quantity 2 add 3000 to total.
            total += product.optLong("price") * quantity;
            LinearLayout row = Ui.row(this);
            View art;
            // Live rows load the product photo through the repository; demo rows draw ProductArt
            // from the product's "art" value.
            if (live) {
                ImageView photo = new ImageView(this);
                ProductImages.bind(photo, product, repository);
                art = photo;
            } else {
                art = new ProductArt(this, product.optString("art"));
            }
            row.addView(art, new LinearLayout.LayoutParams(Ui.dp(this, 72), Ui.dp(this, 72)));
            LinearLayout line = Ui.column(this);
            line.setPadding(Ui.dp(this, 12), 0, 0, 0);
            Ui.text(line, name, 16, Ui.INK, true);
            Ui.line(line, quantity + " × " + Ui.money(product.optLong("price")), Ui.money(product.optLong("price") * quantity));
            LinearLayout steps = Ui.row(this);
            // Each step button sends a change of one; "−" on a quantity of 1 is left to the store
            // to handle.
            Ui.choice(steps, "−", false, () -> addCart(id, -1)).setContentDescription("One less " + name);
            Ui.choice(steps, "+", false, () -> addCart(id, 1)).setEnabled(
                ShoppingExperience.additionalQuantity(product, snapshot, location) > 0);
            line.addView(steps);
            row.addView(line, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Ui.card(content).addView(row);
        }
        Ui.line(content, "Total", Ui.money(total));
        // The live store checks out through DirectCheckout and opens Orders with the new order;
        // the demo uses the cash-on-delivery form below.
        if (live) DirectCheckout.render(this, content, snapshot, location, cart, orderId -> openTab("Orders"));
        else renderCodCheckout(location, total);
    }

    /**
     * The demo's cash-on-delivery form. Its entries are kept per shopper and cart while typing, as
     * every cart change draws the screen again, and cleared once the order is placed.
     */
    private void renderCodCheckout(String location, long total) {
        LinearLayout box = Ui.card(content);
        Ui.text(box, "Cash on delivery", 20, Ui.INK, true);
        JSONObject session = snapshot.optJSONObject("session");
        // Without a signed-in session there is no customer to key drafts or orders by, so only a
        // sign-in hint is shown.
        if (session == null) {
            Ui.text(box, "Sign in from Account before checking out.", 15, Ui.MUTED, false);
            return;
        }
        String customer = session.optString("username");
        CheckoutDrafts drafts = new CheckoutDrafts(this);
        // The draft is keyed by customer and service area, so each shopper's cart in each area has
        // its own entries.
        JSONObject draft = drafts.load(customer, location);
        // keys, labels and types are parallel arrays; index i describes one field.
        String[] keys = {"recipient", "phone", "address"};
        String[] labels = {"Recipient name", "Phone number", "Delivery address"};
        int[] types = {InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE};
        EditText[] fields = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // A saved entry wins; with none, the recipient defaults to the shopper's display name
            // and the other fields start empty.
            fields[i] = Ui.field(box, labels[i], draft.optString(key, i == 0 ? session.optString("displayName") : ""), types[i]);
            fields[i].addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable value) {
                    try {
                        // Every keystroke writes the key into the shared draft object and saves
                        // the whole draft.
                        drafts.save(customer, location, draft.put(key, value.toString()));
                    } catch (JSONException ignored) { }
                }
            });
        }
        TextView error = OpsForm.error(box);
        // One key per form: a retried order is placed once.
        String clientKey = UUID.randomUUID().toString();
        Ui.button(box, "Review order", true, () -> {
            // The order starts with area and key; the loop then adds each field, and required
            // throws for a blank one.
            JSONObject order = Ui.obj("locationId", location, "clientKey", clientKey);
            try {
                for (int i = 0; i < keys.length; i++) order.put(keys[i], required(fields[i]));
            } catch (Exception refused) {
                OpsForm.error(error, refused.getMessage());
                return;
            }
            LinearLayout review = OpsForm.body(this);
            Ui.text(review, order.optString("recipient") + "\n" + order.optString("phone") + "\n"
                + order.optString("address"), 16, Ui.INK, false);
            Ui.line(review, "Total · Cash on delivery", Ui.money(total));
            Ui.text(review, "Pay the rider when your order arrives.", 14, Ui.MUTED, false);
            // The review's Place order sends "checkout" with the built order; on success the draft
            // is cleared and Orders opens.
            DirectStoreUi.form(this, review, "Place order", "checkout", () -> order, () -> {
                drafts.clear(customer, location);
                openTab("Orders");
            });
        });
    }

    private void renderOrders() {
        Ui.title(content, "Your orders");
        JSONArray orders = snapshot.optJSONArray("orders");
        if (orders == null || orders.length() == 0) {
            Ui.empty(content, "No orders yet", "Sign in from Account; the orders you place appear here.");
            return;
        }
        // Newest first.
        for (int i = orders.length() - 1; i >= 0; i--) {
            JSONObject order = orders.optJSONObject(i);
            String id = order.optString("id"), status = order.optString("status");
            LinearLayout card = Ui.card(content);
            Ui.line(card, "Order " + id, Ui.money(order.optLong("total")));
            Ui.statusBadge(card, status);
            Ui.text(card, Ui.statusNote(status), 14, Ui.MUTED, false);
            if (live) {
                // Live orders get their actions from DirectStoreUi and reload through refresh.
                DirectStoreUi.order(this, card, order, "shopping", this::refresh);
                continue;
            }
            ProcessGuide.renderInto(card, ProcessGuide.forOrder(order, "shopping", null));
            // Only a demo order still "placed" can be cancelled, after a confirmation; the redraw
            // after success comes from submitCommand.
            if ("placed".equals(status)) Ui.button(card, "Cancel order", false, () -> Ui.confirm(this, "Cancel " + id,
                "The order is closed and its items go back on sale.", () -> submitCommand("cancelOrder",
                    Ui.obj("orderId", id), result -> { }, message -> Ui.alert(this, "Cancel order", message))));
        }
    }

    private void renderAccount() {
        JSONObject session = snapshot.optJSONObject("session");
        // Signed out: offers registration and sign-in; with a session the account details and
        // sign-out are shown.
        if (session == null) {
            Ui.title(content, "Your shopper account");
            LinearLayout box = Ui.card(content);
            Ui.text(box, "Create an account or sign in to check out and follow your orders.", 15, Ui.MUTED, false);
            if (!live) Ui.text(box, "Demo shoppers: maria, jose or ana, password demo1234.", 14, Ui.MUTED, false);
            Ui.button(box, "Create account", true, () -> showRegister(""));
            // The shopper stays on Account after signing in; the redraw shows the session.
            Ui.button(box, "Sign in", false, () -> showSignIn(() -> { }));
            return;
        }
        RoleIllustration.add(content, "shopping", 160);
        Ui.title(content, session.optString("displayName"));
        Ui.text(content, "Signed in as @" + session.optString("username"), 15, Ui.MUTED, false);
        Ui.button(content, "Sign out", false, () -> submitCommand("logout", new JSONObject(), result -> { },
            message -> Ui.alert(this, "Sign out", message)));
        // Referral details are drawn only for the demo store.
        if (!live) ReferralUi.render(this, content, snapshot.optJSONObject("referrals"));
    }

    /** The demo's network takes a sponsor code; the live store records an IRich referral username. */
    private void showRegister(String sponsorCode) {
        LinearLayout form = OpsForm.body(this);
        EditText username = Ui.field(form, "Username", "", InputType.TYPE_CLASS_TEXT);
        EditText password = Ui.field(form, "Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText name = Ui.field(form, "Display name", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText referral = live ? Ui.field(form, "IRich referral username (optional)", "", InputType.TYPE_CLASS_TEXT)
            : Ui.field(form, "Sponsor code (optional)", sponsorCode, InputType.TYPE_CLASS_TEXT);
        // The payload is built by the supplier, so the blank checks in required run when the form
        // builds it; the referral entry is optional and sent under a key that depends on the
        // store.
        DirectStoreUi.form(this, form, "Create account", "register", () -> Ui.obj("username", required(username),
            "password", required(password), "displayName", required(name),
            live ? "externalReferralUsername" : "sponsorCode", Ui.val(referral)), () -> { });
    }

    private void showSignIn(Runnable signedIn) {
        LinearLayout form = OpsForm.body(this);
        EditText username = Ui.field(form, "Username", "", InputType.TYPE_CLASS_TEXT);
        EditText password = Ui.field(form, "Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // signedIn is passed through to DirectStoreUi.form; company sign-in uses it to open
        // Orders.
        DirectStoreUi.form(this, form, "Sign in", "login", () -> Ui.obj("username", required(username),
            "password", required(password)), signedIn);
    }

    /** The entry as typed (a password keeps its spaces); a blank one is refused by its label. */
    private static String required(EditText field) {
        String value = field.getText().toString();
        // Blank means whitespace only, so "   " is refused; a value with leading or trailing
        // spaces is returned unchanged. The message uses the field's hint.
        if (value.trim().isEmpty()) throw new IllegalArgumentException(field.getHint() + " is required.");
        return value;
    }

    // ---- Company app screens. Live: staff sign-in, store management, order handling and
    // product photos. Demo: overview, cash collections, payouts, fees and the referral plan.
    private static final int PICK_PHOTO = 7;
    /** The live order opened from the order list; null shows the list. */
    private String pickedOrderId;
    /** The product whose photo the system picker is choosing. */
    private String photoProductId;

    private void renderCompany() {
        // The company tab lists hold these six names; Fees is the default branch.
        switch (tab) {
            case "Orders": companyOrders(); break;
            case "Account": companyAccount(); break;
            case "Overview": companyOverview(); break;
            case "Collections": companyCollections(); break;
            case "Payouts": companyPayouts(); break;
            default: companyFees(); break;
        }
    }

    private void companyAccount() {
        JSONObject session = snapshot.optJSONObject("session");
        if (session == null) {
            Ui.title(content, "Company staff");
            Ui.subtitle(content, "Sign in with the staff account the company gave you to manage the nationwide store.");
            // After a staff sign-in the screen switches to Orders.
            Ui.button(content, "Sign in as company staff", true, () -> showSignIn(() -> openTab("Orders")));
            return;
        }
        Ui.title(content, session.optString("displayName"));
        Ui.subtitle(content, "Signed in as @" + session.optString("username")
            + ("company".equals(session.optString("role")) ? " · company staff" : " · not a company staff account"));
        // Signing out ends the session on this phone even when the store cannot be told, so the
        // screen is drawn again either way.
        Ui.button(content, "Sign out", false, () -> submitCommand("logout", new JSONObject(), result -> { },
            message -> { Ui.alert(this, "Sign out", message); refresh(); }));
    }

    private void companyOrders() {
        JSONObject session = snapshot.optJSONObject("session");
        // Orders, the catalog and photos need a session with role "company"; anything else gets
        // only the notice.
        if (session == null || !"company".equals(session.optString("role"))) {
            Ui.empty(content, "Company staff only", "Sign in on Account with a company staff account to manage orders, the catalog and product photos.");
            return;
        }
        JSONObject picked = Ui.find(snapshot.optJSONArray("orders"), pickedOrderId);
        // A picked id with no matching order yields no "id" here, and the list is drawn instead.
        if (picked.has("id")) {
            companyOrder(picked);
            return;
        }
        // Choosing an order in the management view stores its id and reopens the tab, which then
        // lands in companyOrder.
        DirectStoreUi.management(this, content, snapshot, "company", id -> {
            pickedOrderId = id;
            openTab("Orders");
        }, this::refresh);
        if (rows(snapshot, "orders").isEmpty()) Ui.text(content, "No orders yet.", 15, Ui.MUTED, false);
        Ui.gap(content, 16);
        LinearLayout card = Ui.card(content);
        Ui.text(card, "Product photos", 20, Ui.INK, true);
        Ui.gap(card, 6);
        Ui.text(card, "The newest photo is shown first in the shop.", 14, Ui.MUTED, false);
        for (JSONObject product : rows(snapshot, "products")) {
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(this, 12), 0, 0);
            ImageView image = Ui.productImage(this, 64, 64, 1f);
            ProductImages.bind(image, product, repository);
            row.addView(image, new LinearLayout.LayoutParams(Ui.dp(this, 72), WRAP_CONTENT));
            LinearLayout side = Ui.column(this);
            side.setPadding(Ui.dp(this, 12), 0, 0, 0);
            Ui.text(side, product.optString("name"), 15, Ui.INK, true);
            Ui.button(side, "Upload photo", false, () -> {
                // The product id is kept in a field because the picker's result comes back later
                // in onActivityResult.
                photoProductId = product.optString("id");
                // Opens the system picker for any openable image; PICK_PHOTO identifies its
                // result.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), PICK_PHOTO);
            });
            row.addView(side, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            card.addView(row);
        }
    }

    private void companyOrder(JSONObject order) {
        // Clearing pickedOrderId returns the tab to the order list.
        Ui.button(content, "All orders", false, () -> {
            pickedOrderId = null;
            openTab("Orders");
        });
        Ui.gap(content, 16);
        LinearLayout card = Ui.card(content);
        Ui.text(card, order.optString("id") + " · " + order.optString("customer"), 20, Ui.INK, true);
        Ui.gap(card, 8);
        Ui.statusBadge(card, order.optString("status"));
        Ui.line(card, "Street, barangay and landmark", order.optString("address"));
        Ui.line(card, "Contact number", order.optString("phone"));
        for (JSONObject item : rows(order, "items")) {
            // Each line costs price times quantity; example: price 2500 and quantity 3 show 7500
            // in hundredths.
            Ui.line(card, item.optString("name") + " × " + item.optInt("quantity"),
                Ui.money(item.optLong("price") * item.optInt("quantity")));
        }
        Ui.line(card, "Shipping", Ui.money(order.optLong("shipping")));
        Ui.line(card, "Total", Ui.money(order.optLong("total")));
        // Actions for this order come from DirectStoreUi and reload through refresh.
        DirectStoreUi.order(this, content, order, "company", this::refresh);
    }

    /** The picked photo is made into an upload-sized JPEG and sent off the main thread. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled picker and a result without a content URI.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri photo = data.getData();
        // Copied now; the field may change before the worker runs.
        String productId = photoProductId;
        // The cast holds because the upload button is drawn only on the company Orders tab, which
        // only the live tab list contains, where repository is the remote store.
        RemoteMallRepository store = (RemoteMallRepository) repository;
        worker.execute(() -> {
            try {
                // Preparing the JPEG and uploading both run on the worker, behind any store work
                // already queued.
                store.uploadPhoto(productId, ProductImages.prepareJpeg(this, photo));
                // The upload does not go through submitCommand, so the reload is asked for here.
                main.post(this::refresh);
            } catch (Exception failure) {
                main.post(() -> Ui.alert(this, "Product photo", "The photo was not uploaded. " + failure.getMessage()));
            }
        });
    }

    private void companyOverview() {
        Ui.title(content, "Company overview");
        RoleIllustration.add(content, "company", 160);
        Ui.gap(content, 16);
        List<JSONObject> orders = rows(snapshot, "orders");
        // Both sums are in hundredths.
        long toReceive = 0, payoutsDue = 0;
        for (JSONObject order : orders) {
            // Delivered COD that is still with a rider or a sorting center.
            if ("delivered".equals(order.optString("status")) && !"company".equals(order.optString("codStatus"))) {
                // Example: delivered orders of 1000 and 2500 where the second has codStatus
                // "company" give 1000 to receive.
                toReceive += order.optLong("total");
            }
            // Seller net of each order whose payout is still pending.
            if ("pending".equals(order.optString("payoutStatus"))) payoutsDue += order.optLong("sellerNet");
        }
        Ui.metricPair(content, "Orders", String.valueOf(orders.size()), "Cash to receive", Ui.money(toReceive));
        Ui.gap(content, 10);
        JSONObject referrals = snapshot.optJSONObject("referralFinancials");
        // A snapshot without referral figures shows zero payable.
        Ui.metricPair(content, "Seller payouts due", Ui.money(payoutsDue), "Referral payable",
            Ui.money(referrals == null ? 0 : referrals.optLong("payable")));
        Ui.gap(content, 16);
        for (JSONObject location : rows(snapshot, "locations")) {
            LinearLayout card = Ui.card(content);
            Ui.text(card, location.optString("name") + " readiness", 18, Ui.INK, true);
            Ui.gap(card, 10);
            // Each location lists its setup checks from ServiceSetupGuide as Ready or Needs setup.
            for (ServiceSetupGuide.Check check : ServiceSetupGuide.forLocation(snapshot, location.optString("id"))) {
                Ui.line(card, check.title, check.complete ? "Ready" : "Needs setup");
                Ui.text(card, check.detail, 13, Ui.MUTED, false);
                Ui.gap(card, 12);
            }
        }
    }

    private void companyCollections() {
        Ui.title(content, "Collections");
        Ui.subtitle(content, "Follow each order's cash from the rider to the company, and record what the company actually receives.");
        List<JSONObject> orders = rows(snapshot, "orders");
        if (orders.isEmpty()) Ui.empty(content, "No orders yet", "Orders appear here once shoppers check out.");
        // Newest first.
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject order = orders.get(i);
            LinearLayout card = Ui.card(content);
            Ui.text(card, order.optString("id") + " · " + Ui.name(snapshot, "locations", order.optString("locationId")), 18, Ui.INK, true);
            Ui.gap(card, 8);
            Ui.statusBadge(card, order.optString("status"));
            Ui.line(card, "Order total (COD)", Ui.money(order.optLong("total")));
            // The guide step is computed once and shared by the card and the receive form.
            ProcessGuide.Step step = ProcessGuide.forOrder(order, "company", null);
            ProcessGuide.renderInto(card, step);
            // Cash can be received only for a delivered order whose cash sits at the sorting
            // center.
            if ("delivered".equals(order.optString("status")) && "sorting".equals(order.optString("codStatus"))) {
                Ui.button(card, "Receive cash", true, () -> companyReceiveCash(order, step));
            }
        }
    }

    private void companyReceiveCash(JSONObject order, ProcessGuide.Step step) {
        long total = order.optLong("total");
        LinearLayout form = OpsForm.body(this);
        Ui.text(form, "Record the cash the company received from the sorting center for " + order.optString("id") + ".", 15, Ui.INK, false);
        Ui.gap(form, 12);
        Ui.line(form, "Expected amount", Ui.money(total));
        ProcessGuide.checklist(form, step);
        // OpsForm.requireCountedAmount checks the counted amount against the order total when the
        // payload is built.
        EditText amount = Ui.field(form, "Counted amount (PHP)", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText reference = Ui.field(form, "Receipt reference", "", InputType.TYPE_CLASS_TEXT);
        CheckBox counted = OpsForm.acknowledgment(form, "I counted this cash and the company received it.");
        // Edits to the amount or reference are tied to the acknowledgment through
        // OpsForm.reviewAgainOnEdit.
        OpsForm.reviewAgainOnEdit(counted, amount, reference);
        // submitCommand draws the fresh snapshot after a save, so nothing else is done then.
        DirectStoreUi.form(this, form, "Receive cash", "remitCenter", () -> Ui.obj("orderId", order.optString("id"),
            "amount", OpsForm.requireCountedAmount(amount, total), "reference", Ui.val(reference),
            "acknowledged", counted.isChecked()), () -> { });
    }

    private void companyPayouts() {
        Ui.title(content, "Payouts");
        Ui.subtitle(content, "Record payments already made outside the app. Recording a payout does not send money.");
        Ui.text(content, "Seller payouts", 20, Ui.INK, true);
        Ui.gap(content, 10);
        boolean due = false;
        for (JSONObject order : rows(snapshot, "orders")) {
            // Only orders with a pending payout get a card; due records whether any did.
            if (!"pending".equals(order.optString("payoutStatus"))) continue;
            due = true;
            LinearLayout card = Ui.card(content);
            Ui.text(card, order.optString("id") + " · " + Ui.name(snapshot, "locations", order.optString("locationId")), 18, Ui.INK, true);
            Ui.gap(card, 10);
            companySellerAmounts(card, order);
            // The form repeats the seller amounts and the order's checklist above the reference
            // field and sends "paySeller".
            Ui.button(card, "Record seller payout", true, () -> {
                LinearLayout form = OpsForm.body(this);
                companySellerAmounts(form, order);
                ProcessGuide.checklist(form, ProcessGuide.forOrder(order, "company", null));
                EditText reference = Ui.field(form, "Payment reference", "", InputType.TYPE_CLASS_TEXT);
                DirectStoreUi.form(this, form, "Record seller payout", "paySeller",
                    () -> Ui.obj("orderId", order.optString("id"), "reference", Ui.val(reference)), () -> { });
            });
        }
        if (!due) Ui.empty(content, "No seller payouts due", "Payouts are due once the company has received an order's cash.");
        Ui.text(content, "Referral commissions", 20, Ui.INK, true);
        Ui.gap(content, 10);
        boolean payable = false;
        for (JSONObject entry : rows(snapshot, "referralLedger")) {
            // Only ledger entries with status "payable" are listed.
            if (!"payable".equals(entry.optString("status"))) continue;
            payable = true;
            LinearLayout card = Ui.card(content);
            Ui.line(card, "@" + entry.optString("username") + " · level " + entry.optInt("level") + " · "
                + entry.optString("orderId"), Ui.money(entry.optLong("amount")));
            Ui.button(card, "Record commission payout", true, () -> {
                LinearLayout form = OpsForm.body(this);
                Ui.line(form, "Pay @" + entry.optString("username"), Ui.money(entry.optLong("amount")));
                EditText reference = Ui.field(form, "Payment reference", "", InputType.TYPE_CLASS_TEXT);
                DirectStoreUi.form(this, form, "Record commission payout", "payReferralCommission",
                    () -> Ui.obj("entryId", entry.optString("id"), "reference", Ui.val(reference)), () -> { });
            });
        }
        if (!payable) Ui.empty(content, "No commissions payable", "Referral earnings become payable once the company receives an order's cash.");
    }

    private void companySellerAmounts(LinearLayout p, JSONObject order) {
        // One line per seller: the seller's name, the fee taken and the net owed.
        for (JSONObject total : rows(order, "sellerTotals")) {
            Ui.line(p, Ui.name(snapshot, "sellers", total.optString("sellerId")) + " · after "
                + Ui.money(total.optLong("commission")) + " fee", Ui.money(total.optLong("sellerNet")));
        }
    }

    private void companyFees() {
        Ui.title(content, "Fees");
        Ui.subtitle(content, "Fee and referral changes apply to new orders; each order keeps the amounts it was placed with.");
        for (JSONObject location : rows(snapshot, "locations")) {
            // Any fee mode other than "fixed" is shown and edited as a percentage.
            boolean fixed = "fixed".equals(location.optString("feeMode"));
            LinearLayout card = Ui.card(content);
            Ui.text(card, location.optString("name"), 18, Ui.INK, true);
            Ui.gap(card, 10);
            Ui.line(card, "Company fee", fixed ? Ui.money(location.optLong("fixedFee")) + " per seller order"
                : pesos(location.optLong("commissionBps")) + "% of each seller's sales");
            Ui.button(card, "Change fees", false, () -> {
                LinearLayout form = OpsForm.body(this);
                Spinner mode = DirectStoreUi.select(this, form, "Fee type", new String[]{"Percentage of sales", "Fixed fee per seller order"});
                // Spinner index 1 is the fixed fee; the payload maps index 1 back to "fixed" and
                // anything else to "percent".
                mode.setSelection(fixed ? 1 : 0);
                Ui.gap(form, 12);
                // Basis points are hundredths of a percent, so they read like centavos.
                EditText percent = Ui.field(form, "Commission (%)", pesos(location.optLong("commissionBps")),
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                EditText fee = Ui.field(form, "Fixed fee (PHP)", pesos(location.optLong("fixedFee")),
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                DirectStoreUi.form(this, form, location.optString("name") + " fees", "saveFees", () -> Ui.obj(
                    "locationId", location.optString("id"), "feeMode", mode.getSelectedItemPosition() == 1 ? "fixed" : "percent",
                    "commissionBps", Ui.cents(Ui.val(percent)), "fixedFee", Ui.cents(Ui.val(fee))), () -> { });
            });
        }
        JSONObject plan = snapshot.optJSONObject("referralPlan");
        // A missing plan gives an empty array, so every level reads 0.
        JSONArray amounts = plan == null ? new JSONArray() : plan.optJSONArray("amounts");
        LinearLayout card = Ui.card(content);
        Ui.text(card, "Referral plan", 18, Ui.INK, true);
        Ui.gap(card, 10);
        Ui.line(card, "Referral commissions", plan != null && plan.optBoolean("enabled") ? "On" : "Off");
        StringBuilder levels = new StringBuilder();
        // Always ten levels; example: amounts [500, 250] show money(500), money(250), then
        // money(0) for levels 3 to 10.
        for (int i = 0; i < 10; i++) levels.append(i == 0 ? "" : "\n").append("Level ").append(i + 1).append(": ").append(Ui.money(amounts.optLong(i)));
        Ui.text(card, levels.toString(), 14, Ui.MUTED, false);
        Ui.button(card, "Edit referral plan", false, () -> {
            LinearLayout form = OpsForm.body(this);
            CheckBox enabled = OpsForm.acknowledgment(form, "Pay referral commissions on new orders");
            enabled.setChecked(plan != null && plan.optBoolean("enabled"));
            Ui.gap(form, 12);
            EditText[] fields = new EditText[10];
            for (int i = 0; i < 10; i++) {
                fields[i] = Ui.field(form, "Level " + (i + 1) + " (PHP)", pesos(amounts.optLong(i)),
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            DirectStoreUi.form(this, form, "Referral plan", "saveReferralPlan", () -> {
                JSONArray saved = new JSONArray();
                // All ten fields are sent in level order, so an emptied field is still sent in its
                // place.
                for (EditText field : fields) saved.put(Ui.cents(Ui.val(field)));
                return Ui.obj("enabled", enabled.isChecked(), "amounts", saved);
            }, () -> { });
        });
    }

    /** An amount in hundredths as the form fields show it, e.g. 1500 as "15.00". */
    private static String pesos(long hundredths) {
        // Locale.US keeps the decimal point a period whatever the device locale; example: 1500
        // gives "15.00".
        return String.format(Locale.US, "%.2f", hundredths / 100.0);
    }

    private static List<JSONObject> rows(JSONObject data, String key) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        // A missing key gives an empty list, and entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) rows.add(array.optJSONObject(i));
        }
        return rows;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Refresh");
        // Items 1 to 4 are matched by id in onOptionsItemSelected; the labels depend on live and
        // the current appearance.
        menu.add(0, 2, 0, live ? "Use demo store" : "Use live store");
        menu.add(0, 3, 0, "Appearance · " + AppAppearance.label(this));
        if (!live) menu.add(0, 4, 0, "Reset demo data");
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt each time the menu opens, so the store and appearance labels and the demo-only
        // reset item stay current.
        menu.clear();
        return onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Drops the current data before reloading, so the screen shows loading rather than
                // old data.
                snapshot = Ui.obj("loading", true);
                render();
                refresh();
                return true;
            case 2:
                // Storing the current live value as "demo" records the opposite store, before
                // openStore switches to it, so a failed save leaves the store unchanged.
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
                    () -> submitCommand("resetDemo", new JSONObject(), result -> new CheckoutDrafts(this).clearAll(), message -> Ui.alert(this, "Reset demo data", message)));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void chooseAppearance() {
        // modes lines up with the item labels by index.
        String[] modes = {AppAppearance.SYSTEM, AppAppearance.LIGHT, AppAppearance.DARK};
        new MallDialog.Builder(this).setTitle("Appearance")
            .setItems(new String[]{"System", "Light", "Dark"}, (dialog, which) -> {
                try {
                    // setMode reports whether the screen needs recreating to apply the new mode.
                    if (AppAppearance.setMode(this, modes[which])) recreate();
                } catch (RuntimeException failure) {
                    Ui.alert(this, "Appearance", failure.getMessage());
                }
            })
            .setNegativeButton("Cancel", null).show();
    }

    /** Hands the verified update file to the system installer, which asks the user to confirm. */
    private void installUpdate() {
        // Runs on the store worker, so it waits behind any queued store work.
        worker.execute(() -> {
            try {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                // A full-install session; the file is streamed into it and then committed.
                int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream input = new FileInputStream(new File(getFilesDir(), "app-update.apk"));
                         OutputStream output = session.openWrite("app-update.apk", 0, -1)) {
                        byte[] buffer = new byte[64 * 1024];
                        // Copies in 64 KiB chunks until the end of the file.
                        for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                        // Flushes the written data to storage before commit.
                        session.fsync(output);
                    }
                    // The commit's status goes to a PendingIntent that starts this activity; the
                    // system then asks the user to confirm the install.
                    session.commit(PendingIntent.getActivity(this, id, new Intent(this, MallActivity.class),
                        PendingIntent.FLAG_IMMUTABLE).getIntentSender());
                }
            } catch (Exception failure) {
                // A missing file or a failed session shows an alert on the main thread.
                main.post(() -> Ui.alert(this, "App update", "The update could not be opened for installation. "
                    + failure.getMessage()));
            }
        });
    }
}
