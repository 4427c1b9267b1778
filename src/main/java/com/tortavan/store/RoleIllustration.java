/*
 * Adds a decorative role illustration to a layout and fills it with a bitmap, either straight from
 * a shared byte-bounded cache or from a background decode of a bundled PNG asset. add() builds and
 * attaches the view on the calling thread, and at that point unknown roles are hidden. On a cache
 * miss, decoding runs on one daemon thread, and the result is cached and posted back to the main
 * thread. The view is updated only if it still exists and still carries the tag for that role.
 */
package com.tortavan.store;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes app-owned role illustrations off the main thread and keeps recently shown art in a small
 * bounded LRU cache.
 */
public final class RoleIllustration {
    /**
     * Longest decoded side allowed; a 3000x2000 asset gets inSampleSize 4 and decodes to 750x500.
     */
    private static final int MAX_SIDE = 1024;
    /**
     * Cache size is counted in allocated bytes via sizeOf, so one 1024x1024 ARGB_8888 bitmap
     * (4,194,304 bytes) fills the whole budget.
     */
    private static final int CACHE_BYTES = 4 * 1024 * 1024;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs decodes one at a time, in the order they were queued; as a daemon
     * thread it does not keep the process alive.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "irich-role-art");
        thread.setDaemon(true);
        return thread;
    });
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(CACHE_BYTES) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };

    private RoleIllustration() {}

    public static ImageView add(LinearLayout parent, String role, int heightDp) {
        Context context = parent.getContext();
        // Clamps the requested height to 96..240 dp, so 60 becomes 96 and 300 becomes 240.
        int safeHeight = Math.max(96, Math.min(240, heightDp));
        ResponsiveImageView image = new ResponsiveImageView(context, 72, safeHeight, 1.5f);
        image.setImageCornerRadiusDp(16);
        // The background callback compares against this tag, so a view later retagged for another
        // role is left alone.
        image.setTag("role-illustration-" + role);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        image.setContentDescription(null);
        image.setFocusable(false);
        image.setClickable(false);
        image.setBackground(Ui.bg(context, Ui.IMAGE_SURFACE, 20));
        image.setClipToOutline(true); image.setPadding(Ui.dp(context, 6), Ui.dp(context, 6), Ui.dp(context, 6), Ui.dp(context, 6));
        // Width is capped at 1.5 times the clamped height, for example 160 dp high gives a 240 dp
        // maximum width.
        int width = Math.round(safeHeight * 1.5f); image.setMaxWidth(Ui.dp(context, width));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL; parent.addView(image, params);
        // An unknown role still gets an attached view, but it is GONE, and no decode or asset
        // lookup happens.
        if (!knownRole(role)) { image.setVisibility(View.GONE); return image; }
        Bitmap cached = CACHE.get(role);
        if (cached != null) { image.setImageBitmap(cached); return image; }
        // INVISIBLE keeps the view's layout space while decoding; GONE is used only if decoding
        // fails.
        image.setVisibility(View.INVISIBLE);
        WeakReference<ImageView> target = new WeakReference<>(image);
        // The background task captures only the AssetManager, the role and a weak reference, never
        // the view itself.
        AssetManager assets = context.getApplicationContext().getAssets();
        DECODER.execute(() -> {
            // Checks the cache again, because an earlier queued task for the same role may have
            // filled it by now.
            Bitmap bitmap = CACHE.get(role);
            // A failed decode is not cached, so a later call for that role tries again.
            if (bitmap == null) { bitmap = decode(assets, role); if (bitmap != null) CACHE.put(role, bitmap); }
            Bitmap result = bitmap;
            MAIN.post(() -> {
                ImageView view = target.get();
                if (view == null || !("role-illustration-" + role).equals(view.getTag())) return;
                // No bitmap means the asset was missing or unreadable, so the view is collapsed.
                if (result == null) view.setVisibility(View.GONE);
                else { view.setImageBitmap(result); view.setVisibility(View.VISIBLE); }
            });
        });
        return image;
    }

    /**
     * Fixed allowlist of roles; only these names are turned into an asset path.
     */
    private static boolean knownRole(String role) {
        return "shopping".equals(role) || "seller".equals(role) || "delivery".equals(role)
                || "sorting".equals(role) || "branch".equals(role) || "company".equals(role);
    }

    /**
     * Does a bounds-only pass to read the dimensions, then reopens the stream for the real decode,
     * because the first pass consumes it.
     */
    private static Bitmap decode(AssetManager assets, String role) {
        String path = "illustrations/" + role + ".png";
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        // try-with-resources closes the asset stream on every path.
        try (InputStream input = assets.open(path)) { BitmapFactory.decodeStream(input, null, bounds); }
        catch (IOException | RuntimeException ignored) { return null; }
        // A zero or negative size means the bounds pass could not parse the image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled off, pixel size does not depend on screen density; inSampleSize then
        // doubles until both sides fit MAX_SIDE.
        options.inScaled = false; options.inPreferredConfig = Bitmap.Config.ARGB_8888; options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > MAX_SIDE || bounds.outHeight / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
        // Downsample by powers of two so neither decoded side exceeds MAX_SIDE.
        try (InputStream input = assets.open(path)) { Bitmap bitmap = BitmapFactory.decodeStream(input, null, options); if (bitmap != null) bitmap.setDensity(Bitmap.DENSITY_NONE); return bitmap; }
        catch (IOException | RuntimeException | OutOfMemoryError ignored) { return null; }
    }
}
