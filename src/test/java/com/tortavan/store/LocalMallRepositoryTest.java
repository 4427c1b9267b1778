/*
 * Exercises LocalMallRepository end to end through AppRoleRepository wrappers, one per app role,
 * reading results from snapshot JSON and refusals from IllegalArgumentException messages. Every
 * wrapper in a test is built on the same application Context, so a write made through one role
 * appears in the snapshots of every other role. The tests expect the seeded starting data: the
 * next order id is ORD-1004, the referral ledger holds two entries, and a reset brings back three
 * orders. The json, order, product and refused helpers at the bottom keep each step to one line.
 */
package com.tortavan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalMallRepositoryTest {
    /**
     * Service area id passed to every cart, checkout, fee and product call in these tests.
     */
    private static final String AREA = "loc-marikina";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The store as the app of that role creates it; all roles share this test's data. */
    private AppRoleRepository app(String role) {
        // A fresh repository is built on each call, yet the tests see shared state across roles,
        // so the data lives behind the Context and not in the repository object.
        return new AppRoleRepository(new LocalMallRepository(context), role);
    }

    @Test public void shopperOrderTravelsFromCartToSettledPayouts() throws Exception {
        AppRoleRepository shop = app("shopping");
        // Signs in as a seeded shopper only to read that account's referral code, which becomes
        // the sponsor code for the new account.
        shop.execute("login", json("username", "jose", "password", "demo1234"));
        String joseCode = shop.snapshot().getJSONObject("referrals").getString("code");
        shop.execute("logout", null);
        // After logout the snapshot has no referrals block, so referral data follows the session.
        assertTrue(shop.snapshot().isNull("referrals"));

        // Mixed-case username and a space-padded sponsor code: the next lines expect the username
        // lowercased and the sponsor resolved after trimming.
        shop.execute("register", json("username", "Lea", "password", "secret123",
            "displayName", "Lea Santos", "sponsorCode", " " + joseCode + " "));
        JSONObject lea = shop.snapshot();
        assertEquals("lea", lea.getJSONObject("session").getString("username"));
        assertEquals("jose", lea.getJSONObject("referrals").getString("sponsor"));
        assertFalse(lea.getJSONObject("referrals").getString("code").isEmpty());
        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-1", "quantity", 2));
        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-2", "quantity", 1));

        // clientKey makes checkout repeatable: the second checkout with the same body returns the
        // same id and still leaves a single order.
        JSONObject checkout = json("locationId", AREA, "clientKey", "cart-1", "recipient", "Lea Santos",
            "phone", "0917 555 0199", "address", "3 Ilang-Ilang St., Marikina");
        JSONObject placed = shop.execute("checkout", checkout);
        String id = placed.getString("id");
        assertEquals("ORD-1004", id);
        assertEquals(83000, placed.getLong("total"));
        assertEquals(8, placed.getLong("totalPoints"));
        // The shopper's copy of the order hides the fee and referral fields that the company view
        // exposes below.
        assertFalse(placed.has("commission") || placed.has("referralSnapshot"));
        assertEquals(id, shop.execute("checkout", checkout).getString("id"));
        JSONObject afterCheckout = shop.snapshot();
        assertEquals(1, afterCheckout.getJSONArray("orders").length());
        assertEquals(0, afterCheckout.getJSONObject("carts").length());
        // Checkout reserves stock at once: 2 units taken from the rice's stock leave 38.
        assertEquals(38, product(afterCheckout, "PRD-1").getInt("stock"));

        AppRoleRepository company = app("company");
        JSONObject order = order(company.snapshot(), id);
        // 10% of 83000 is 8300, and the seller keeps 83000 - 8300 = 74700.
        assertEquals(8300, order.getLong("commission"));
        assertEquals(74700, order.getLong("sellerNet"));
        // Level 1 is the direct sponsor at 1000. Level 2 is the sponsor's own sponsor, and a total
        // of 1500 leaves 500 for that level.
        JSONArray referral = order.getJSONArray("referralSnapshot");
        assertEquals("jose", referral.getJSONObject(0).getString("username"));
        assertEquals(1000, referral.getJSONObject(0).getLong("amount"));
        assertEquals("maria", referral.getJSONObject(1).getString("username"));
        assertEquals(1500, order.getLong("referralCommissionTotal"));
        // Company net is commission less referral payouts: 8300 - 1500 = 6800.
        assertEquals(6800, order.getLong("companyNetAfterReferrals"));

        AppRoleRepository seller = app("seller");
        // Each seller advances only its own part. After the first seller, the order stays placed
        // until the second seller is also ready.
        seller.execute("advanceSeller", json("orderId", id, "sellerId", "sel-rosa"));
        JSONObject sellerView = order(seller.snapshot(), id);
        assertEquals("placed", sellerView.getString("status"));
        assertEquals("Your items are ready", ProcessGuide.forOrder(sellerView, "seller", "sel-rosa").title);
        // With both sellers done, the order reaches ready, which is the expectedStatus sorting
        // uses next.
        seller.execute("advanceSeller", json("orderId", id, "sellerId", "sel-jun"));

        AppRoleRepository sorting = app("sorting"), delivery = app("delivery");
        // Each advanceOrder names the status it expects, which makes it a stale-screen check:
        // sorting moves ready→received→packed, then delivery moves packed→dispatched→delivered.
        sorting.execute("advanceOrder", json("orderId", id, "expectedStatus", "ready"));
        sorting.execute("advanceOrder", json("orderId", id, "expectedStatus", "received"));
        delivery.execute("advanceOrder", json("orderId", id, "expectedStatus", "packed"));
        delivery.execute("advanceOrder", json("orderId", id, "expectedStatus", "dispatched"));
        JSONObject delivered = order(sorting.snapshot(), id);
        assertEquals("delivered", delivered.getString("status"));
        // Cash on delivery is now held by the rider. The guide flags sorting as the next actor
        // because it must collect that cash.
        assertEquals("rider", delivered.getString("codStatus"));
        assertTrue(ProcessGuide.forOrder(delivered, "sorting", "").actionByThisApp);
        sorting.execute("remitRider", json("orderId", id, "amount", 83000, "reference", "SC-0501"));

        // The counted amount must equal the order total and be acknowledged; the refusal test
        // below checks both rules.
        company.execute("remitCenter", json("orderId", id, "amount", 83000, "reference", "CO-0502",
            "acknowledged", true));
        JSONObject received = company.snapshot();
        order = order(received, id);
        assertEquals("company", order.getString("codStatus"));
        assertEquals("pending", order.getString("payoutStatus"));
        JSONArray transfers = order.getJSONArray("cashTransfers");
        // cashTransfers keeps each handover in order: rider to sorting first, then sorting to
        // company, carrying the company's reference.
        assertEquals("sorting", transfers.getJSONObject(0).getString("to"));
        assertEquals("CO-0502", transfers.getJSONObject(1).getString("reference"));
        assertEquals("Review the seller payout", ProcessGuide.forOrder(order, "company", "").title);
        JSONArray ledger = received.getJSONArray("referralLedger");
        // Two seeded entries plus two new ones from this order's referral snapshot. They appear
        // once the company holds the cash, and index 2 is the direct sponsor's new entry.
        assertEquals(4, ledger.length());
        JSONObject joseEntry = ledger.getJSONObject(2);
        assertEquals(id, joseEntry.getString("orderId"));
        assertEquals("lea", joseEntry.getString("sourceUsername"));
        assertEquals("payable", joseEntry.getString("status"));

        company.execute("paySeller", json("orderId", id, "reference", "BANK-77"));
        company.execute("payReferralCommission", json("entryId", joseEntry.getString("id"), "reference", "GC-12"));
        JSONObject settled = company.snapshot();
        order = order(settled, id);
        assertEquals("paid", order.getString("payoutStatus"));
        // The payout reference is stored on each seller's total, not only on the order.
        assertEquals("BANK-77", order.getJSONArray("sellerTotals").getJSONObject(1).getString("payoutReference"));
        assertEquals("Seller payout recorded", ProcessGuide.forOrder(order, "company", "").title);
        JSONObject financials = settled.getJSONObject("referralFinancials");
        // earned sums every ledger entry while paid counts only the entry just paid; commission
        // adds this order's 8300 to the seeded orders' 5050.
        assertEquals(3000, financials.getLong("earned"));
        assertEquals(1000, financials.getLong("paid"));
        assertEquals(5050 + 8300, financials.getLong("commission"));

        // The shopper's own order view and the sponsor's network view.
        assertEquals("delivered", order(shop.snapshot(), id).getString("status"));
        // Signs in as the sponsor to view its network: 2000 earned less 1000 paid leaves 1000
        // payable.
        shop.execute("login", json("username", "jose", "password", "demo1234"));
        JSONObject network = shop.snapshot().getJSONObject("referrals");
        assertEquals(2000, network.getLong("earned"));
        assertEquals(1000, network.getLong("paid"));
        assertEquals(1000, network.getLong("payable"));
        assertTrue(network.getJSONObject("plan").getBoolean("enabled"));
        // One row per plan level; saveReferralPlan insists on exactly 10 amounts.
        assertEquals(10, network.getJSONArray("levels").length());
        // The sponsor has two direct invitees, and the new account is listed second.
        assertEquals(2, network.getJSONArray("levels").getJSONObject(0).getInt("members"));
        assertEquals("lea", network.getJSONArray("members").getJSONObject(1).getString("username"));
        JSONArray entries = network.getJSONArray("entries");
        // The latest entry is the one paid with reference GC-12.
        JSONObject latest = entries.getJSONObject(entries.length() - 1);
        assertEquals("paid", latest.getString("status"));
        assertEquals("GC-12", latest.getString("payoutReference"));
        // Maria's second level holds both of Jose's invites.
        shop.execute("login", json("username", "maria", "password", "demo1234"));
        assertEquals(2, shop.snapshot().getJSONObject("referrals").getJSONArray("levels")
            .getJSONObject(1).getInt("members"));
    }

    @Test public void refusedCommandsExplainThemselvesAndChangeNothing() throws Exception {
        // Four roles share one data set, so each refusal can be checked against state that the
        // others can see.
        AppRoleRepository shop = app("shopping"), seller = app("seller"), sorting = app("sorting"),
            company = app("company");
        // Fee settings belong to the company role, so the shopping app is refused whatever the
        // payload.
        assertEquals("This action belongs to another IRich WorldWide app.",
            refused(shop, "saveFees", json("locationId", AREA, "feeMode", "fixed")));
        assertEquals("The username or password is incorrect.",
            refused(shop, "login", json("username", "ana", "password", "wrong-one")));
        assertEquals("That sponsor code is not recognized. Check it or leave it empty.",
            refused(shop, "register", json("username", "newbie", "password", "secret123",
                "displayName", "New", "sponsorCode", "NOPE99")));
        // A malformed code normalizes to none, but is refused rather than silently dropped.
        assertEquals("That sponsor code is not recognized. Check it or leave it empty.",
            refused(shop, "register", json("username", "newbie", "password", "secret123",
                "displayName", "New", "sponsorCode", "x!")));
        // Taken even though the case differs from the seeded lowercase account, so the uniqueness
        // check runs after lowercasing.
        assertEquals("That username is already taken.", refused(shop, "register",
            json("username", "Ana", "password", "secret123", "displayName", "Ana")));
        // A guest cannot check out, even with a full delivery payload.
        assertEquals("Sign in to continue.", refused(shop, "checkout", json("locationId", AREA,
            "clientKey", "k", "recipient", "R", "phone", "1", "address", "A")));

        // Stale product version, then a save with the current one.
        JSONObject rice = product(seller.snapshot(), "PRD-1");
        // expectedVersion one below the current version makes the save stale.
        JSONObject edit = json("id", "PRD-1", "locationId", AREA, "sellerId", "sel-rosa",
            "name", "Dinorado Rice 5 kg", "category", "Grocery", "unit", "sack", "art", "rice",
            "price", 33000, "stock", 40, "pointsPerUnit", 3, "active", true,
            "expectedVersion", rice.getInt("version") - 1);
        assertEquals("This product changed since you opened it. Refresh it and review the changes before saving.",
            refused(seller, "saveProduct", edit));
        // With the current version the save goes through and bumps the version by exactly one.
        edit.put("expectedVersion", rice.getInt("version"));
        assertEquals(rice.getInt("version") + 1, seller.execute("saveProduct", edit).getInt("version"));
        // put changes edit in place, so this retry differs only in sellerId, and a seller that
        // does not own the product is refused.
        assertEquals("This product belongs to another store.",
            refused(seller, "saveProduct", edit.put("sellerId", "sel-jun")));

        // Wrong stages: ORD-1003 is ready, ORD-1002 waits for the company's cash receipt.
        assertEquals("The order has already changed. Refresh it before continuing.",
            refused(seller, "advanceSeller", json("orderId", "ORD-1003", "sellerId", "sel-jun")));
        // ORD-1003 has not been delivered, so there is no rider cash to hand over yet.
        assertEquals("This cash handover is already recorded or not due yet. Refresh the order.",
            refused(sorting, "remitRider", json("orderId", "ORD-1003", "amount", 25000, "reference", "X")));
        // The packed step belongs to the delivery app (see the main flow), so sorting is refused
        // on role, not on status.
        assertEquals("This action belongs to another IRich WorldWide app.",
            refused(sorting, "advanceOrder", json("orderId", "ORD-1003", "expectedStatus", "packed")));
        assertEquals("Seller payouts wait until the company has received this order's cash.",
            refused(company, "paySeller", json("orderId", "ORD-1002", "reference", "B-1")));

        // Counted cash must match the total and be acknowledged.
        JSONObject remit = json("orderId", "ORD-1002", "amount", 32999, "reference", "CO-9",
            "acknowledged", true);
        // 32999 is one short of 33000, and the message shows the total as ₱330.00, so amounts are
        // counted in hundredths.
        assertTrue(refused(company, "remitCenter", remit).startsWith("The counted amount must match ₱330.00."));
        assertEquals("Confirm that you counted this remittance before recording it.",
            refused(company, "remitCenter", remit.put("amount", 33000).put("acknowledged", false)));
        // Both refusals left the cash with sorting and the ledger at its two seeded entries.
        assertEquals("sorting", order(company.snapshot(), "ORD-1002").getString("codStatus"));
        assertEquals(2, company.snapshot().getJSONArray("referralLedger").length());
        company.execute("remitCenter", remit.put("acknowledged", true));
        // Repeating an accepted remittance is refused, so a double tap cannot record cash twice.
        assertEquals("This cash handover is already recorded or not due yet. Refresh the order.",
            refused(company, "remitCenter", remit));
        // REF-3 is paid once, and a second payout with a new reference is refused.
        company.execute("payReferralCommission", json("entryId", "REF-3", "reference", "GC-1"));
        assertEquals("This commission payout is already recorded.", refused(company, "payReferralCommission",
            json("entryId", "REF-3", "reference", "GC-2")));

        // Branch connects only to an active center of the same area.
        AppRoleRepository branch = app("branch");
        assertEquals("Choose an active sorting center in the same service area.",
            refused(branch, "assignRider", json("riderId", "rdr-paolo", "centerId", "ctr-marikina")));
        // The branch accepts this center; the snapshot shows the rider now linked to it.
        branch.execute("assignRider", json("riderId", "rdr-paolo", "centerId", "ctr-antipolo"));
        assertEquals("ctr-antipolo", Ui.find(branch.snapshot().getJSONArray("riders"), "rdr-paolo")
            .getString("centerId"));
    }

    @Test public void cancellingReleasesReservedStockAndStalesOpenProductForms() throws Exception {
        AppRoleRepository shop = app("shopping"), seller = app("seller");
        // The version is taken before checkout so that the form counts as opened before the
        // reservation.
        int version = product(seller.snapshot(), "PRD-5").getInt("version");
        shop.execute("login", json("username", "maria", "password", "demo1234"));
        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-5", "quantity", 3));
        String id = shop.execute("checkout", json("locationId", AREA, "clientKey", "c-9", "recipient", "Maria",
            "phone", "0917", "address", "Marikina")).getString("id");
        // Reserving 3 of 8 units leaves 5.
        assertEquals(5, product(shop.snapshot(), "PRD-5").getInt("stock"));
        // The reservation bumped the product's version, so a form opened before the checkout is
        // stale even though nobody edited it.
        assertEquals("This product changed since you opened it. Refresh it and review the changes before saving.",
            refused(seller, "saveProduct", json("id", "PRD-5", "locationId", AREA, "sellerId", "sel-jun",
                "name", "Woven Market Bag", "price", 25000, "stock", 8, "expectedVersion", version)));

        // Another shopper cannot cancel it; its owner can, once.
        shop.execute("login", json("username", "ana", "password", "demo1234"));
        // Another shopper's order reads as not found, which hides that it exists.
        assertEquals("This order was not found.", refused(shop, "cancelOrder", json("orderId", id)));
        shop.execute("login", json("username", "maria", "password", "demo1234"));
        assertEquals("cancelled", shop.execute("cancelOrder", json("orderId", id)).getString("status"));
        // Cancelling returns the 3 reserved units: 5 + 3 = 8.
        assertEquals(8, product(shop.snapshot(), "PRD-5").getInt("stock"));
        // The already cancelled order cannot be cancelled again, and the refusal gives this
        // message.
        assertEquals("This order can no longer be cancelled. Its sellers have finished preparing it.",
            refused(shop, "cancelOrder", json("orderId", id)));
    }

    @Test public void cartLinesAreCappedAndFollowTheSignedInShopper() throws Exception {
        AppRoleRepository shop = app("shopping");
        // Capped by stock (8), then nothing more, then removing everything drops the line.
        assertEquals(8, shop.execute("addCart", json("locationId", AREA, "productId", "PRD-5", "quantity", 20))
            .getInt("PRD-5"));
        assertEquals("No more of this product can be added to your cart.",
            refused(shop, "addCart", json("locationId", AREA, "productId", "PRD-5", "quantity", 1)));
        // A negative quantity takes units off the line; at zero the line goes, and the area's
        // empty cart goes with it.
        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-5", "quantity", -8));
        assertEquals(0, shop.snapshot().getJSONObject("carts").length());
        assertEquals("This product is not offered in this area.",
            refused(shop, "addCart", json("locationId", AREA, "productId", "PRD-6", "quantity", 1)));
        // Capped by the 999-unit line limit when stock is larger.
        app("seller").execute("saveProduct", json("locationId", AREA, "sellerId", "sel-rosa", "name", "Salt",
            "unit", "pack", "art", "bag", "price", 2000, "stock", 5000));
        assertEquals(999, shop.execute("addCart", json("locationId", AREA, "productId", "PRD-7",
            "quantity", 1500)).getInt("PRD-7"));
        // Empties the line again so only the guest's next item is carried into the merge.
        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-7", "quantity", -999));

        // The guest's line joins Ana's cart; logout keeps Ana's cart for her next sign-in.
        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-3", "quantity", 2));
        shop.execute("login", json("username", "ana", "password", "demo1234"));
        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-4", "quantity", 1));
        // Logout hides the account's cart from the now-guest session without deleting it.
        shop.execute("logout", new JSONObject());
        assertEquals(0, shop.snapshot().getJSONObject("carts").length());
        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-3", "quantity", 1));
        shop.execute("login", json("username", "ana", "password", "demo1234"));
        JSONObject cart = shop.snapshot().getJSONObject("carts").getJSONObject(AREA);
        // 2 guest units merged at the first sign-in, plus 1 merged at the second, gives 3; the
        // line added while signed in stays at 1.
        assertEquals(3, cart.getInt("PRD-3"));
        assertEquals(1, cart.getInt("PRD-4"));
    }

    @Test public void feesAndReferralAmountsAreFrozenOnTheOrder() throws Exception {
        AppRoleRepository shop = app("shopping"), company = app("company");
        // Fixed mode: commissionBps and fixedFee are both sent, and fixedFee sets the charge that
        // the expected commission follows.
        company.execute("saveFees", json("locationId", AREA, "feeMode", "fixed", "commissionBps", 1000,
            "fixedFee", 5000));
        shop.execute("login", json("username", "ana", "password", "demo1234"));
        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-4", "quantity", 1));
        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-2", "quantity", 1));
        String first = shop.execute("checkout", json("locationId", AREA, "clientKey", "f-1", "recipient", "Ana",
            "phone", "0917", "address", "Marikina")).getString("id");
        // Changing fees and turning off the referral plan after the first checkout tests that the
        // order froze the old settings.
        company.execute("saveFees", json("locationId", AREA, "feeMode", "percent", "commissionBps", 500,
            "fixedFee", 0));
        company.execute("saveReferralPlan", json("enabled", false, "amounts",
            new JSONArray("[1,1,1,1,1,1,1,1,1,1]")));

        // The fixed fee stops at a seller's part: 4,500 for Rosa's soap, 5,000 for Jun's coffee.
        JSONObject order = order(company.snapshot(), first);
        assertEquals("fixed", order.getJSONObject("feeSnapshot").getString("feeMode"));
        assertEquals(9500, order.getLong("commission"));
        // The referral total stays at the plan's amounts from checkout time, not the all-ones plan
        // saved after it.
        assertEquals(1500, order.getLong("referralCommissionTotal"));

        shop.execute("addCart", json("locationId", AREA, "productId", "PRD-2", "quantity", 1));
        String second = shop.execute("checkout", json("locationId", AREA, "clientKey", "f-2", "recipient", "Ana",
            "phone", "0917", "address", "Marikina")).getString("id");
        order = order(company.snapshot(), second);
        // Under percent mode at 500 basis points (5%), 900 is 5% of 18000.
        assertEquals(900, order.getLong("commission"));
        // With the plan turned off at checkout, the order records no referral levels.
        assertEquals(0, order.getJSONArray("referralSnapshot").length());
        assertEquals("Enter an amount for each of the 10 levels.", refused(company, "saveReferralPlan",
            json("enabled", true, "amounts", new JSONArray("[1,2]"))));

        // A reset from a non-company role restores the seed data: three orders, the seeded fee
        // mode, and no session.
        app("delivery").execute("resetDemo", null);
        JSONObject reset = company.snapshot();
        assertEquals(3, reset.getJSONArray("orders").length());
        assertEquals("percent", Ui.find(reset.getJSONArray("locations"), AREA).getString("feeMode"));
        assertTrue(shop.snapshot().isNull("session"));
    }

    /**
     * The command must throw IllegalArgumentException; its message is returned for comparison. Any
     * other exception propagates, and success fails the test.
     */
    private static String refused(MallRepository repository, String command, JSONObject payload) {
        try {
            repository.execute(command, payload);
        } catch (IllegalArgumentException refusal) {
            return refusal.getMessage();
        }
        fail(command + " was accepted");
        // Unreachable because fail throws, but needed to compile.
        return null;
    }

    private static JSONObject order(JSONObject snapshot, String id) {
        return Ui.find(snapshot.optJSONArray("orders"), id);
    }

    private static JSONObject product(JSONObject snapshot, String id) {
        return Ui.find(snapshot.optJSONArray("products"), id);
    }

    /**
     * Takes key, value pairs in turn, so an odd argument count fails on the missing value.
     * JSONException becomes AssertionError, which lets callers skip the checked exception.
     */
    private static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
            return object;
        } catch (JSONException cause) {
            throw new AssertionError(cause);
        }
    }
}
