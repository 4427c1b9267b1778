package com.tortavan.store;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/** SKELETON, to be replaced. */
final class RemoteMallRepository implements MallRepository {
    RemoteMallRepository(Context context, String baseUrl) { }

    String token() { return ""; }

    String baseUrl() { return ""; }

    byte[] imageBytes(String url) throws IOException { throw new IOException(url); }

    static byte[] read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
        return output.toByteArray();
    }

    @Override public JSONObject snapshot() { return new JSONObject(); }

    @Override public JSONObject execute(String action, JSONObject options) { throw new UnsupportedOperationException(action); }
}
