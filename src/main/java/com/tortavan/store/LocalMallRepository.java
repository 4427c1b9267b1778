package com.tortavan.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** SKELETON, to be replaced. */
final class LocalMallRepository implements MallRepository {
    static final Object STORAGE_LOCK = new Object();

    LocalMallRepository(Context context) { }

    static boolean writePreference(SharedPreferences preferences, String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) editor.remove(key); else editor.putString(key, value);
        return editor.commit();
    }

    @Override public JSONObject snapshot() { return new JSONObject(); }

    @Override public JSONObject execute(String action, JSONObject options) { throw new UnsupportedOperationException(action); }
}
