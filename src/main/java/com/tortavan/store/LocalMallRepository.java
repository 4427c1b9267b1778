/*
 * Serves a demo marketplace from one JSON document: snapshot parses a fresh copy, strips password
 * hashes and adds the signed-in shopper's referral summary and company-wide referral totals, while
 * execute loads the document (or reseeds it for resetDemo), hands it to run and saves it only
 * after run returns. run dispatches each action to inline code or a helper; every refusal goes
 * through check as an IllegalArgumentException carrying text for the user. Orders move from
 * checkout (placed, with fees and referral amounts frozen) through per-seller readiness, the
 * STAGES walk and the cash handovers rider, sorting, company, after which seller and referral
 * payouts can be recorded. Carts are kept per service area, with guest and account carts merged at
 * sign-in and saved at sign-out.
 */
package com.tortavan.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The on-device demo marketplace. The whole store is one JSON document in SharedPreferences; each
 * command loads it, changes the loaded copy and writes it back, so a refused command leaves the
 * stored document untouched.
 */
final class LocalMallRepository implements MallRepository {
    /** Held by every read and change here and by AppRoleRepository's checks. */
    static final Object STORAGE_LOCK = new Object();
    /**
     * Preference key under which the whole store is stored as one JSON string.
     */
    private static final String STORE_KEY = "store";
    /** Order stages in handover order; advanceOrder moves one step from ready onwards. */
    private static final List<String> STAGES =
        Arrays.asList("ready", "received", "packed", "dispatched", "delivered");
    /**
     * Referral codes are 8 characters drawn from these 32, so register can choose from 32^8 (about
     * 1.1 trillion) codes and retries only on a collision.
     */
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Shared by referral code generation and password salts in register.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final SharedPreferences preferences;

    LocalMallRepository(Context context) {
        // Only the application context is kept; seed uses it later to open the bundled asset.
        this.context = context.getApplicationContext();
        // The store lives in its own private preferences file, apart from the update settings.
        preferences = context.getSharedPreferences("mall-local-store", Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key instead of storing it. commit writes synchronously and reports
     * success, which save turns into an exception when the write fails.
     */
    static boolean writePreference(SharedPreferences preferences, String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) editor.remove(key); else editor.putString(key, value);
        return editor.commit();
    }

    /**
     * load always parses or seeds a new object, so the removals and additions below change only
     * the returned copy, never the stored string.
     */
    @Override public JSONObject snapshot() {
        synchronized (STORAGE_LOCK) {
            try {
                JSONObject store = load();
                // Password hashes never leave the store.
                JSONArray accounts = store.getJSONArray("accounts");
                // Only the copy loses its hashes; login still reads them from the stored document.
                for (int i = 0; i < accounts.length(); i++) accounts.getJSONObject(i).remove("password");
                // JSONObject.NULL when nobody is signed in, so readers can tell a signed-out phone
                // from an empty network.
                store.put("referrals", referrals(store));
                // These totals cover the whole ledger and every order, not just the signed-in
                // shopper.
                long earned = 0, paid = 0, commission = 0;
                for (JSONObject entry : list(store, "referralLedger")) {
                    earned += entry.optLong("amount");
                    // payable is earned minus paid: entries of 50 paid and 30 payable give earned
                    // 80, paid 50, payable 30.
                    if ("paid".equals(entry.optString("status"))) paid += entry.optLong("amount");
                }
                // Commission counts only once the company holds an order's cash; orders whose cash
                // is still with a rider or at sorting add nothing.
                for (JSONObject order : list(store, "orders")) {
                    if ("company".equals(order.optString("codStatus"))) commission += order.optLong("commission");
                }
                // netAfterReferrals can go negative: commission 120 against 150 of referral
                // earnings gives -30.
                store.put("referralFinancials", new JSONObject().put("earned", earned).put("paid", paid)
                    .put("payable", earned - paid).put("commission", commission)
                    .put("netAfterReferrals", commission - earned));
                return store;
            } catch (JSONException cause) {
                throw new IllegalStateException("The demo store could not be read.", cause);
            }
        }
    }

    /**
     * A refusal from check or an unknown action propagates out of run before save, so the stored
     * document keeps its previous state; a null options object is treated as empty.
     */
    @Override public JSONObject execute(String action, JSONObject options) {
        synchronized (STORAGE_LOCK) {
            try {
                // resetDemo skips load, so the old document is discarded and the freshly seeded
                // one is saved in its place.
                JSONObject store = "resetDemo".equals(action) ? seed() : load();
                JSONObject result = run(store, action, options == null ? new JSONObject() : options);
                // Saving after run is what commits every change the action made to the loaded
                // copy.
                save(store);
                return result;
            } catch (JSONException cause) {
                throw new IllegalStateException("The demo store could not be updated.", cause);
            }
        }
    }

    /**
     * The first read on a new install seeds the store and saves it at once, so even a snapshot
     * call writes the preferences once.
     */
    private JSONObject load() throws JSONException {
        String stored = preferences.getString(STORE_KEY, null);
        if (stored != null) return new JSONObject(stored);
        JSONObject store = seed();
        save(store);
        return store;
    }

    /**
     * The whole asset is buffered before parsing; a missing asset becomes an IllegalStateException
     * here, while malformed JSON surfaces as a JSONException to the caller.
     */
    private JSONObject seed() throws JSONException {
        try (InputStream input = context.getAssets().open("demo-store.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the asset, which ends the loop; the buffer is never
            // empty, so it never returns 0.
            for (int read; (read = input.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException cause) {
            throw new IllegalStateException("The demo data is missing from this app.", cause);
        }
    }

    /**
     * Failing here after a successful run still throws, so the caller never receives a result that
     * was not stored.
     */
    private void save(JSONObject store) {
        if (!writePreference(preferences, STORE_KEY, store.toString())) {
            throw new IllegalStateException("The demo store could not be saved on this phone.");
        }
    }

    /**
     * Most cases return a live object inside store, so that result reflects exactly what save
     * writes.
     */
    private static JSONObject run(JSONObject store, String action, JSONObject o) throws JSONException {
        switch (action) {
            // execute has already replaced the store with a seeded copy; nothing more is needed.
            case "resetDemo": return new JSONObject();
            case "logout":
                signOut(store);
                return new JSONObject();
            case "register": return register(store, o);
            case "login": {
                // register stores usernames in lower case, so lowering the entered name makes
                // login case-insensitive.
                JSONObject account = account(store, text(o, "username").toLowerCase(Locale.ROOT));
                check(account != null && account.optBoolean("active", true)
                    && passwordMatches(o.optString("password"), account.optString("password")),
                    "The username or password is incorrect.");
                return signIn(store, account);
            }
            case "addCart": {
                String locationId = text(o, "locationId");
                String productId = text(o, "productId");
                int quantity = o.optInt("quantity");
                // Refuses an unknown or inactive service area before the product is looked up.
                activeLocation(store, locationId);
                JSONObject product = Ui.find(store.getJSONArray("products"), productId);
                check(locationId.equals(product.optString("locationId")), "This product is not offered in this area.");
                check(quantity != 0, "Choose a quantity to change.");
                // Removals are always allowed, while an addition needs room reported by
                // ShoppingExperience.additionalQuantity; addLine still caps the added amount by
                // that room.
                check(quantity < 0 || ShoppingExperience.additionalQuantity(product, store, locationId) > 0,
                    "No more of this product can be added to your cart.");
                addLine(store, locationId, productId, quantity);
                JSONObject cart = store.getJSONObject("carts").optJSONObject(locationId);
                // When the change removes the last line, addLine drops the area's cart, so an
                // empty object is returned.
                return cart == null ? new JSONObject() : cart;
            }
            case "checkout": return checkout(store, o);
            case "cancelOrder": {
                JSONObject order = order(store, o);
                // Another shopper's order is refused with the not-found message, so its existence
                // is not revealed.
                check(order.optString("username").equals(signedIn(store)), "This order was not found.");
                check("placed".equals(order.optString("status")),
                    "This order can no longer be cancelled. Its sellers have finished preparing it.");
                // Each item's quantity goes back into stock; items whose product lookup has no id
                // are skipped.
                for (JSONObject item : list(order, "items")) {
                    JSONObject product = Ui.find(store.getJSONArray("products"), item.optString("productId"));
                    if (product.has("id")) restock(product, item.optInt("quantity"));
                }
                // The cancelled order stays in the order list; the caller gets a copy without
                // company-side fields.
                return forShopper(order.put("status", "cancelled").put("cancelledAt", now()));
            }
            case "saveProduct": return saveProduct(store, o);
            case "advanceSeller": {
                JSONObject order = order(store, o);
                check("placed".equals(order.optString("status")),
                    "The order has already changed. Refresh it before continuing.");
                // allReady is folded over every seller part, including the one just set: with
                // sellers A already ready and B placed, B's call makes both ready and the order
                // itself becomes ready.
                boolean allReady = true, found = false;
                for (JSONObject total : list(order, "sellerTotals")) {
                    if (total.optString("sellerId").equals(text(o, "sellerId"))) {
                        check(!"ready".equals(total.optString("status")),
                            "Your store has already confirmed preparation for this order.");
                        total.put("status", "ready");
                        found = true;
                    }
                    allReady &= "ready".equals(total.optString("status"));
                }
                // Checked only after the loop, so an order with no part for this seller changes
                // nothing.
                check(found, "This order has no items from your store.");
                if (allReady) order.put("status", "ready");
                return order;
            }
            case "assignSeller": return assign(store, "sellers", text(o, "sellerId"), text(o, "centerId"));
            case "assignRider": return assign(store, "riders", text(o, "riderId"), text(o, "centerId"));
            case "advanceOrder": {
                JSONObject order = order(store, o);
                // indexOf gives -1 for placed or cancelled orders and 4 for delivered, and both
                // are refused below; ready moves to received, received to packed, and so on.
                int stage = STAGES.indexOf(order.optString("status"));
                // AppRoleRepository has matched expectedStatus and the app's stages already.
                check(stage >= 0 && stage < STAGES.size() - 1,
                    "The order has already changed. Refresh it before continuing.");
                order.put("status", STAGES.get(stage + 1));
                // The rider now holds the customer's cash until sorting counts it.
                if ("delivered".equals(order.getString("status"))) order.put("codStatus", "rider").put("deliveredAt", now());
                return order;
            }
            // Moves the cash from the rider to sorting; receiveCash refuses any other starting
            // point.
            case "remitRider": return receiveCash(order(store, o), o, "rider", "sorting");
            case "remitCenter": {
                // The explicit acknowledgment is asked for only at the last handover, into company
                // hands.
                check(o.optBoolean("acknowledged"), "Confirm that you counted this remittance before recording it.");
                JSONObject order = receiveCash(order(store, o), o, "sorting", "company");
                // Earnings are recorded once the company holds the cash, at the amounts frozen on
                // the order at checkout.
                JSONArray ledger = store.getJSONArray("referralLedger");
                for (JSONObject share : list(order, "referralSnapshot")) {
                    // Ids follow the ledger length at each put, so two shares on an empty ledger
                    // become REF-1 and REF-2; nothing here removes ledger entries.
                    ledger.put(new JSONObject().put("id", "REF-" + (ledger.length() + 1))
                        .put("orderId", order.getString("id")).put("username", share.getString("username"))
                        .put("sourceUsername", order.getString("username")).put("level", share.getInt("level"))
                        .put("amount", share.getLong("amount")).put("basis", "order")
                        .put("status", "payable").put("createdAt", now()));
                }
                // A pending payout is what paySeller waits for.
                return order.put("payoutStatus", "pending");
            }
            case "paySeller": {
                JSONObject order = order(store, o);
                // The message tells an already recorded payout apart from one whose cash has not
                // reached the company.
                check("company".equals(order.optString("codStatus")) && "pending".equals(order.optString("payoutStatus")),
                    "paid".equals(order.optString("payoutStatus")) ? "This seller payout is already recorded."
                        : "Seller payouts wait until the company has received this order's cash.");
                String reference = required(o, "reference", "Enter the payment reference.");
                String paidAt = now();
                // The same reference and time go on every seller part and on the order itself.
                for (JSONObject total : list(order, "sellerTotals")) {
                    total.put("payoutReference", reference).put("paidAt", paidAt);
                }
                return order.put("payoutStatus", "paid").put("payoutReference", reference).put("paidAt", paidAt);
            }
            case "payReferralCommission": {
                JSONObject entry = Ui.find(store.getJSONArray("referralLedger"), text(o, "entryId"));
                check(entry.has("id"), "This commission entry was not found.");
                // Only payable entries can be paid, so a repeated payout of one entry is refused.
                check("payable".equals(entry.optString("status")), "This commission payout is already recorded.");
                String reference = required(o, "reference", "Enter the payment reference.");
                return entry.put("status", "paid").put("payoutReference", reference).put("paidAt", now());
            }
            case "saveFees": {
                JSONObject location = Ui.find(store.getJSONArray("locations"), text(o, "locationId"));
                check(location.has("id"), "Choose a service area.");
                String mode = o.optString("feeMode");
                // Missing values default to -1 so the checks below refuse them; bps are hundredths
                // of a percent, so 250 is 2.5% and 10000 is 100%.
                long bps = o.optLong("commissionBps", -1), fixed = o.optLong("fixedFee", -1);
                check("percent".equals(mode) || "fixed".equals(mode), "Choose a percentage or a fixed fee.");
                check(bps >= 0 && bps <= 10000, "The commission must be from 0% to 100%.");
                check(fixed >= 0, "The fixed fee must not be negative.");
                // Only later checkouts use these values, since each order freezes its own fee
                // snapshot.
                return location.put("feeMode", mode).put("commissionBps", bps).put("fixedFee", fixed);
            }
            case "saveReferralPlan": {
                JSONArray amounts = o.optJSONArray("amounts");
                // The plan always has exactly ten levels, matching the ten-level walks in checkout
                // and referrals.
                check(amounts != null && amounts.length() == 10, "Enter an amount for each of the 10 levels.");
                JSONArray saved = new JSONArray();
                for (int i = 0; i < 10; i++) {
                    // optLong falls back to -1 for missing or unparseable entries, so they are
                    // refused along with negative ones.
                    check(amounts.optLong(i, -1) >= 0, "Level amounts must not be negative.");
                    saved.put(amounts.optLong(i));
                }
                JSONObject plan = new JSONObject().put("enabled", o.optBoolean("enabled")).put("amounts", saved);
                // The whole plan is replaced; existing orders keep the amounts frozen at their
                // checkout.
                store.put("referralPlan", plan);
                return plan;
            }
            default:
                throw new IllegalArgumentException("This action is not available in the demo store.");
        }
    }

    private static JSONObject register(JSONObject store, JSONObject o) throws JSONException {
        // Lowered before the pattern check, so capital letters are accepted and stored in lower
        // case.
        String username = text(o, "username").toLowerCase(Locale.ROOT);
        String displayName = required(o, "displayName", "Enter your name.");
        check(username.matches("[a-z0-9._]{3,30}"),
            "Use 3 to 30 letters, numbers, dots or underscores for your username.");
        // Checked after the pattern, so the taken check always compares lower-case names.
        check(account(store, username) == null, "That username is already taken.");
        check(o.optString("password").length() >= 8, "Use a password of at least 8 characters.");
        String sponsorCode = o.optString("sponsorCode").trim();
        String sponsor = null;
        // A code that is not even in the code format is refused like an unknown one.
        if (!sponsorCode.isEmpty()) {
            // An entered code that normalizes to empty is refused the same way as an unknown code.
            String code = ReferralLinks.normalize(sponsorCode);
            JSONObject owner = code.isEmpty() ? null : codeOwner(store, code);
            check(owner != null, "That sponsor code is not recognized. Check it or leave it empty.");
            sponsor = owner.getString("username");
        }
        String code;
        do {
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < 8; i++) letters.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
            code = letters.toString();
        } while (codeOwner(store, code) != null);
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        // The stored password is "salt:key" from hash; new accounts get only the shopping role and
        // no service areas.
        JSONObject account = new JSONObject().put("username", username).put("displayName", displayName)
            .put("password", hash(o.optString("password"), salt)).put("roles", new JSONArray().put("shopping"))
            .put("locationIds", new JSONArray()).put("active", true).put("referralCode", code).put("sponsor", sponsor);
        store.getJSONArray("accounts").put(account);
        // Registration signs the new account in at once, which also merges any guest cart.
        return signIn(store, account);
    }

    /** The signed-in account's cart is kept in userCarts and the phone's cart starts empty. */
    private static void signOut(JSONObject store) throws JSONException {
        // optJSONObject returns null for the JSONObject.NULL that signOut stores, so a signed-out
        // phone is skipped here.
        JSONObject session = store.optJSONObject("session");
        JSONObject carts = store.getJSONObject("carts");
        // An empty cart is not saved, and signIn has already removed the account's earlier entry,
        // so the account then has no saved cart.
        if (session != null && carts.length() > 0) {
            store.getJSONObject("userCarts").put(session.getString("username"), carts);
        }
        store.put("carts", new JSONObject()).put("session", JSONObject.NULL);
    }

    /** A guest's cart is added to the account's saved cart, which becomes the current one. */
    private static JSONObject signIn(JSONObject store, JSONObject account) throws JSONException {
        String username = account.getString("username");
        // Switching accounts signs the previous one out first, which saves its cart and empties
        // the phone's cart.
        if (store.optJSONObject("session") != null) signOut(store);
        // Read after any signOut, so one account's cart is never merged into the next account's.
        JSONObject guest = store.getJSONObject("carts");
        Object saved = store.getJSONObject("userCarts").remove(username);
        // The saved cart becomes current and is taken out of userCarts, so it exists in one place
        // only.
        store.put("carts", saved == null ? new JSONObject() : saved);
        for (Iterator<String> locations = guest.keys(); locations.hasNext(); ) {
            String locationId = locations.next();
            JSONObject cart = guest.getJSONObject(locationId);
            for (Iterator<String> ids = cart.keys(); ids.hasNext(); ) {
                String productId = ids.next();
                // Guest lines go through addLine, so the merged amount is capped: a guest's 3
                // units on top of a saved 2 add only as many as
                // ShoppingExperience.additionalQuantity allows.
                addLine(store, locationId, productId, cart.getInt(productId));
            }
        }
        JSONObject session = new JSONObject().put("username", username)
            .put("displayName", account.optString("displayName"));
        store.put("session", session);
        return session;
    }

    /** Adds a signed quantity; additions stop at the stock and the 999-unit line limit, and 0 drops the line. */
    private static void addLine(JSONObject store, String locationId, String productId, int quantity)
        throws JSONException {
        JSONObject carts = store.getJSONObject("carts");
        JSONObject cart = carts.optJSONObject(locationId);
        int current = cart == null ? 0 : cart.optInt(productId);
        // A positive change adds at most the available room; a negative change floors at zero, so
        // a line of 5 changed by -8 becomes 0 and is removed.
        int next = quantity > 0
            ? current + Math.min(quantity, ShoppingExperience.additionalQuantity(
                Ui.find(store.getJSONArray("products"), productId), store, locationId))
            : Math.max(0, current + quantity);
        // The area's cart is created only to be written; the next lines remove it again if it ends
        // up empty.
        if (cart == null) carts.put(locationId, cart = new JSONObject());
        if (next > 0) cart.put(productId, next); else cart.remove(productId);
        // Carts therefore hold only areas with at least one line, which checkout's empty-cart
        // check relies on.
        if (cart.length() == 0) carts.remove(locationId);
    }

    private static JSONObject checkout(JSONObject store, JSONObject o) throws JSONException {
        String username = signedIn(store);
        String clientKey = required(o, "clientKey", "Refresh the cart before placing the order.");
        // The key is kept per account, so a repeated submission returns the first order.
        String keyId = username + ":" + clientKey;
        JSONObject keys = store.getJSONObject("checkoutKeys");
        // A repeat returns the first order before any other check, even if the cart or area has
        // changed since.
        if (keys.has(keyId)) return forShopper(Ui.find(store.getJSONArray("orders"), keys.getString(keyId)));
        String locationId = text(o, "locationId");
        JSONObject location = activeLocation(store, locationId);
        String recipient = text(o, "recipient"), phone = text(o, "phone"), address = text(o, "address");
        check(!recipient.isEmpty() && !phone.isEmpty() && !address.isEmpty(),
            "Enter the recipient, phone number and delivery address.");
        JSONObject cart = store.getJSONObject("carts").optJSONObject(locationId);
        // Refused when the area has no cart at all, since addLine removes emptied carts.
        check(cart != null && cart.length() > 0, "Your cart is empty.");

        JSONArray items = new JSONArray();
        Map<String, Long> subtotals = new LinkedHashMap<>();
        long total = 0, points = 0;
        // Each line is rechecked against area, activity, pending price and stock; a refusal on a
        // later line means execute never saves, so the stock already taken for earlier lines is
        // discarded with the copy.
        for (Iterator<String> ids = cart.keys(); ids.hasNext(); ) {
            String productId = ids.next();
            int quantity = cart.getInt(productId);
            JSONObject product = Ui.find(store.getJSONArray("products"), productId);
            String name = product.optString("name", "An item");
            check(locationId.equals(product.optString("locationId")) && product.optBoolean("active", true)
                && !product.optBoolean("pricePending"), name + " is no longer available. Update your cart.");
            check(product.optInt("stock") >= quantity,
                "Only " + product.optInt("stock") + " of " + name + " are left. Update your cart.");
            // For example a price of 12500 and quantity 3 give a line total of 37500.
            long lineTotal = product.getLong("price") * quantity;
            long linePoints = ShoppingExperience.pointsForQuantity(product, quantity);
            items.put(new JSONObject().put("productId", productId).put("name", name)
                .put("sellerId", product.getString("sellerId")).put("price", product.getLong("price"))
                .put("quantity", quantity).put("lineTotal", lineTotal).put("points", linePoints));
            // LinkedHashMap keeps sellers in the order their first line appears, which
            // sellerTotals follows.
            subtotals.merge(product.getString("sellerId"), lineTotal, Long::sum);
            total += lineTotal;
            points += linePoints;
            restock(product, -quantity);
        }

        // The company's commission is taken from each seller's part: a percentage rounded down,
        // or the area's fixed fee up to that part. The fees in force now are frozen on the order.
        boolean fixed = "fixed".equals(location.optString("feeMode"));
        JSONArray sellerTotals = new JSONArray();
        long commission = 0;
        for (Map.Entry<String, Long> part : subtotals.entrySet()) {
            // Percent example: a part of 37500 at 250 bps gives 37500 * 250 / 10000 = 937, the .5
            // dropped by integer division; fixed example: a fee of 5000 on a part of 3000 takes
            // 3000, leaving a seller net of 0.
            long fee = fixed ? Math.min(part.getValue(), location.optLong("fixedFee"))
                : part.getValue() * location.optLong("commissionBps") / 10000;
            commission += fee;
            sellerTotals.put(new JSONObject().put("sellerId", part.getKey()).put("status", "placed")
                .put("subtotal", part.getValue()).put("commission", fee).put("sellerNet", part.getValue() - fee));
        }
        // The referral amounts of the current plan are frozen too, one per upline level.
        JSONArray referral = new JSONArray();
        long referralTotal = 0;
        JSONObject plan = store.getJSONObject("referralPlan");
        // The shopper's sponsor starts the walk; an account with no sponsor gets no upline and no
        // referral shares.
        JSONObject upline = account(store, account(store, username).optString("sponsor"));
        // A zero amount skips that level but the walk still climbs, so with amounts 100, 0, 50 the
        // sponsor gets 100, the next upline nothing and the third 50; the level cap also bounds
        // the walk.
        for (int level = 1; plan.optBoolean("enabled") && upline != null && level <= 10; level++) {
            long amount = plan.getJSONArray("amounts").optLong(level - 1);
            if (amount > 0) {
                referral.put(new JSONObject().put("level", level).put("username", upline.getString("username"))
                    .put("amount", amount));
                referralTotal += amount;
            }
            upline = account(store, upline.optString("sponsor"));
        }

        // Without a stored sequence the first order is ORD-1001.
        int sequence = store.optInt("orderSequence", 1000) + 1;
        JSONObject order = new JSONObject().put("id", "ORD-" + sequence).put("username", username)
            .put("locationId", locationId).put("recipient", recipient).put("phone", phone).put("address", address)
            .put("items", items).put("total", total).put("totalPoints", points).put("status", "placed")
            .put("codStatus", "pending").put("sellerTotals", sellerTotals).put("commission", commission)
            .put("sellerNet", total - commission).put("feeSnapshot", new JSONObject()
                .put("feeMode", fixed ? "fixed" : "percent").put("commissionBps", location.optLong("commissionBps"))
                .put("fixedFee", location.optLong("fixedFee")))
            .put("cashTransfers", new JSONArray()).put("referralSnapshot", referral)
            .put("referralCommissionTotal", referralTotal).put("companyNetAfterReferrals", commission - referralTotal)
            .put("createdAt", now());
        store.put("orderSequence", sequence);
        store.getJSONArray("orders").put(order);
        // The key is recorded only after the order exists, so a refused checkout can be retried
        // with the same key.
        keys.put(keyId, order.getString("id"));
        // Only this area's cart is cleared; carts for other areas stay.
        store.getJSONObject("carts").remove(locationId);
        return forShopper(order);
    }

    /** The checkout result goes straight to the shopping app, so it leaves out what AppRoleRepository hides from it. */
    private static JSONObject forShopper(JSONObject order) throws JSONException {
        // The round trip through a string gives a separate copy, so the removals below leave the
        // stored order whole.
        JSONObject copy = new JSONObject(order.toString());
        for (String key : new String[] {"commission", "sellerNet", "feeSnapshot", "cashTransfers",
            "referralSnapshot", "referralCommissionTotal", "companyNetAfterReferrals"}) copy.remove(key);
        for (JSONObject total : list(copy, "sellerTotals")) {
            total.remove("commission");
            total.remove("sellerNet");
        }
        return copy;
    }

    private static JSONObject saveProduct(JSONObject store, JSONObject o) throws JSONException {
        String sellerId = text(o, "sellerId");
        JSONObject seller = Ui.find(store.getJSONArray("sellers"), sellerId);
        check(seller.has("id"), "Choose your store before saving a product.");
        JSONArray products = store.getJSONArray("products");
        String id = text(o, "id");
        JSONObject product;
        // An empty id creates a product; any other id edits an existing one.
        if (id.isEmpty()) {
            // Products are never removed, so the next number is always free.
            product = new JSONObject().put("id", "PRD-" + (products.length() + 1)).put("version", 0);
        } else {
            product = Ui.find(products, id);
            check(product.has("id"), "This product was not found. Refresh your catalog.");
            check(sellerId.equals(product.optString("sellerId")), "This product belongs to another store.");
            // expectedVersion must be present and equal the stored version, so a form opened
            // before any save or restock is refused.
            check(o.has("expectedVersion") && o.optInt("expectedVersion", -1) == product.optInt("version"),
                "This product changed since you opened it. Refresh it and review the changes before saving.");
        }
        // New and edited products alike must stay in the seller's own service area.
        check(seller.optString("locationId").equals(text(o, "locationId")),
            "List the product in your store's service area.");
        String name = required(o, "name", "Enter the product name.");
        long price = o.optLong("price"), points = o.optLong("pointsPerUnit");
        // Missing stock defaults to -1 and is refused, while zero stock is allowed.
        int stock = o.optInt("stock", -1);
        check(price > 0, "Enter a price above zero.");
        check(stock >= 0, "Stock must not be negative.");
        check(points >= 0 && points <= 1_000_000, "Points per unit must be from 0 to 1,000,000.");
        // Every listed field is overwritten, so an omitted text field becomes empty; each save
        // raises the version by one, so a new product starts at 1.
        product.put("locationId", text(o, "locationId")).put("sellerId", sellerId).put("name", name)
            .put("category", text(o, "category")).put("unit", text(o, "unit"))
            .put("description", text(o, "description")).put("art", text(o, "art")).put("price", price)
            .put("stock", stock).put("pointsPerUnit", points).put("active", o.optBoolean("active", true))
            .put("version", product.optInt("version") + 1);
        // A new product is appended only after all checks, so refused saves never use up its
        // number.
        if (id.isEmpty()) products.put(product);
        return product;
    }

    private static JSONObject assign(JSONObject store, String kind, String id, String centerId)
        throws JSONException {
        JSONObject member = Ui.find(store.getJSONArray(kind), id);
        // kind is the store array name, sellers or riders, which also picks the message.
        check(member.has("id"), "riders".equals(kind) ? "This rider was not found." : "This seller was not found.");
        JSONObject center = Ui.find(store.getJSONArray("centers"), centerId);
        // A center without an active field counts as active; it must exist and share the member's
        // service area.
        check(center.optBoolean("active", true) && center.has("id")
            && center.optString("locationId").equals(member.optString("locationId")),
            "Choose an active sorting center in the same service area.");
        // Any earlier center assignment is overwritten.
        return member.put("centerId", centerId);
    }

    /** Records a counted COD handover; the amount must be the order total to the centavo. */
    private static JSONObject receiveCash(JSONObject order, JSONObject o, String from, String to)
        throws JSONException {
        // Only a delivered order whose cash sits with from can move, so a repeated handover is
        // refused.
        check("delivered".equals(order.optString("status")) && from.equals(order.optString("codStatus")),
            "This cash handover is already recorded or not due yet. Refresh the order.");
        long total = order.getLong("total");
        // The entered amount is in hundredths: 12345 becomes the text 123.45 and goes to
        // OpsForm.countedAmount with the order total; its return value is unused here.
        OpsForm.countedAmount(BigDecimal.valueOf(o.optLong("amount"), 2).toPlainString(), total);
        String reference = required(o, "reference", "Enter the receipt reference.");
        // The transfer records the order total, not the entered amount.
        order.getJSONArray("cashTransfers").put(new JSONObject().put("from", from).put("to", to)
            .put("amount", total).put("reference", reference).put("at", now()));
        return order.put("codStatus", to);
    }

    /** The signed-in shopper's network in the shape ReferralUi.render reads. */
    private static Object referrals(JSONObject store) throws JSONException {
        JSONObject session = store.optJSONObject("session");
        JSONObject account = session == null ? null : account(store, session.optString("username"));
        if (account == null) return JSONObject.NULL;
        String username = account.getString("username");
        JSONArray levels = new JSONArray(), members = new JSONArray(), entries = new JSONArray();
        // The walk goes one tier per level: level 1 is everyone sponsored by this shopper, level 2
        // everyone sponsored by level 1, up to ten levels.
        Set<String> tier = Collections.singleton(username);
        for (int level = 1; level <= 10; level++) {
            Set<String> next = new HashSet<>();
            for (JSONObject member : list(store, "accounts")) {
                if (!tier.contains(member.optString("sponsor"))) continue;
                next.add(member.getString("username"));
                // Only direct recruits are listed by name; deeper levels report counts.
                if (level == 1) members.put(new JSONObject().put("username", member.getString("username")));
            }
            levels.put(new JSONObject().put("level", level).put("members", next.size())
                .put("earned", 0L).put("payable", 0L));
            tier = next;
        }
        long earned = 0, paid = 0;
        for (JSONObject entry : list(store, "referralLedger")) {
            if (!username.equals(entry.optString("username"))) continue;
            long amount = entry.optLong("amount");
            boolean isPaid = "paid".equals(entry.optString("status"));
            // An entry's level picks its row, so level 3 updates index 2; entries outside 1 to 10
            // still count in the overall totals.
            JSONObject level = levels.optJSONObject(entry.optInt("level") - 1);
            if (level != null) {
                level.put("earned", level.getLong("earned") + amount);
                // Per-level payable grows only by unpaid entries, matching payable = earned - paid
                // overall.
                if (!isPaid) level.put("payable", level.getLong("payable") + amount);
            }
            earned += amount;
            if (isPaid) paid += amount;
            entries.put(entry);
        }
        return new JSONObject().put("code", account.optString("referralCode"))
            .put("sponsor", account.optString("sponsor")).put("plan", store.getJSONObject("referralPlan"))
            .put("earned", earned).put("paid", paid).put("payable", earned - paid)
            .put("levels", levels).put("members", members).put("entries", entries);
    }

    private static JSONObject activeLocation(JSONObject store, String locationId) throws JSONException {
        JSONObject location = Ui.find(store.getJSONArray("locations"), locationId);
        // A location without an active field counts as active.
        check(location.has("id") && location.optBoolean("active", true), "Choose an available service area.");
        return location;
    }

    private static JSONObject order(JSONObject store, JSONObject o) throws JSONException {
        JSONObject order = Ui.find(store.getJSONArray("orders"), text(o, "orderId"));
        // Every order action starts here, so an unknown orderId is refused before any state check.
        check(order.has("id"), "This order was not found. Refresh your orders.");
        return order;
    }

    /** Changes stock by delta; the version moves too, so a seller's form opened before is refused as stale. */
    private static void restock(JSONObject product, int delta) throws JSONException {
        // Used with a negative delta at checkout and a positive one on cancellation.
        product.put("stock", product.optInt("stock") + delta).put("version", product.optInt("version") + 1);
    }

    private static String signedIn(JSONObject store) {
        JSONObject session = store.optJSONObject("session");
        // The stored JSONObject.NULL reads as null here, so a signed-out store is refused.
        check(session != null, "Sign in to continue.");
        return session.optString("username");
    }

    private static JSONObject account(JSONObject store, String username) throws JSONException {
        for (JSONObject account : list(store, "accounts")) {
            // An exact, case-sensitive match; callers lower-case entered names first.
            if (account.getString("username").equals(username)) return account;
        }
        return null;
    }

    private static JSONObject codeOwner(JSONObject store, String code) throws JSONException {
        for (JSONObject account : list(store, "accounts")) {
            // Case-sensitive, so entered codes are normalized by ReferralLinks.normalize before
            // this lookup.
            if (code.equals(account.optString("referralCode"))) return account;
        }
        return null;
    }

    private static boolean passwordMatches(String password, String stored) {
        // A stored value without a colon, as when the field is absent, never matches.
        int colon = stored.indexOf(':');
        if (colon < 0) return false;
        byte[] salt = Base64.getDecoder().decode(stored.substring(0, colon));
        // The whole "salt:key" text is rebuilt with the stored salt and compared with
        // MessageDigest.isEqual.
        return MessageDigest.isEqual(hash(password, salt).getBytes(StandardCharsets.UTF_8),
            stored.getBytes(StandardCharsets.UTF_8));
    }

    /** "salt:key", both Base64, with a PBKDF2-HMAC-SHA256 key of 20,000 rounds (the seed uses the same). */
    private static String hash(String password, byte[] salt) {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20000, 256)).getEncoded();
            // The salt comes first so passwordMatches can recover it from the text before the
            // colon.
            return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(key);
        } catch (GeneralSecurityException cause) {
            throw new IllegalStateException("Passwords cannot be checked on this phone.", cause);
        }
    }

    private static List<JSONObject> list(JSONObject parent, String key) throws JSONException {
        JSONArray array = parent.optJSONArray(key);
        // A missing array gives an empty list; an element that is not an object throws
        // JSONException.
        JSONObject[] items = new JSONObject[array == null ? 0 : array.length()];
        for (int i = 0; i < items.length; i++) items[i] = array.getJSONObject(i);
        // The list holds the live objects, so edits through it change the store itself.
        return Arrays.asList(items);
    }

    private static String text(JSONObject o, String key) {
        // Missing keys read as empty and surrounding spaces are dropped, so blank entries count as
        // empty.
        return o.optString(key).trim();
    }

    private static String required(JSONObject o, String key, String message) {
        String value = text(o, key);
        check(!value.isEmpty(), message);
        return value;
    }

    private static void check(boolean ok, String message) {
        // execute does not catch this, so the message reaches the caller and nothing is saved.
        if (!ok) throw new IllegalArgumentException(message);
    }

    private static String now() {
        // ISO-8601 text in UTC, ending in Z.
        return Instant.now().toString();
    }
}
