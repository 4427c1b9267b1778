package com.tortavan.store;

import android.app.Activity;

import java.util.function.Consumer;

import org.json.JSONObject;

/** SKELETON, to be replaced. */
public final class MallActivity extends Activity {
    void submitCommand(String command, JSONObject payload, Consumer<JSONObject> done, Consumer<String> failed) { }
}
