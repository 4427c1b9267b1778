package com.tortavan.store;

import android.content.Context;

import org.json.JSONObject;

/** SKELETON, to be replaced. */
final class AppUpdater {
    static AppUpdater get(Context context) { return new AppUpdater(); }
    JSONObject snapshot() { return new JSONObject(); }
    void check() { }
    void manualDownload() { }
    void setEnabled(boolean enabled) { }
    void snooze() { }
    void addListener(Runnable listener) { }
    void removeListener(Runnable listener) { }
}
