package com.tortavan.store;

import org.json.JSONObject;

/** Boundary for the store's data operations. */
public interface MallRepository {
    JSONObject snapshot();
    /**
     * Runs the named action with JSON options and returns a JSON result.
     */
    JSONObject execute(String action, JSONObject options);
}
