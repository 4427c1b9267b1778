/*
 * Builds five readiness checks for one location from a JSON snapshot, always in the same order:
 * centers, sellers, riders, team access and products. Active centers in the location are found
 * first. Sellers and riders count only if their centerId is one of those centers, and products
 * count only if their seller counted. A missing array is treated as empty, and rows without
 * "active" count as active.
 */
package com.tortavan.store;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Derives setup readiness checks for one location from the operational snapshot. */
final class ServiceSetupGuide {
    /**
     * section is the key passed along with each check; complete tells whether that requirement is
     * met.
     */
    static final class Check {
        final String title; final String detail; final String section; final boolean complete;
        Check(String title, String detail, String section, boolean complete) { this.title = title; this.detail = detail; this.section = section; this.complete = complete; }
    }

    static List<Check> forLocation(JSONObject data, String locationId) {
        List<Check> checks = new ArrayList<>();
        // A null parent set means centers are not filtered by centerId.
        Set<String> centers = activeLocalIds(data.optJSONArray("centers"), locationId, null);
        Set<String> sellers = activeLocalIds(data.optJSONArray("sellers"), locationId, centers);
        Set<String> riders = activeLocalIds(data.optJSONArray("riders"), locationId, centers);
        int orderableProducts = 0; JSONArray products = data.optJSONArray("products");
        if (products != null) {
            for (int index = 0; index < products.length(); index++) {
                JSONObject product = products.optJSONObject(index);
                // A product counts only if it is in this location, active, has stock above zero
                // and belongs to a connected seller.
                if (product != null && locationId.equals(product.optString("locationId")) && product.optBoolean("active", true)
                        && product.optInt("stock") > 0 && sellers.contains(product.optString("sellerId"))) orderableProducts++;
            }
        }

        checks.add(new Check("Sorting centers", centers.size() + " active center(s) in this area.", "centers", !centers.isEmpty()));
        checks.add(new Check("Connected sellers", sellers.size() + " active seller(s) connected to an active center in this area.", "sellers", !sellers.isEmpty()));
        checks.add(new Check("Connected riders", riders.size() + " active rider(s) connected to an active center in this area.", "riders", !riders.isEmpty()));
        // Team access also requires every counted center, seller and rider id to be linked from an
        // approved account; empty groups fail before any account scan.
        boolean teamReady = !centers.isEmpty() && !sellers.isEmpty() && !riders.isEmpty()
                && assigned(data.optJSONArray("accounts"), locationId, "sorting", "centerId", centers)
                && assigned(data.optJSONArray("accounts"), locationId, "seller", "sellerId", sellers)
                && assigned(data.optJSONArray("accounts"), locationId, "delivery", "riderId", riders);
        checks.add(new Check("Team access", teamReady ? "Each active center, seller, and rider above has an assigned account." : "Review Team so each active center, seller, and rider has an approved account and the correct area.", "team", teamReady));
        checks.add(new Check("Products ready to order", orderableProducts + " published product(s) have stock at a connected seller. Seller accounts manage the catalog.", "products", orderableProducts > 0));
        return checks;
    }

    /**
     * Rows that are null or have an empty id are skipped, and duplicate ids collapse into one
     * entry.
     */
    private static Set<String> activeLocalIds(JSONArray rows, String locationId, Set<String> requiredParentIds) {
        Set<String> ids = new HashSet<>();
        if (rows == null) return ids;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index); String id = row == null ? "" : row.optString("id");
            if (id.isEmpty() || !row.optBoolean("active", true) || !locationId.equals(row.optString("locationId"))) continue;
            if (requiredParentIds == null || requiredParentIds.contains(row.optString("centerId"))) ids.add(id);
        }
        return ids;
    }

    /**
     * Succeeds only when each required id is covered by an active account that has the role and
     * the location. Given sellers {s1, s2} and an account covering only s1, it returns false;
     * accounts for ids outside the set are ignored.
     */
    private static boolean assigned(JSONArray accounts, String locationId, String role, String idField, Set<String> requiredIds) {
        Set<String> assigned = new HashSet<>();
        // With no accounts array, this is true only when requiredIds is empty.
        if (accounts == null) return assigned.containsAll(requiredIds);
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject account = accounts.optJSONObject(index);
            if (account == null || !account.optBoolean("active", true) || !has(account.optJSONArray("roles"), role)) continue;
            if (has(account.optJSONArray("locationIds"), locationId) && requiredIds.contains(account.optString(idField))) assigned.add(account.optString(idField));
        }
        return assigned.containsAll(requiredIds);
    }

    private static boolean has(JSONArray values, String wanted) {
        if (values == null) return false;
        // Entries are compared through optString, so non-string entries are compared by their
        // string form.
        for (int index = 0; index < values.length(); index++) if (wanted.equals(values.optString(index))) return true;
        return false;
    }
}
