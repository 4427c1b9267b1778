/*
 * Wraps another repository for one of six fixed application roles: commands outside the role's
 * allow-list are rejected, requests are copied and may not carry role fields, and order advances
 * must name a stage the role may advance from that still matches the stored order. Snapshots are
 * copied and stripped per role, with the shopping role seeing only the signed-in user's orders.
 * Both paths hold LocalMallRepository.STORAGE_LOCK, so a stage check and the command it guards
 * cannot interleave with other work holding that lock.
 */
package com.tortavan.store;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Restricts the wrapped repository to one application's command vocabulary
 * and filters its snapshot down to what that application may see. It is not
 * an authentication mechanism. */
public final class AppRoleRepository implements MallRepository {
    /**
     * The constructor accepts only these six strings, so appRole is always one of them.
     */
    private static final Set<String> ROLES = new HashSet<>(Arrays.asList(
        "shopping", "seller", "delivery", "sorting", "branch", "company"));

    private final MallRepository delegate;
    private final String appRole;

    public AppRoleRepository(MallRepository delegate, String appRole) {
        if (delegate == null) throw new IllegalArgumentException("A repository is required.");
        if (!ROLES.contains(appRole)) {
            throw new IllegalArgumentException("Unknown application role.");
        }
        this.delegate = delegate;
        this.appRole = appRole;
    }

    @Override public JSONObject execute(String command, JSONObject request) {
        // The lock spans the check in validateStage and the delegate call, so the status read
        // there is still current when the command runs, for any writer using the same lock.
        synchronized (LocalMallRepository.STORAGE_LOCK) {
            if (!allows(command)) {
                throw forbidden();
            }

            // A null request becomes an empty object, and changes the delegate makes to the copy
            // do not reach the caller's object.
            JSONObject safeRequest = copy(request == null ? new JSONObject() : request);
            // The application role is fixed and cannot be set through a command field.
            if (safeRequest.has("role") || safeRequest.has("appRole")
                || safeRequest.has("activeRole")) {
                throw new IllegalArgumentException(
                    "The application role cannot be changed by a command.");
            }
            // Only the sorting and delivery roles may send advanceOrder, per allows.
            if ("advanceOrder".equals(command)) validateStage(safeRequest);
            return delegate.execute(command, safeRequest);
        }
    }

    @Override public JSONObject snapshot() {
        synchronized (LocalMallRepository.STORAGE_LOCK) {
        // Working on a copy lets fields be removed without altering the delegate's data.
        JSONObject full = copy(delegate.snapshot());
        boolean customer = "shopping".equals(appRole);
        boolean company = "company".equals(appRole);
        boolean seller = "seller".equals(appRole);
        try {
            // No application receives account records, per-user carts,
            // checkout keys or the order sequence.
            full.put("appRole", appRole);
            remove(full, "accounts", "userCarts", "checkoutKeys", "orderSequence");
            if (!company) {
                remove(full, "referralPlan", "referralLedger",
                    "referralFinancials");
            }
            if (!customer) {
                // Other roles still get these keys, as null or an empty object, instead of having
                // them missing.
                full.put("referrals", JSONObject.NULL);
                full.put("carts", new JSONObject());
                full.put("session", JSONObject.NULL);
            }

            // Settlement percentages remain private to the Company application.
            JSONArray locations = full.optJSONArray("locations");
            if (!company && locations != null) {
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject location = locations.optJSONObject(i);
                    if (location == null) continue;
                    remove(location, "feeMode", "commissionBps", "fixedFee");
                }
            }
            JSONObject session = full.optJSONObject("session");
            // For other roles the session was nulled above, so the username is empty, but the
            // filter below applies only to the shopping role.
            String customerUsername = session == null ? "" : session.optString("username");

            JSONArray visibleOrders = new JSONArray();
            JSONArray allOrders = full.optJSONArray("orders");
            if (allOrders != null) {
                for (int i = 0; i < allOrders.length(); i++) {
                    JSONObject order = allOrders.optJSONObject(i);
                    if (order == null) continue;
                    // The shopping role keeps only orders whose username equals the session's;
                    // with no session or an empty username it sees no orders at all.
                    if (customer && (customerUsername.isEmpty()
                        || !customerUsername.equals(order.optString("username")))) continue;
                    // Referral settlement details are visible only to the
                    // Company application.
                    if (!company) {
                        remove(order, "referralSnapshot",
                            "referralCommissionTotal", "companyNetAfterReferrals");
                    }
                    // Seller money fields are removed for every role except seller and company,
                    // both on the order and on each entry of sellerTotals.
                    if (!company && !seller) {
                        remove(order, "commission", "sellerNet", "feeSnapshot",
                            "payoutReference", "paidAt");
                        JSONArray sellerTotals = order.optJSONArray("sellerTotals");
                        if (sellerTotals != null) {
                            for (int t = 0; t < sellerTotals.length(); t++) {
                                JSONObject total = sellerTotals.optJSONObject(t);
                                if (total == null) continue;
                                remove(total, "commission", "sellerNet",
                                    "payoutReference", "paidAt");
                            }
                        }
                    }
                    // Cash transfers are hidden from the shopping app.
                    if (customer) remove(order, "cashTransfers");
                    visibleOrders.put(order);
                }
            }
            full.put("orders", visibleOrders);
            return full;
        } catch (JSONException cause) {
            // Put failures surface as IllegalStateException with the cause attached.
            throw new IllegalStateException("Cannot prepare this application's local data.", cause);
        }
        }
    }

    private boolean allows(String command) {
        // Every application may reset the demo data.
        if ("resetDemo".equals(command)) return true;
        // Each role has a fixed command list; anything else, including a null command, returns
        // false.
        switch (appRole) {
            case "shopping":
                return oneOf(command, "register", "login", "logout",
                    "addCart", "checkout", "cancelOrder");
            case "seller":
                return oneOf(command, "saveProduct", "advanceSeller");
            case "branch":
                return oneOf(command, "assignSeller", "assignRider");
            case "sorting":
                return oneOf(command, "advanceOrder", "remitRider");
            case "delivery":
                return "advanceOrder".equals(command);
            case "company":
                return oneOf(command, "saveFees", "saveReferralPlan",
                    "remitCenter", "paySeller", "payReferralCommission");
            default:
                return false;
        }
    }

    private void validateStage(JSONObject request) {
        Object expectedValue = request.opt("expectedStatus");
        // expectedStatus must be a non-empty string; a number or a missing value is rejected
        // before any lookup.
        if (!(expectedValue instanceof String)
            || ((String) expectedValue).isEmpty()) {
            throw new IllegalArgumentException("Refresh the order before confirming its next step.");
        }
        String expectedStatus = (String) expectedValue;
        // These are the only order stages each app may advance from.
        boolean sorting = "sorting".equals(appRole);
        // Sorting may advance only from ready or received, and delivery, the other role allowed
        // this command, only from packed or dispatched; a delivery request expecting ready is
        // refused as another app's action.
        if (!(sorting
            ? oneOf(expectedStatus, "ready", "received")
            : oneOf(expectedStatus, "packed", "dispatched"))) {
            throw forbidden();
        }
        JSONObject current = null;
        // Reads the delegate's unfiltered snapshot and takes the first order whose id equals the
        // request's orderId.
        JSONArray orders = delegate.snapshot().optJSONArray("orders");
        if (orders != null) {
            for (int i = 0; i < orders.length(); i++) {
                JSONObject candidate = orders.optJSONObject(i);
                if (candidate != null && candidate.optString("id")
                    .equals(request.optString("orderId"))) {
                    current = candidate;
                    break;
                }
            }
        }
        // A missing order or a status different from expectedStatus means the caller's view is
        // stale; expecting packed while the order is already dispatched is refused.
        if (current == null || !expectedStatus.equals(current.optString("status"))) {
            throw new IllegalArgumentException(
                "The order has already changed. Refresh it before continuing.");
        }
    }

    private IllegalArgumentException forbidden() {
        return new IllegalArgumentException(
            "This action belongs to another IRich WorldWide app.");
    }

    private static boolean oneOf(String value, String... options) {
        for (String option : options) {
            if (option.equals(value)) return true;
        }
        return false;
    }

    private static void remove(JSONObject object, String... names) {
        // JSONObject.remove ignores absent names, so each field list can be applied to any record.
        for (String name : names) object.remove(name);
    }

    private static JSONObject copy(JSONObject source) {
        try {
            // A deep copy so changes never reach the caller's object.
            return new JSONObject(source.toString());
        } catch (JSONException cause) {
            // Any failure here becomes an IllegalArgumentException, including when copying a
            // snapshot.
            throw new IllegalArgumentException("Invalid local command or snapshot.", cause);
        }
    }
}
