/*
 * Stores one checkout draft as JSON per customer and cart in SharedPreferences, under keys of the
 * form checkout-draft:customer:cart. All writes go through LocalMallRepository.writePreference.
 */
package com.tortavan.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class CheckoutDrafts {
    private final SharedPreferences preferences;

    CheckoutDrafts(Context context) {
        preferences = context.getSharedPreferences("mall-live-ui", Context.MODE_PRIVATE);
    }

    private String key(String customerId, String cartId) {
        return "checkout-draft:" + customerId + ":" + cartId;
    }

    /**
     * Empty ids, a missing entry or unparseable text all give an empty object.
     */
    JSONObject load(String customerId, String cartId) {
        if (customerId.isEmpty() || cartId.isEmpty()) return new JSONObject();
        try { return new JSONObject(preferences.getString(key(customerId, cartId), "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    boolean save(String customerId, String cartId, JSONObject draft) {
        if (customerId.isEmpty() || cartId.isEmpty()) return false;
        return replace(key(customerId, cartId), draft.toString());
    }

    private boolean replace(String key, String value) {
        return LocalMallRepository.writePreference(preferences, key, value);
    }

    boolean clear(String customerId, String cartId) {
        // Writes null through the shared writer. Unlike load and save, this method does not check
        // the ids.
        return replace(key(customerId, cartId), null);
    }

    /**
     * Removes by prefix, so drafts for every customer and cart go while other keys in the file
     * stay. The result of each write is ignored.
     */
    void clearAll() {
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("checkout-draft:")) replace(key, null);
        }
    }
}
