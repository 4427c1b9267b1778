/*
 * Builds and refreshes a product-browsing page for one service area from a JSON store snapshot,
 * and opens a product detail dialog. render keeps the snapshot's active products for the chosen
 * location, restores search text, category, sort and toggles from preferences keyed per account
 * and area, then builds the header, chips and a paged card grid. Every filter change persists
 * state and rebuilds the grid through renderResults. Typing is debounced on a main-thread Handler
 * that also carries width-driven grid rebuilds, and release stops both. Cart additions, location
 * changes and navigation go out through the Callbacks host.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Local product discovery.
public final class ShoppingExperience {
    /**
     * Host actions this class cannot perform itself; each is called from a click handler.
     * addToCart receives the product object from the snapshot, with a quantity of one from a card
     * or the chosen quantity from the detail dialog.
     */
    public interface Callbacks {
        void addToCart(JSONObject product, int quantity);
        void changeLocation();
        void openCart();
        void openAccount();
        void openGuide();
    }

    /**
     * Cards shown per page of results; renderResults shows at most visibleLimit cards, and each
     * "Show more" tap raises that limit by this amount.
     */
    private static final int PAGE_SIZE = 24;
    /**
     * Labels shown in the sort dialog. The index picked becomes the sort field, so 0 is name
     * order, 1 ascending price and 2 descending price, matching the branches in matching and
     * updateFilters.
     */
    private static final String[] SORTS = {"Name: A to Z", "Price: low to high", "Price: high to low"};
    private final MallActivity activity;
    private final MallRepository repository;
    private final Callbacks host;
    private final SharedPreferences preferences;
    /**
     * Main-looper handler shared by the search debounce and the deferred grid rebuild; each
     * runnable is tracked in its own field so it can be removed on its own.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());

    /**
     * Current store snapshot, replaced on each render and non-null after it; cart contents,
     * sellers and locations are read from it.
     */
    private JSONObject data = new JSONObject();
    private String locationId = "";
    /**
     * Preference key prefix from scopeFor for the current account and area. It stays empty until
     * the first render, which keeps persist from writing before any state is loaded, since
     * scopeFor never returns an empty string.
     */
    private String scope = "";
    private String query = "";
    private String category = "";
    private int sort = 0;
    private boolean stockOnly, savedOnly;
    /**
     * Product ids saved on this phone for the current scope; reread from preferences on each
     * render and changed in place by the card heart buttons.
     */
    private Set<String> saved = new HashSet<>();
    private LinearLayout page, categoryRow, grid;
    private EditText search;
    private TextView resultCount;
    private Button stockFilter, savedFilter, sortButton, clearSearch;
    /**
     * Active products of the current location, rebuilt by render. Category chips, counts and
     * search all work from this list rather than the full catalogue.
     */
    private final ArrayList<JSONObject> localProducts = new ArrayList<>();
    /**
     * Reset to PAGE_SIZE whenever the query, filters or scope change, so a new search starts again
     * on its first page.
     */
    private int visibleLimit = PAGE_SIZE;
    private Runnable pendingSearch;
    private Runnable pendingGridLayout;
    /**
     * Content width used by the last renderResults. The layout listener compares against it, so
     * the layout pass caused by rebuilding the grid does not post another rebuild when the width
     * is unchanged.
     */
    private int renderedGridWidth;
    /**
     * Set once by release. Afterwards render returns early and any queued runnable skips its work.
     */
    private boolean released;
    /**
     * The attach callback is empty. On detach both queued runnables are removed, so nothing
     * rebuilds a page that has left the window.
     */
    private final View.OnAttachStateChangeListener pageAttachment =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View page) {
                }

                @Override
                public void onViewDetachedFromWindow(View page) {
                    cancelPendingSearch();
                    cancelGridLayout();
                }
            };
    // Re-measure the product grid when rotation, split-screen or a large font
    // changes the width that is actually available on this device.
    private final View.OnLayoutChangeListener pageLayout =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Width is measured the same way renderResults measures it, as bounds minus
                // horizontal padding. A rebuild therefore ends with renderedGridWidth equal to
                // this value, and the next layout at that width stops at the check below. Example:
                // a 1080 px page with 40 px padding on each side gives 1000.
                int width = Math.max(0, right - left - view.getPaddingLeft()
                        - view.getPaddingRight());
                if (width <= 0 || width == renderedGridWidth || released) return;
                cancelGridLayout();
                // The rebuild is posted rather than run inside the layout callback. Any earlier
                // pending rebuild is dropped first, so several width changes produce one rebuild.
                // The view == page check skips a runnable captured for a page that render has
                // since replaced.
                pendingGridLayout = () -> {
                    pendingGridLayout = null;
                    if (!released && view == page && grid != null) renderResults();
                };
                searchHandler.post(pendingGridLayout);
            };

    /**
     * Only stores references and opens the preferences file; nothing is drawn until render.
     */
    public ShoppingExperience(MallActivity activity, MallRepository repository, Callbacks host) {
        this.activity = activity;
        this.repository = repository;
        this.host = host;
        // Filters are reusable preferences and not order state; keep them on this phone only.
        preferences = activity.getSharedPreferences("shopping-discovery-v1",
                Context.MODE_PRIVATE);
    }

    /**
     * Appends the whole discovery UI to the given page and wires its listeners; views are added,
     * never removed, so the caller supplies an emptied page. Null data becomes an empty snapshot,
     * and a null location becomes an empty id that matches no product.
     */
    public void render(LinearLayout page, JSONObject data, String locationId) {
        // A second render can arrive while the previous debounce is still queued.
        cancelPendingSearch();
        if (released) return;
        cancelGridLayout();
        // Listeners move from the previous page to the new one, so layout or detach events from an
        // old page never trigger work here.
        if (this.page != null) {
            this.page.removeOnAttachStateChangeListener(pageAttachment);
            this.page.removeOnLayoutChangeListener(pageLayout);
        }
        this.page = page;
        // Zero makes the first layout of the new page compare unequal and schedule a grid rebuild
        // at its real width.
        renderedGridWidth = 0;
        page.addOnAttachStateChangeListener(pageAttachment);
        page.addOnLayoutChangeListener(pageLayout);
        this.data = data == null ? new JSONObject() : data;
        this.locationId = locationId == null ? "" : locationId;
        // Runs before the UI is built because it restores the query, category, sort and toggles
        // that the search field and chips below display.
        loadScope(this.data, this.locationId);
        localProducts.clear();
        JSONArray catalogue = this.data.optJSONArray("products");
        // Only products whose locationId equals this location and whose active flag is true or
        // missing are kept; null array entries are skipped.
        if (catalogue != null) for (int index = 0; index < catalogue.length(); index++) {
            JSONObject candidate = catalogue.optJSONObject(index);
            if (candidate != null && this.locationId.equals(candidate.optString("locationId"))
                    && candidate.optBoolean("active", true)) {
                localProducts.add(candidate);
            }
        }
        // Drop a remembered category that this area no longer offers.
        if (!category.isEmpty() && !categoryCounts(localProducts).containsKey(category)) {
            category = "";
            persist();
        }

        LinearLayout storefront = Ui.column(activity);
        storefront.setTag("shopping-storefront");
        storefront.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 14),
                Ui.dp(activity, 16), Ui.dp(activity, 16));
        GradientDrawable storefrontBackground = Ui.bg(activity, Ui.SOFT_PINK, 22);
        storefrontBackground.setStroke(Ui.dp(activity, 1), Ui.LINE);
        storefront.setBackground(storefrontBackground);
        JSONObject currentLocation = Ui.find(this.data.optJSONArray("locations"), this.locationId);
        LinearLayout locationRow = Ui.row(activity);
        locationRow.setGravity(Gravity.CENTER_VERTICAL);
        // Direct-store mode shows a nationwide label and leaves out the Change button. Otherwise
        // the current location's name is shown, with a fallback text when it has none.
        Ui.text(locationRow, DirectStoreUi.enabled(this.data)
                        ? "Company direct · Nationwide shipping"
                        : currentLocation.optString("name", "Your selected area") + " · Local products",
                12, Ui.PLUM, true)
                .setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button change = compactButton("Change", false, host::changeLocation);
        change.setContentDescription("Change shopping service location");
        change.setTextSize(12);
        change.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8),
                Ui.dp(activity, 10), Ui.dp(activity, 8));
        LinearLayout.LayoutParams changeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        changeParams.leftMargin = Ui.dp(activity, 8);
        if (!DirectStoreUi.enabled(this.data)) locationRow.addView(change, changeParams);
        storefront.addView(locationRow);
        Ui.gap(storefront, 10);
        TextView heading = Ui.text(storefront, "Discover IRich company products", 22, Ui.PLUM, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        Ui.gap(storefront, 12);
        LinearLayout searchBar = Ui.row(activity);
        search = new EditText(activity);
        Ui.type(search, 16, Ui.INK, false);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Caps the query at 120 characters typed in this field.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        search.setHint("Search products");
        search.setContentDescription("Search IRich company products");
        search.setHintTextColor(Ui.MUTED);
        search.setBackground(Ui.inputBackground(activity));
        Ui.pad(search, 15);
        search.setMinimumHeight(Ui.dp(activity, 56));
        // The saved query is restored before the text watcher is added further down, so this call
        // neither persists nor schedules a search.
        search.setText(query);
        searchBar.addView(search, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Only empties the field; the text watcher then stores the empty query and redraws
        // immediately because the query is blank.
        clearSearch = compactButton("\u00d7", false, () -> search.setText(""));
        clearSearch.setTextSize(22);
        clearSearch.setPadding(0, 0, 0, 0);
        clearSearch.setContentDescription("Clear product search");
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                Ui.dp(activity, 48), Ui.dp(activity, 56));
        clearParams.leftMargin = Ui.dp(activity, 6);
        searchBar.addView(clearSearch, clearParams);
        // Shown only while there is query text; the text watcher keeps it in step afterwards.
        clearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        storefront.addView(searchBar);
        page.addView(storefront, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Ui.gap(page, 14);
        // Adds a cart summary row here, between the header and the category chips, only when this
        // location's cart holds items.
        renderCartShortcut();

        HorizontalScrollView categories = horizontal();
        categoryRow = Ui.row(activity);
        categories.addView(categoryRow);
        page.addView(categories);
        renderCategories();
        Ui.gap(page, 8);

        HorizontalScrollView filters = horizontal();
        LinearLayout filterRow = Ui.row(activity);
        // Each toggle flips its flag and goes through filtersChanged, which persists state,
        // restyles the chips and rebuilds the grid from its first page.
        stockFilter = chip(filterRow, "In stock", stockOnly, () -> {
            stockOnly = !stockOnly;
            filtersChanged();
        });
        savedFilter = chip(filterRow, "Saved", savedOnly, () -> {
            savedOnly = !savedOnly;
            filtersChanged();
        });
        sortButton = chip(filterRow, "Sort", false, this::showSort);
        chip(filterRow, "Get started", false, host::openGuide);
        filters.addView(filterRow);
        page.addView(filters);

        Ui.gap(page, 16);
        resultCount = Ui.text(page, "Local products", 19, Ui.INK, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            resultCount.setAccessibilityHeading(true);
        }
        // A polite live region lets screen readers announce the new result count after each search
        // or filter change.
        resultCount.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Ui.gap(page, 10);
        grid = Ui.column(activity);
        grid.setTag("shopping-product-grid");
        page.addView(grid);
        // Chip labels and the grid are filled once here, before the listeners are attached; later
        // updates come from the watcher and chip actions.
        updateFilters();
        renderResults();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count,
                    int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before,
                    int count) {
                // Each keystroke stores the query and resets paging at once; only the grid rebuild
                // is deferred through scheduleSearch.
                query = value.toString();
                visibleLimit = PAGE_SIZE;
                clearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                persist();
                scheduleSearch();
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        search.setOnEditorActionListener((field, actionId, key) -> {
            // The search key skips the debounce: the pending rebuild is removed, results are drawn
            // now, and the keyboard is hidden. Other editor actions return false so their default
            // handling continues.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            cancelPendingSearch();
            renderResults();
            hideKeyboard();
            // The keyboard can hide the result summary on shorter screens.
            resultCount.requestRectangleOnScreen(
                    new android.graphics.Rect(0, 0, resultCount.getWidth(),
                            resultCount.getHeight()), false);
            return true;
        });
    }

    /**
     * Totals this location's cart: item count, amount as price times quantity, and points from
     * pointsForQuantity, with negative stored quantities counted as zero. Example: 2 of a product
     * priced 500 and 1 priced 300 give "3 items" and an amount of 1300 passed to Ui.money. With no
     * items no row is added.
     */
    private void renderCartShortcut() {
        JSONObject cart = cart(data, locationId);
        Iterator<String> keys = cart.keys();
        int items = 0;
        long amount = 0;
        long points = 0;
        while (keys.hasNext()) {
            String id = keys.next();
            int quantity = Math.max(0, cart.optInt(id));
            items += quantity;
            JSONObject product = Ui.find(data.optJSONArray("products"), id);
            amount += product.optLong("price") * quantity;
            points += pointsForQuantity(product, quantity);
        }
        if (items == 0) return;
        LinearLayout row = Ui.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(row, 14);
        GradientDrawable background = Ui.bg(activity, Ui.SURFACE, 18);
        background.setStroke(Ui.dp(activity, 1), Ui.LINE);
        row.setBackground(background);
        LinearLayout labels = Ui.column(activity);
        Ui.text(labels, items + (items == 1 ? " item · " : " items · ") + Ui.money(amount),
                14, Ui.PLUM, true);
        Ui.text(labels, "Before delivery", 12, Ui.MUTED, false);
        Ui.gap(labels, 4);
        Ui.text(labels, pointsText(points) + " in this cart", 12, Ui.GREEN, true)
                .setTag("shopping-cart-points");
        row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button view = compactButton("View cart", true, host::openCart);
        view.setTextSize(13);
        view.setMaxLines(2);
        view.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 10),
                Ui.dp(activity, 10), Ui.dp(activity, 10));
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                Ui.dp(activity, 88), WRAP_CONTENT);
        viewParams.leftMargin = Ui.dp(activity, 12);
        row.addView(view, viewParams);
        page.addView(row);
        Ui.gap(page, 14);
    }

    /**
     * Rebuilds the category chips: "All" with the local product count, then one chip per category
     * in categoryCounts order with its own count. The chip whose name equals category is styled as
     * selected.
     */
    private void renderCategories() {
        categoryRow.removeAllViews();
        chip(categoryRow, "All · " + localProducts.size(), category.isEmpty(), () -> selectCategory(""));
        for (Map.Entry<String, Integer> entry : categoryCounts(localProducts).entrySet()) {
            String name = entry.getKey();
            chip(categoryRow, name + " · " + entry.getValue(), category.equals(name), () -> selectCategory(name));
        }
    }

    /**
     * The category chips are redrawn before filtersChanged so the selected styling moves to the
     * tapped chip.
     */
    private void selectCategory(String value) {
        category = value; renderCategories(); filtersChanged();
    }

    /**
     * Common path for every filter change. A queued search is dropped because the grid is rebuilt
     * now, paging restarts at PAGE_SIZE, and state is written before redrawing.
     */
    private void filtersChanged() {
        cancelPendingSearch();
        visibleLimit = PAGE_SIZE; persist(); updateFilters(); renderResults();
    }

    /**
     * Example: typing "tea" posts one rebuild 220 ms after the last keystroke, since each call
     * removes the previously queued runnable. A blank or spaces-only query redraws immediately.
     */
    private void scheduleSearch() {
        cancelPendingSearch();
        if (query.trim().isEmpty()) {
            // An empty query shows the whole local catalogue at once.
            renderResults();
            return;
        }
        // Debounce typing so the grid is not rebuilt on every keystroke.
        pendingSearch = () -> {
            pendingSearch = null;
            // The runnable can fire after the screen starts closing, so it checks the released
            // flag and the activity state before touching views.
            if (!released && !activity.isFinishing() && !activity.isDestroyed()) renderResults();
        };
        searchHandler.postDelayed(pendingSearch, 220L);
    }

    /**
     * Removing when nothing is queued does nothing; the field is cleared either way.
     */
    public void cancelPendingSearch() {
        if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
        pendingSearch = null;
    }

    /**
     * Final teardown: afterwards render draws nothing, queued runnables are gone and the listeners
     * are off the last page. No method sets released back to false.
     */
    public void release() {
        released = true;
        cancelPendingSearch();
        cancelGridLayout();
        if (page != null) {
            page.removeOnAttachStateChangeListener(pageAttachment);
            page.removeOnLayoutChangeListener(pageLayout);
        }
    }

    private void cancelGridLayout() {
        if (pendingGridLayout != null) searchHandler.removeCallbacks(pendingGridLayout);
        pendingGridLayout = null;
    }

    /**
     * Restyles the toggle and sort chips from current state, returning early before render has
     * created them. The saved count includes only saved ids found among this area's active
     * products, so ids for products no longer offered here are not counted.
     */
    private void updateFilters() {
        if (stockFilter == null) return;
        decorateChoice(stockFilter, "In stock" + (stockOnly ? " ✓" : ""), stockOnly);
        int savedCount = 0;
        for (JSONObject product : localProducts) {
            if (saved.contains(product.optString("id"))) savedCount++;
        }
        decorateChoice(savedFilter, "Saved · " + savedCount, savedOnly);
        savedFilter.setContentDescription("Show saved products on this phone, "
                + savedCount + " available in this area");
        // The button shows a short label per sort index, while the content description spells out
        // the full SORTS entry for screen readers.
        sortButton.setText(sort == 0 ? "Sort" : sort == 1 ? "Price ↑" : "Price ↓");
        sortButton.setContentDescription("Sort local products. Current order: "
                + SORTS[sort]);
    }

    /**
     * Picking an item sets sort to its index and rebuilds; Cancel leaves sort unchanged.
     */
    private void showSort() {
        new MallDialog.Builder(activity).setTitle("Sort local products")
                .setItems(SORTS, (dialog, which) -> {
                    sort = which; filtersChanged();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Emptying the search text also fires the text watcher, which persists and redraws;
     * filtersChanged then persists the cleared toggles and redraws again with every filter off.
     */
    private void resetFilters() {
        category = ""; stockOnly = false; savedOnly = false; query = "";
        search.setText(""); renderCategories(); filtersChanged();
    }

    /**
     * Rebuilds the grid from current filters, doing nothing before render has created it. Empty
     * states are checked in order: loading, failed load, no products in the area, then no matches,
     * and only the first that applies is drawn. Otherwise products are laid out in rows of one
     * column count up to visibleLimit, followed by a "Show more" button when results remain.
     */
    private void renderResults() {
        if (grid == null) return;
        grid.removeAllViews();
        // Before the page is measured its width is 0, so it is estimated from the screen width in
        // dp, capped at 1000 dp and converted to pixels. Subtracting padding and clamping to at
        // least 1 keeps the dp conversion and column math positive.
        int contentWidth = page.getWidth() > 0 ? page.getWidth() : Ui.dp(activity,
                Math.min(1000, activity.getResources().getConfiguration().screenWidthDp));
        contentWidth = Math.max(1, contentWidth - page.getPaddingLeft()
                - page.getPaddingRight());
        renderedGridWidth = contentWidth;
        // matching applies the category, stock, saved and query filters and the chosen sort to the
        // local products.
        ArrayList<JSONObject> visible = matching(localProducts, data, query, category,
                stockOnly, savedOnly, saved, sort);
        resultCount.setText(visible.size() + (visible.size() == 1 ? " local product" : " local products")
                + (savedOnly ? " saved" : ""));
        // The saved-only note is added before the empty-state checks, so it also appears above
        // them.
        if (savedOnly) {
            Ui.text(grid, "Saved on this phone for this account and service area.",
                    13, Ui.MUTED, false);
            Ui.gap(grid, 12);
        }
        if (localProducts.isEmpty() && data.optBoolean("loading")) {
            Ui.empty(grid, "Loading your local shops",
                    "Products will appear when the connection is ready.");
            return;
        }
        if (localProducts.isEmpty() && !data.optString("connectionError").isEmpty()) {
            Ui.empty(grid, "Your catalog could not load",
                    "Check your connection and use Refresh in the app menu to try again.");
            return;
        }
        if (localProducts.isEmpty()) {
            Ui.empty(grid, "Your local market is getting ready",
                    "There are no active products in this service area yet. You can choose another available area or set up your shopper profile.");
            Ui.button(grid, "Choose another service area", true, host::changeLocation);
            Ui.button(grid, "Your shopper account", false, host::openAccount);
            return;
        }
        if (visible.isEmpty()) {
            Ui.empty(grid, savedOnly ? "No saved products match" : "No matches yet",
                    savedOnly
                            ? "Tap the heart on a product to save it here. Saved products must still be available in this area."
                            : "Try a product name, category or seller. You can also clear your filters to see this area's catalog.");
            Ui.button(grid, "Clear search and filters", false, this::resetFilters);
            return;
        }
        // When a reload failed but products from an earlier load remain, a note above the grid
        // says prices and stock may be out of date.
        if (!data.optString("connectionError").isEmpty()) {
            Ui.text(grid, "Showing the last loaded catalog. Prices and stock are checked again when you add items or place an order.",
                    13, Ui.MUTED, false);
            Ui.gap(grid, 12);
        }
        // Pixels are converted back to dp so productColumnCount works in density-independent
        // units, and the font scale lets larger text demand wider cards.
        int dpWidth = Math.round(contentWidth / activity.getResources().getDisplayMetrics().density);
        float fontScale = activity.getResources().getConfiguration().fontScale;
        // Compute one column count for every row; mixed widths make a grid look broken.
        int columns = productColumnCount(dpWidth, fontScale);
        // Example: with 50 matches and a limit of 24, cards 0 to 23 are shown and the button reads
        // "26 remaining"; one tap raises the limit to 48, and another shows all 50 and removes the
        // button.
        int shown = Math.min(visible.size(), visibleLimit);
        // Each row takes the next columns products. Example: 7 products in 3 columns produce rows
        // of 3, 3 and 1.
        for (int index = 0; index < shown; index += columns) {
            LinearLayout row = Ui.row(activity);
            // Keep cards top-aligned.
            row.setGravity(Gravity.TOP);
            row.setBaselineAligned(false);
            row.setTag("shopping-product-row");
            for (int column = 0; column < columns; column++) {
                int productIndex = index + column;
                // Positions past the last shown product get weighted empty views with the same
                // margins, so a short final row keeps its cards as wide as the cards above.
                if (productIndex >= shown) {
                    // Fill the rest of the final row with empty space.
                    LinearLayout.LayoutParams weight =
                            new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
                    // Margins are 5 dp on sides facing a neighbour and 0 on the outer edges,
                    // giving 10 dp between cards, plus 12 dp below each row.
                    weight.setMargins(column == 0 ? 0 : Ui.dp(activity, 5), 0,
                            column == columns - 1 ? 0 : Ui.dp(activity, 5),
                            Ui.dp(activity, 12));
                    row.addView(new View(activity), weight);
                    continue;
                }
                LinearLayout card = productCard(visible.get(productIndex), columns);
                LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
                weight.setMargins(column == 0 ? 0 : Ui.dp(activity, 5), 0,
                        column == columns - 1 ? 0 : Ui.dp(activity, 5), Ui.dp(activity, 12));
                row.addView(card, weight);
            }
            grid.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        // Showing more raises the limit and rebuilds the whole grid, so earlier cards are
        // recreated rather than appended to.
        if (shown < visible.size()) {
            Ui.button(grid, "Show more products (" + (visible.size() - shown) + " remaining)", false,
                    () -> {
                        visibleLimit += PAGE_SIZE;
                        renderResults();
                    });
        }
    }

    /**
     * Picks one to four grid columns from the measured width, requiring wider
     * cards as the font scale grows.
     */
    static int productColumnCount(int availableDpWidth, float fontScale) {
        // Minimum card width in dp rises with the system font scale: 136 below 1.1, 156 from 1.1,
        // 220 from 1.25 and 260 from 1.5.
        int minCardDp = fontScale >= 1.5f ? 260 : fontScale >= 1.25f ? 220
                : fontScale >= 1.1f ? 156 : 136;
        // n cards with 10 dp between them fit when n × minCardDp + (n − 1) × 10 ≤ width, which
        // rearranges to n ≤ (width + 10) / (minCardDp + 10). Example: 360 dp at scale 1.0 gives
        // 370 / 146 = 2 columns, at scale 1.3 gives 370 / 230 = 1, and 1000 dp gives 6, clamped to
        // 4.
        int usable = Math.max(1, availableDpWidth) + 10;
        int cell = minCardDp + 10;
        return Math.max(1, Math.min(4, usable / cell));
    }

    /**
     * Builds one card: image, name, seller, price, points, stock, cart count, an add button and a
     * heart button. Tapping the image or the name opens the detail dialog with the current
     * snapshot and location. A single-column grid gets a larger image, padding and text.
     */
    private LinearLayout productCard(JSONObject product, int columns) {
        String productId = product.optString("id");
        String name = product.optString("name");
        LinearLayout card = Ui.column(activity);
        card.setTag("shopping-product-card-" + productId);
        GradientDrawable background = Ui.bg(activity, Ui.SURFACE, 18);
        background.setStroke(Ui.dp(activity, 1), Ui.LINE);
        card.setBackground(background);
        card.setElevation(Ui.dp(activity, 1));
        card.setClipToOutline(true);
        FrameLayout imagePanel = new FrameLayout(activity);
        imagePanel.setTag("shopping-product-media-" + productId);
        ImageView image = Ui.productImage(activity, columns == 1 ? 144 : 120,
                columns == 1 ? 208 : 200, columns == 1 ? 1.45f : 1.15f);
        ProductImages.bind(image, product, repository);
        image.setContentDescription("View " + name);
        image.setFocusable(true);
        image.setOnClickListener(view -> showProduct(product, data, locationId));
        image.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12),
                Ui.dp(activity, 12), Ui.dp(activity, 12));
        imagePanel.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        card.addView(imagePanel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout body = Ui.column(activity);
        Ui.pad(body, columns == 1 ? 14 : 10);
        card.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1));
        TextView title = Ui.text(body, name, columns == 1 ? 16 : 14, Ui.INK, true);
        // Every title takes exactly two lines, so short names use the same height as long ones,
        // and longer names end in an ellipsis.
        title.setMinLines(2);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Reserve a minimum height before text is measured.  This keeps adjacent
        // cards visually aligned across unusually long names.
        title.setMinHeight(Ui.dp(activity, 48));
        title.setContentDescription("View details for " + name);
        title.setFocusable(true);
        title.setOnClickListener(view -> showProduct(product, data, locationId));
        title.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1886175F), null,
                Ui.bg(activity, Color.WHITE, 8)));
        Ui.gap(body, 4);
        TextView seller = Ui.text(body, Ui.name(data, "sellers", product.optString("sellerId")),
                12, Ui.MUTED, false);
        seller.setMaxLines(1);
        seller.setEllipsize(TextUtils.TruncateAt.END);
        Ui.gap(body, 8);
        TextView price = Ui.text(body, product.optBoolean("pricePending")
                ? "Price coming soon" : Ui.money(product.optLong("price")),
                columns == 1 ? 24 : 21, Ui.MAGENTA, true);
        price.setTag("shopping-product-price-" + productId);
        // Keep the full amount on one line even at the largest accessibility text size.
        price.setMaxLines(1);
        // Auto-size may shrink the price from its normal size down to 12 sp in 1 sp steps so it
        // fits its single line.
        price.setAutoSizeTextTypeUniformWithConfiguration(12, columns == 1 ? 24 : 21, 1,
                TypedValue.COMPLEX_UNIT_SP);
        // Tabular figures give every digit the same width, so prices line up across cards.
        price.setFontFeatureSettings("tnum");
        Ui.text(body, "per " + product.optString("unit", "unit"), 12, Ui.MUTED, false);
        Ui.gap(body, 7);
        TextView points = Ui.text(body, pointsText(pointsPerUnit(product)) + " / item",
                12, Ui.GREEN, true);
        points.setTag("product-points-" + productId);
        points.setContentDescription("Product points: " + pointsText(pointsPerUnit(product))
                + " per item");
        Ui.gap(body, 5);
        // Negative stock is treated as zero and shown as out of stock.
        int stock = Math.max(0, product.optInt("stock"));
        Ui.text(body, stock > 0 ? stock + " in stock" : "Out of stock",
                12, stock > 0 ? Ui.MUTED : Ui.ERROR, false);
        int alreadyInCart = cart(data, locationId).optInt(productId);
        if (alreadyInCart > 0) {
            Ui.gap(body, 5);
            Ui.text(body, alreadyInCart + " in your cart", 12, Ui.PLUM, true);
        }
        // How many more units can be added: zero for a pending price, an inactive product, another
        // location, or when stock or the 999-unit cart limit is used up. It drives the add
        // button's label, description and enabled state below.
        int remainingQuantity = additionalQuantity(product, data, locationId);
        // Pin the cart action to the same bottom edge even when one card has two title lines.
        View bottomSpacer = new View(activity);
        // A zero-height view with weight 1 absorbs spare height when the row stretches this card
        // to match its tallest neighbour, pushing the actions to the bottom so every card in a row
        // ends level.
        body.addView(bottomSpacer, new LinearLayout.LayoutParams(1, 0, 1));
        Ui.gap(body, 10);

        LinearLayout actions = Ui.row(activity);
        actions.setTag("shopping-product-actions-" + productId);
        // Sold out is checked before a pending price and the cart limit. Narrow cards use shorter
        // labels.
        Button add = compactButton(stock == 0 ? "Sold out"
                        : product.optBoolean("pricePending") ? "Coming soon"
                        : remainingQuantity == 0
                                ? (columns == 1 ? "In your cart" : "At limit")
                                : (columns == 1 ? "Add to cart" : "Add"), true,
                () -> host.addToCart(product, 1));
        actions.addView(add, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The heart toggles the id in the shared saved set; afterwards the saved chip count
        // updates, and the grid is rebuilt only while the saved-only filter is on, so an unsaved
        // product drops out of that list.
        Button favorite = favoriteButton(product, saved, scope, () -> {
            updateFilters();
            if (savedOnly) {
                renderResults();
            }
        });
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(
                Ui.dp(activity, 48), Ui.dp(activity, 48));
        favoriteParams.leftMargin = Ui.dp(activity, 8);
        actions.addView(favorite, favoriteParams);
        body.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The description gives the reason the button is disabled, checked in the same order as
        // the label: out of stock, then pending price, then the stock or cart limit.
        add.setContentDescription(remainingQuantity > 0
                ? "Add one " + name + " to cart"
                : "No more " + name + " can be added"
                        + (stock == 0
                                ? ": out of stock"
                                : product.optBoolean("pricePending")
                                        ? ": its price is coming soon"
                                        : ": your cart has reached the stock or 999-unit item limit"));
        add.setTextSize(13);
        add.setMaxLines(2);
        // Compact cards may wrap this label, but it must still expose a full touch target.
        add.setMinHeight(Ui.dp(activity, 48));
        add.setMinimumHeight(Ui.dp(activity, 48));
        add.setPadding(Ui.dp(activity, 6), Ui.dp(activity, 11),
                Ui.dp(activity, 6), Ui.dp(activity, 11));
        // Disabled whenever no unit can be added, which covers every non-add label above.
        add.setEnabled(remainingQuantity > 0);
        return card;
    }

    /**
     * Opens a detail dialog for a product from any snapshot and location, not only the rendered
     * ones, and returns it once shown; null arguments become empty values. Saved state is read
     * from that product's own scope, and a save toggle refreshes the grid only when that scope is
     * the one displayed. The positive button adds the chosen quantity through the host after
     * checking it against additionalQuantity.
     */
    public MallDialog showProduct(JSONObject productValue, JSONObject storeData, String locationValue) {
        JSONObject product = productValue == null ? new JSONObject() : productValue;
        JSONObject snapshot = storeData == null ? new JSONObject() : storeData;
        String targetLocation = locationValue == null ? "" : locationValue;
        String productScope = scopeFor(snapshot, targetLocation);
        // A copy of the stored set, so a toggle here edits this copy until toggleSaved writes it
        // back.
        Set<String> productSaved = new HashSet<>(preferences.getStringSet(productScope + ".saved",
                Collections.emptySet()));
        LinearLayout content = Ui.column(activity);
        Ui.pad(content, 16);

        FrameLayout gallery = new FrameLayout(activity);
        gallery.setTag("shopping-detail-gallery");
        gallery.setBackground(Ui.bg(activity, Ui.IMAGE_SURFACE, 18));
        gallery.setClipToOutline(true);
        ImageView image = Ui.productImage(activity, 156, 300, 1.2f);
        ProductImages.bind(image, product, repository);
        image.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 16),
                Ui.dp(activity, 16), Ui.dp(activity, 16));
        image.setContentDescription(product.optString("name") + " product photo");
        gallery.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.addView(gallery, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        JSONArray imagesJson = product.optJSONArray("images");
        ArrayList<JSONObject> images = new ArrayList<>();
        if (imagesJson != null) {
            for (int index = 0; index < imagesJson.length(); index++) {
                JSONObject candidate = imagesJson.optJSONObject(index);
                // Image entries without a url are skipped. The main image is first bound from the
                // product itself, and thumbnails appear only when two or more usable images
                // remain.
                if (candidate != null && !candidate.optString("url").isEmpty()) {
                    images.add(candidate);
                }
            }
        }
        if (!images.isEmpty()) {
            Ui.gap(content, 10);
            TextView photoCount = Ui.text(content, "Photo 1 of " + images.size(), 12,
                    Ui.MUTED, false);
            photoCount.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            if (images.size() > 1) {
                Ui.gap(content, 10);
                HorizontalScrollView thumbnails = horizontal();
                LinearLayout thumbnailRow = Ui.row(activity);
                ArrayList<FrameLayout> tiles = new ArrayList<>();
                for (int index = 0; index < images.size(); index++) {
                    String url = images.get(index).optString("url");
                    FrameLayout tile = new FrameLayout(activity);
                    Ui.pad(tile, 3);
                    ImageView thumbnail = new ImageView(activity);
                    ProductImages.bindUrl(thumbnail, url, repository);
                    thumbnail.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 4),
                            Ui.dp(activity, 4), Ui.dp(activity, 4));
                    // Captured per iteration so each thumbnail's click handler knows its own
                    // position.
                    final int selected = index;
                    thumbnail.setContentDescription("View product photo " + (index + 1));
                    thumbnail.setFocusable(true);
                    tile.addView(thumbnail, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                    tiles.add(tile);
                    selectThumbnail(tile, index == 0);
                    LinearLayout.LayoutParams tileParams =
                            new LinearLayout.LayoutParams(Ui.dp(activity, 64),
                                    Ui.dp(activity, 64));
                    tileParams.rightMargin = Ui.dp(activity, 8);
                    thumbnailRow.addView(tile, tileParams);
                    // A tap swaps the main image to this url, updates the counter and description,
                    // and restyles every tile so only this one is highlighted.
                    thumbnail.setOnClickListener(view -> {
                        ProductImages.bindUrl(image, url, repository);
                        image.setContentDescription(product.optString("name")
                                + " product photo " + (selected + 1));
                        photoCount.setText("Photo " + (selected + 1) + " of " + images.size());
                        for (int tileIndex = 0; tileIndex < tiles.size(); tileIndex++) {
                            selectThumbnail(tiles.get(tileIndex), tileIndex == selected);
                        }
                    });
                }
                thumbnails.addView(thumbnailRow);
                content.addView(thumbnails);
            }
        }
        Ui.gap(content, 18);
        Ui.text(content, product.optString("name"), 24, Ui.INK, true);
        Ui.gap(content, 10);
        TextView price = Ui.text(content, product.optBoolean("pricePending")
                ? "Price coming soon" : Ui.money(product.optLong("price")), 26, Ui.MAGENTA, true);
        price.setMaxLines(1);
        price.setFontFeatureSettings("tnum");
        price.setAutoSizeTextTypeUniformWithConfiguration(18, 26, 1,
                TypedValue.COMPLEX_UNIT_SP);
        Ui.text(content, "per " + product.optString("unit", "unit"), 13, Ui.MUTED, false);
        Ui.gap(content, 8);
        Ui.text(content, pointsText(pointsPerUnit(product)) + " / item", 16,
                Ui.GREEN, true).setTag("product-unit-points");
        Ui.text(content, "Product points follow the quantity ordered.", 13, Ui.MUTED, false);
        Ui.gap(content, 14);
        LinearLayout seller = Ui.column(activity);
        seller.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12),
                Ui.dp(activity, 14), Ui.dp(activity, 12));
        seller.setBackground(Ui.bg(activity, Ui.RAISED, 16));
        Ui.text(seller, "SOLD BY", 12, Ui.MUTED, true);
        Ui.gap(seller, 5);
        Ui.text(seller, Ui.name(snapshot, "sellers", product.optString("sellerId")),
                16, Ui.INK, true);
        Ui.gap(seller, 4);
        Ui.text(seller, Ui.name(snapshot, "locations", targetLocation),
                13, Ui.MUTED, false);
        content.addView(seller, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Ui.gap(content, 12);
        Ui.text(content, Math.max(0, product.optInt("stock")) + " units available", 13, Ui.MUTED, false);
        // Negative cart quantities count as zero.
        int inCart = Math.max(0, cart(snapshot, targetLocation).optInt(product.optString("id")));
        if (inCart > 0) {
            Ui.gap(content, 5);
            Ui.text(content, inCart + " already in your cart", 13, Ui.PLUM, true);
        }
        Ui.gap(content, 12);
        // The click action is set again below because the handler needs this button to update its
        // own label.
        Button saveButton = compactButton(productSaved.contains(product.optString("id"))
                ? "Saved on this phone" : "Save for later", false, () -> {});
        // Saving writes to this product's scope; refreshSavedIfCurrent reloads the page's saved
        // set only when that scope matches, so the grid's saved count and filter follow the
        // change.
        saveButton.setOnClickListener(view -> {
            toggleSaved(product.optString("id"), productScope, productSaved);
            saveButton.setText(productSaved.contains(product.optString("id"))
                    ? "Saved on this phone" : "Save for later");
            saveButton.setSelected(productSaved.contains(product.optString("id")));
            refreshSavedIfCurrent(productScope);
        });
        saveButton.setSelected(productSaved.contains(product.optString("id")));
        content.addView(saveButton, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Ui.gap(content, 20);

        // Computed once when the dialog opens; the limits and messages below keep this value while
        // the dialog stays open.
        int maxQuantity = additionalQuantity(product, snapshot, targetLocation);
        Ui.text(content, "Quantity", 16, Ui.INK, true);
        Ui.gap(content, 8);
        LinearLayout quantityRow = Ui.row(activity);
        Button minus = compactButton("−", false, () -> {});
        minus.setContentDescription("Decrease product quantity");
        quantityRow.addView(minus, new LinearLayout.LayoutParams(
                Ui.dp(activity, 52), WRAP_CONTENT));
        EditText quantityField = new EditText(activity);
        Ui.type(quantityField, 18, Ui.INK, true);
        quantityField.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantityField.setSingleLine(true);
        // Three digits allow at most 999, the same ceiling additionalQuantity applies.
        quantityField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        quantityField.setGravity(Gravity.CENTER);
        quantityField.setBackground(Ui.inputBackground(activity));
        quantityField.setMinHeight(Ui.dp(activity, 52));
        quantityField.setContentDescription("Product quantity");
        quantityField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams quantityParams =
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        quantityParams.setMargins(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), 0);
        quantityRow.addView(quantityField, quantityParams);
        Button plus = compactButton("+", false, () -> {});
        plus.setContentDescription("Increase product quantity");
        quantityRow.addView(plus, new LinearLayout.LayoutParams(Ui.dp(activity, 52), WRAP_CONTENT));
        content.addView(quantityRow);
        Ui.gap(content, 10);
        TextView total = Ui.text(content, "", 16, Ui.PLUM, true);
        total.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        TextView productPointTotal = Ui.text(content, "", 15, Ui.GREEN, true);
        productPointTotal.setTag("product-quantity-points");
        productPointTotal.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Message order: a positive limit gives the range; otherwise a pending price is reported
        // only while stock remains, then the cart or stock limit, and last out of stock. Example:
        // stock 0 with a pending price shows the out-of-stock text.
        Ui.text(content, maxQuantity > 0
                        ? "Choose up to " + maxQuantity + ". Stock is confirmed when you add to cart."
                        : product.optInt("stock") > 0 && product.optBoolean("pricePending")
                                ? "Its price is coming soon, so it can't be added yet."
                        : product.optInt("stock") > 0
                                ? "Your cart has reached the available stock or the 999-unit item limit."
                                : "This product is currently out of stock.",
                13, Ui.MUTED, false);
        Ui.gap(content, 20);
        TextView aboutHeading = Ui.text(content, "About this product", 17, Ui.INK, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            aboutHeading.setAccessibilityHeading(true);
        }
        Ui.gap(content, 8);
        String description = product.optString("description").trim();
        Ui.text(content, description.isEmpty()
                ? "The seller has not added a description yet." : description,
                15, Ui.MUTED, false);
        Ui.gap(content, 16);
        Ui.text(content, "Delivery charges and the final order total are shown at checkout.",
                13, Ui.MUTED, false);

        // The positive button gets no listener here; its click handler is attached below after the
        // button is fetched from the created dialog.
        MallDialog dialog = new MallDialog.Builder(activity)
                .setTitle("Product details")
                .setView(Ui.scroll(activity, content))
                .setNegativeButton("Close", null)
                .setPositiveButton(maxQuantity > 0 ? "Add to cart" : "Unavailable", null)
                .create();
        Button addButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Recomputes the controls from the field: minus needs a value above 1, plus a value below
        // the limit, and Add a value from 1 to maxQuantity. Example with maxQuantity 5: entering 3
        // enables both steppers and shows the total for 3; entering 7 disables plus and Add and
        // asks for 1 to 5; an empty field reads as 0.
        Runnable updateQuantity = () -> {
            int quantity = readQuantity(quantityField);
            boolean validQuantity = maxQuantity > 0 && quantity >= 1 && quantity <= maxQuantity;
            minus.setEnabled(maxQuantity > 0 && quantity > 1);
            plus.setEnabled(maxQuantity > 0 && quantity < maxQuantity);
            addButton.setEnabled(validQuantity);
            total.setText(validQuantity ? "Item total · " + Ui.money(product.optLong("price") * quantity)
                    : (maxQuantity <= 0 ? "No additional quantity available"
                    : "Enter a quantity from 1 to " + maxQuantity + "."));
            productPointTotal.setText(validQuantity
                    ? pointsText(pointsForQuantity(product, quantity)) + " for this quantity" : "");
            productPointTotal.setVisibility(validQuantity ? View.VISIBLE : View.GONE);
            if (validQuantity) {
                quantityField.setError(null);
                // The Add label changes only for valid quantities; while invalid it keeps its last
                // text but is disabled.
                addButton.setText("Add " + quantity + " to cart");
            }
        };
        // The watcher is attached before the first setText, so that call runs updateQuantity and
        // sets the first state of every control.
        quantityField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count,
                    int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before,
                    int count) {
                updateQuantity.run();
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        quantityField.setEnabled(maxQuantity > 0);
        // When nothing can be added the field shows "0" and stays disabled, which leaves the
        // steppers and Add disabled too.
        quantityField.setText(maxQuantity > 0 ? "1" : "0");
        // Minus never goes below 1. Plus counts up from the current value, treating an empty or
        // invalid field as 0, and never passes maxQuantity. Example: an empty field and a plus tap
        // give 1.
        minus.setOnClickListener(view -> quantityField.setText(String.valueOf(
                Math.max(1, readQuantity(quantityField) - 1))));
        plus.setOnClickListener(view -> quantityField.setText(String.valueOf(
                Math.min(maxQuantity, Math.max(0, readQuantity(quantityField)) + 1))));
        quantityField.setOnEditorActionListener((field, actionId, key) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            hideKeyboard();
            return true;
        });
        // Checks the quantity again at tap time; an invalid value sets a field error and the
        // dialog stays open. Otherwise the button is disabled so a repeat tap cannot add twice,
        // the dialog is dismissed, and the host adds the quantity.
        addButton.setOnClickListener(view -> {
            int quantity = readQuantity(quantityField);
            if (quantity < 1 || quantity > maxQuantity) {
                quantityField.setError("Choose from 1 to " + maxQuantity + ".");
                return;
            }
            addButton.setEnabled(false);
            dialog.dismiss(); host.addToCart(product, quantity);
        });
        dialog.show();
        return dialog;
    }

    /**
     * A selected tile gets a 3 dp magenta outline and others a 1 dp line; the selected state is
     * also set on the tile's thumbnail.
     */
    private void selectThumbnail(FrameLayout tile, boolean selected) {
        GradientDrawable background = Ui.bg(activity, Ui.SURFACE, 14);
        background.setStroke(Ui.dp(activity, selected ? 3 : 1),
                selected ? Ui.MAGENTA : Ui.LINE);
        tile.setBackground(background);
        tile.setSelected(selected);
        View child = tile.getChildCount() == 0 ? null : tile.getChildAt(0);
        if (child != null) {
            child.setSelected(selected);
        }
    }

    /**
     * savedSet is changed in place, so the caller sees the change through the same set. refresh
     * sets the filled or outlined heart, its color, selected state and description, and runs once
     * at creation so the first look matches the set.
     */
    private Button favoriteButton(JSONObject product, Set<String> savedSet, String productScope,
                                  Runnable changed) {
        Button button = compactButton(savedSet.contains(product.optString("id"))
                ? "♥" : "♡", false, () -> {});
        button.setTextSize(25);
        button.setPadding(0, 0, 0, 0);
        Runnable refresh = () -> {
            boolean isSaved = savedSet.contains(product.optString("id"));
            button.setText(isSaved ? "♥" : "♡");
            button.setTextColor(isSaved ? Ui.ACCENT : Ui.STRONG);
            button.setSelected(isSaved);
            button.setContentDescription((isSaved ? "Unsave " : "Save ")
                    + product.optString("name") + " on this phone");
        };
        button.setOnClickListener(view -> {
            toggleSaved(product.optString("id"), productScope, savedSet);
            refresh.run();
            changed.run();
        });
        refresh.run();
        return button;
    }

    /**
     * Toggles the id, then stores a copy of the whole set under the scope's saved key; apply
     * writes in the background while the in-memory set is already updated.
     */
    private void toggleSaved(String productId, String productScope, Set<String> savedSet) {
        if (savedSet.contains(productId)) savedSet.remove(productId); else savedSet.add(productId);
        preferences.edit().putStringSet(productScope + ".saved", new HashSet<>(savedSet)).apply();
    }

    /**
     * Redraws only when the dialog's scope is the page's; a product shown for another account or
     * area leaves the visible grid alone.
     */
    private void refreshSavedIfCurrent(String productScope) {
        if (!scope.equals(productScope)) return;
        saved = new HashSet<>(preferences.getStringSet(scope + ".saved", Collections.emptySet()));
        updateFilters();
        renderResults();
    }

    /**
     * Filters are reloaded only when the account or area changed, so rendering the same scope
     * again keeps in-memory state, including the page limit. The stored sort is clamped into the
     * SORTS range. The saved set is reread every time.
     */
    private void loadScope(JSONObject data, String locationId) {
        String nextScope = scopeFor(data, locationId);
        if (!nextScope.equals(scope)) {
            scope = nextScope;
            query = preferences.getString(scope + ".query", "");
            category = preferences.getString(scope + ".category", "");
            sort = Math.max(0, Math.min(SORTS.length - 1, preferences.getInt(scope + ".sort", 0)));
            stockOnly = preferences.getBoolean(scope + ".stock", false);
            savedOnly = preferences.getBoolean(scope + ".savedOnly", false);
            visibleLimit = PAGE_SIZE;
        }
        saved = new HashSet<>(preferences.getStringSet(scope + ".saved", Collections.emptySet()));
    }

    /**
     * Stores the query, category, sort and toggles under the scope prefix; the saved set is
     * written separately by toggleSaved.
     */
    private void persist() {
        if (scope.isEmpty()) return;
        preferences.edit()
                .putString(scope + ".query", query)
                .putString(scope + ".category", category)
                .putInt(scope + ".sort", sort)
                .putBoolean(scope + ".stock", stockOnly)
                .putBoolean(scope + ".savedOnly", savedOnly)
                .apply();
    }

    /**
     * Builds the preference prefix from the account, or guest, and the location, each in URL-safe
     * Base64 without padding. That alphabet has no '.', so the dot splits the two parts
     * unambiguously and each account and area gets its own keys. A session without a username
     * still yields "account:", which differs from guest.
     */
    static String scopeFor(JSONObject data, String locationId) {
        JSONObject session = data.optJSONObject("session");
        String user = session == null ? "guest" : "account:" + session.optString("username");
        return Base64.getUrlEncoder().withoutPadding().encodeToString(user.getBytes(StandardCharsets.UTF_8))
                + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(locationId.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Collects distinct trimmed, non-empty category names, sorts them case-insensitively, then
     * counts products per name. Matching is exact after trimming, so "Fruit" and "fruit" are
     * separate entries. Example: " Tea", "coffee" and "Tea" give coffee 1, then Tea 2.
     */
    static LinkedHashMap<String, Integer> categoryCounts(List<JSONObject> products) {
        ArrayList<String> names = new ArrayList<>();
        for (JSONObject product : products) {
            String category = product.optString("category").trim();
            if (!category.isEmpty() && !names.contains(category)) names.add(category);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        LinkedHashMap<String, Integer> output = new LinkedHashMap<>();
        for (String name : names) output.put(name, 0);
        for (JSONObject product : products) {
            String category = product.optString("category").trim();
            if (output.containsKey(category)) output.put(category, output.get(category) + 1);
        }
        return output;
    }

    /**
     * Keeps products that pass every active filter and contain all query words, then sorts them.
     * Words come from the trimmed, lowercased query split on whitespace and are matched as
     * substrings of name, description, category and seller name. Example: "green tea" keeps "Green
     * Tea Bags" and a product named "Tea" described as "green leaves", but not "Green Coffee"
     * unless its other fields contain "tea".
     */
    static ArrayList<JSONObject> matching(List<JSONObject> products, JSONObject data, String query, String category,
                                          boolean inStockOnly, boolean savedOnly, Set<String> saved, int sort) {
        ArrayList<JSONObject> output = new ArrayList<>();
        String normalizedQuery = query.trim().toLowerCase(java.util.Locale.ENGLISH);
        String[] tokens = normalizedQuery.isEmpty() ? new String[0] : normalizedQuery.split("\\s+");
        nextProduct: for (JSONObject product : products) {
            // Compared exactly against the product's trimmed category, the same form
            // categoryCounts produces.
            if (!category.isEmpty() && !category.equals(product.optString("category").trim())) continue;
            if (inStockOnly && product.optInt("stock") <= 0) continue;
            if (savedOnly && !saved.contains(product.optString("id"))) continue;
            String haystack = (product.optString("name") + " " + product.optString("description")
                    + " " + product.optString("category") + " "
                    + Ui.name(data, "sellers", product.optString("sellerId")))
                    .toLowerCase(java.util.Locale.ENGLISH);
            for (String token : tokens) if (!haystack.contains(token)) continue nextProduct;
            output.add(product);
        }
        Comparator<JSONObject> name = Comparator.comparing(product -> product.optString("name")
                .toLowerCase(java.util.Locale.ENGLISH));
        // Price ties fall back to name order. For descending price only the price part is
        // reversed, so names stay ascending. Any sort value other than 1 or 2 means name order.
        if (sort == 1) {
            output.sort(Comparator.comparingLong((JSONObject product) -> product.optLong("price"))
                    .thenComparing(name));
        } else if (sort == 2) {
            output.sort(Comparator.comparingLong((JSONObject product) -> product.optLong("price"))
                    .reversed().thenComparing(name));
        } else {
            output.sort(name);
        }
        return output;
    }

    /**
     * Example: stock 5 with 3 in the cart gives min(996, 2) = 2; stock 2000 with none in the cart
     * gives 999; a cart holding more than the stock gives 0 after the clamp.
     */
    static int additionalQuantity(JSONObject product, JSONObject data, String locationId) {
        if (product.optBoolean("pricePending") || !product.optBoolean("active", true)
                || !locationId.equals(product.optString("locationId"))) {
            return 0;
        }
        int inCart = Math.max(0, cart(data, locationId).optInt(product.optString("id")));
        int remainingCartCapacity = 999 - inCart;
        int remainingStock = Math.max(0, product.optInt("stock")) - inCart;
        return Math.max(0, Math.min(remainingCartCapacity, remainingStock));
    }

    /**
     * Accepts only JSON numbers; strings, missing values and null give 0. Example: 12 gives 12,
     * 2.5 gives 0 because its double and long values differ, and 2000000 gives 0.
     */
    static long pointsPerUnit(JSONObject product) {
        if (product == null) return 0;
        Object raw = product.opt("pointsPerUnit");
        if (!(raw instanceof Number)) return 0;
        Number number = (Number) raw;
        double decimal = number.doubleValue();
        long whole = number.longValue();
        // Only whole, non-negative values up to one million count.
        return decimal == whole && whole >= 0 && whole <= 1_000_000 ? whole : 0;
    }

    /**
     * Negative quantities count as zero; with at most 1,000,000 points per unit and an int
     * quantity, the product fits in a long.
     */
    static long pointsForQuantity(JSONObject product, int quantity) {
        return pointsPerUnit(product) * Math.max(0L, quantity);
    }

    /**
     * Uses US digit grouping. Example: 1500 gives "1,500 points", 1 gives "1 point", and a
     * negative value prints as "0 points".
     */
    static String pointsText(long points) {
        return String.format(java.util.Locale.US, "%,d", Math.max(0L, points))
                + (points == 1 ? " point" : " points");
    }

    /**
     * With no cart for the location this returns a new empty object that is not stored back into
     * data.
     */
    private static JSONObject cart(JSONObject data, String locationId) {
        JSONObject carts = data.optJSONObject("carts");
        JSONObject cart = carts == null ? null : carts.optJSONObject(locationId);
        return cart == null ? new JSONObject() : cart;
    }

    /**
     * Empty or unparsable text reads as 0, which fails every check that needs at least 1.
     */
    private static int readQuantity(EditText field) {
        try { return Integer.parseInt(field.getText().toString()); }
        catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * Gives every button at least a 48 dp square touch area, setting both the View and the
     * TextView minimums since each is kept separately. The action runs on every click unless a
     * caller later replaces the listener.
     */
    private Button compactButton(String label, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        Ui.styleButton(button, primary);
        button.setMinHeight(Ui.dp(activity, 48));
        button.setMinimumHeight(Ui.dp(activity, 48));
        button.setMinimumWidth(Ui.dp(activity, 48));
        button.setMinWidth(Ui.dp(activity, 48));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Adds a chip with an 8 dp gap to its right; both the primary styling and the selected look
     * follow selected.
     */
    private Button chip(LinearLayout row, String label, boolean selected, Runnable action) {
        Button button = compactButton(label, selected, action);
        decorateChoice(button, label, selected);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.rightMargin = Ui.dp(activity, 8);
        row.addView(button, params);
        return button;
    }

    /**
     * Restyles in place, so the same chip can later change label and selection. The ripple mask is
     * a rounded shape with the chip's radius, so the press effect stays inside the rounded
     * outline.
     */
    private void decorateChoice(Button button, String label, boolean selected) {
        button.setText(label);
        Ui.type(button, 13, selected ? Ui.PLUM : Ui.MUTED, selected);
        button.setAllCaps(false);
        button.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 10), Ui.dp(activity, 14), Ui.dp(activity, 10));
        GradientDrawable background = Ui.bg(activity, selected ? Ui.SOFT_PINK : Ui.SURFACE, 24);
        background.setStroke(Ui.dp(activity, 1), selected ? Ui.ACCENT : Ui.LINE);
        // Pressed feedback makes it clear these chips control the current shopping view.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1886175F), background,
                Ui.bg(activity, Color.WHITE, 24)));
        button.setMinHeight(Ui.dp(activity, 48));
        button.setMinimumHeight(Ui.dp(activity, 48));
        button.setSelected(selected);
    }

    /**
     * The scrollbar is hidden, and with clipToPadding off, content can draw into any padding while
     * scrolling.
     */
    private HorizontalScrollView horizontal() {
        HorizontalScrollView view = new HorizontalScrollView(activity);
        view.setHorizontalScrollBarEnabled(false);
        view.setClipToPadding(false);
        return view;
    }

    /**
     * Needs the focused view's window token, so with nothing focused there is no keyboard to hide.
     */
    private void hideKeyboard() {
        View focus = activity.getCurrentFocus();
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        focus.clearFocus();
    }
}
