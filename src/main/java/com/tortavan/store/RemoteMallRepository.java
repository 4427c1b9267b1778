/*
 * Talks to the store over HttpURLConnection, with every JSON call going through send, which opens
 * a connection, writes an optional body, reads a size-capped reply and turns error statuses into
 * exceptions. The token field is state shared by all calls. A successful login or register stores
 * it through remember, while logout and any 401 reply clear it through forget. open attaches the
 * token to a request only when the call is signed and a token is present. Photo downloads use the
 * same connection setup but are never signed.
 */
package com.tortavan.store;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live company-direct store over HTTP: GET {base}/snapshot, POST {base}/commands/{action} with
 * JSON options, POST {base}/products/{id}/photos with JPEG bytes. The signed-in session (token and
 * session JSON) is kept encrypted in AuthVault, so a restart stays signed in.
 */
final class RemoteMallRepository implements MallRepository {
    /**
     * Reply size caps: 4 × 1024 × 1024 = 4,194,304 bytes for JSON and twice that for photos.
     */
    private static final int MAX_JSON_BYTES = 4 * 1024 * 1024;
    private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;
    private final AuthVault vault;
    private final String baseUrl;
    // Image workers read the token while a command may be changing it.
    private volatile String token;

    RemoteMallRepository(Context context, String baseUrl) {
        vault = new AuthVault(context);
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        // A missing "token" key reads as an empty string, which open treats as signed out.
        token = vault.read().optString("token");
    }

    String token() { return token; }

    String baseUrl() { return baseUrl; }

    // Product photos are public catalog images, so the session is not sent with them.
    byte[] imageBytes(String url) throws IOException {
        HttpURLConnection connection = open(url, "GET", false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Photo unavailable (HTTP " + connection.getResponseCode() + ")");
            }
            try (InputStream input = connection.getInputStream()) {
                return read(input, MAX_IMAGE_BYTES);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The size is checked before each write, so the buffer never grows past maxBytes. A stream of
     * exactly maxBytes is accepted, and one byte more throws.
     */
    static byte[] read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) {
            if (output.size() + count > maxBytes) throw new IOException("This file is too large.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    @Override public JSONObject snapshot() {
        return send("GET", "/snapshot", null, null, true);
    }

    @Override public JSONObject execute(String action, JSONObject options) {
        // Signing in starts a new session, so a stored one (perhaps ended on the store) is not sent.
        boolean signIn = "login".equals(action) || "register".equals(action);
        // A null options object is sent as "{}".
        byte[] body = (options == null ? new JSONObject() : options).toString().getBytes(StandardCharsets.UTF_8);
        try {
            JSONObject result = send("POST", "/commands/" + Uri.encode(action), "application/json", body, !signIn);
            // remember runs only if send returned, so a failed sign-in leaves the previous token
            // and vault untouched.
            if (signIn) remember(result);
            return result;
        } finally {
            // Signing out always ends the session on this device, even when the store cannot be
            // told.
            if ("logout".equals(action)) forget();
        }
    }

    /** Uploads a photo made by ProductImages.prepareJpeg (staff only); answers the product. */
    JSONObject uploadPhoto(String productId, byte[] jpeg) {
        return send("POST", "/products/" + Uri.encode(productId) + "/photos", "image/jpeg", jpeg, true);
    }

    private void remember(JSONObject result) {
        String issued = result.optString("token");
        if (issued.isEmpty()) throw new IllegalStateException("The store did not start a session. Try again.");
        try {
            vault.save(new JSONObject().put("token", issued).put("session", result.optJSONObject("session")));
        } catch (Exception error) {
            throw new IllegalStateException("Secure session storage is unavailable.", error);
        }
        // The in-memory token changes only after the vault save succeeds, so memory and storage do
        // not disagree.
        token = issued;
    }

    private void forget() {
        token = "";
        vault.clear();
    }

    private JSONObject send(String method, String path, String type, byte[] body, boolean signed) {
        try {
            HttpURLConnection connection = open(baseUrl + path, method, signed);
            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", type);
                    try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                }
                int status = connection.getResponseCode();
                // Error statuses carry their body on the error stream, which can be null, hence
                // the null check below.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String text = "";
                if (stream != null) try (InputStream input = stream) {
                    text = new String(read(input, MAX_JSON_BYTES), StandardCharsets.UTF_8);
                }
                // Any status below 400 must carry a JSON object. An empty body makes the
                // JSONObject constructor throw, which is reported below as an unreadable answer.
                if (status < 400) return new JSONObject(text);
                String message = errorMessage(text);
                // The store no longer knows this session (it ended or expired), so drop it here too.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) forget();
                // Any 4xx status becomes IllegalArgumentException with the store's "error" text;
                // for example, 404 with {"error":"No such product"} yields "No such product".
                // Statuses of 500 and above become IllegalStateException.
                if (status < 500) throw new IllegalArgumentException(message.isEmpty() ? "The store refused this request." : message);
                throw new IllegalStateException("The store is having a problem (HTTP " + status + "). Try again later.");
            } finally {
                connection.disconnect();
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot reach the store. Check your connection and try again.", error);
        } catch (JSONException error) {
            throw new IllegalStateException("The store sent an answer this app cannot read.", error);
        }
    }

    /**
     * Returns an empty string for a non-JSON body or one without an "error" field.
     */
    private static String errorMessage(String text) {
        try {
            return new JSONObject(text).optString("error");
        } catch (JSONException unreadable) {
            return "";
        }
    }

    private HttpURLConnection open(String url, String method, boolean signed) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-App-Role", BuildConfig.APP_ROLE);
        // The volatile field is read once, so the bearer header and the fingerprint come from the
        // same token even if another thread changes it meanwhile.
        String current = token;
        if (signed && !current.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + current);
            connection.setRequestProperty("X-Request-Fingerprint", vault.fingerprint(current));
        }
        return connection;
    }
}
