/*
 * Loads product photos for views from a RemoteMallRepository and turns a picked content URI into a
 * JPEG small enough to upload. bindUrl shows a placeholder and builds a key from the base URL, a
 * hash of the token and the image URL. It then either shows the cached bitmap, joins the load
 * already running for that key, or starts a load on the worker pool. Workers decode, cache and
 * hand results to the main thread, where only views whose tag still equals the key are updated.
 * prepareJpeg must run off the main thread and checks, downsamples, orients, scales and compresses
 * one image.
 */
package com.tortavan.store;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Binds product image bytes to views and prepares photo uploads off the UI thread. */
public final class ProductImages {
    /**
     * Upload ceiling of 2,097,152 bytes, compared against each compressed attempt in prepareJpeg.
     */
    private static final int MAX_UPLOAD_BYTES = 2 * 1024 * 1024;
    /**
     * Byte limit handed to RemoteMallRepository.read when copying the picked photo into memory.
     */
    private static final int MAX_SOURCE_BYTES = 20 * 1024 * 1024;
    private static final int MAX_SOURCE_DIMENSION = 12_000;
    /**
     * Checked only in prepareJpeg; a 9,000 x 6,000 photo (54 million pixels) is refused although
     * each side is under 12,000.
     */
    private static final int MAX_SOURCE_PIXELS = 50_000_000;
    /**
     * Three threads shared by all bindUrl loads; prepareJpeg does not use this pool.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Capacity is in kilobytes, 12,288 KB in all; a 1,200 x 900 bitmap at 4 bytes per pixel counts
     * as 4,218 KB, so two such bitmaps fit.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(12 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            // Integer division rounds down, so a bitmap under 1 KB counts as zero.
            return value.getAllocationByteCount() / 1024;
        }
    };
    /**
     * Maps a key to the views waiting on its single load; every access synchronizes on this map,
     * which also guards the cache put that ends a load.
     */
    private static final Map<String, PendingImage> IN_FLIGHT = new HashMap<>();

    private ProductImages() { }

    /**
     * Uses only the first entry of the images array; a missing array, entry or url passes an empty
     * string, which leaves the placeholder.
     */
    public static void bind(ImageView view, JSONObject product, MallRepository repository) {
        JSONArray images = product.optJSONArray("images");
        JSONObject image = images == null ? null : images.optJSONObject(0);
        view.setContentDescription(product.optString("name", "Product") + " photo");
        bindUrl(view, image == null ? "" : image.optString("url"), repository);
    }

    public static void bindUrl(ImageView view, String url, MallRepository repository) {
        // Clearing the tag first means a load still pending for this view's earlier key no longer
        // matches it at delivery.
        view.setTag(null);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (view.getBackground() == null) {
            view.setBackground(Ui.bg(view.getContext(), Ui.IMAGE_SURFACE, 16));
        }
        view.setImageResource(R.drawable.ic_product_photo);
        // Only a remote repository with a non-empty URL loads a photo; anything else keeps the
        // placeholder.
        if (!(repository instanceof RemoteMallRepository) || url == null || url.isEmpty()) {
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return;
        }
        RemoteMallRepository remote = (RemoteMallRepository) repository;
        String key = imageKey(remote, url);
        // The tag marks which load this view now wants; a new token or base URL changes the key,
        // so bitmaps cached under an earlier session are not reused.
        view.setTag(key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            showPhoto(view, cached);
            return;
        }
        // Rechecking the cache under the lock catches a load that finished after the first lookup,
        // because workers cache and remove their entry in one locked block; without it a second
        // load could start.
        synchronized (IN_FLIGHT) {
            Bitmap cachedBeforeQueue = CACHE.get(key);
            if (cachedBeforeQueue != null) {
                showPhoto(view, cachedBeforeQueue);
                return;
            }
            PendingImage pending = IN_FLIGHT.get(key);
            if (pending != null) {
                pending.add(view);
                return;
            }
            pending = new PendingImage();
            pending.add(view);
            IN_FLIGHT.put(key, pending);
        }
        // Each started load runs here once and removes its own map entry when done, whatever the
        // outcome.
        WORKERS.execute(() -> {
            Bitmap decoded = null;
            try {
                // Skips the download when the session changed after the request was queued; the
                // failure path still notifies the waiting views.
                if (!key.equals(imageKey(remote, url))) {
                    throw new IllegalStateException("Image session changed");
                }
                byte[] bytes = remote.imageBytes(url);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Bounds-only decode reads the header without allocating pixels; unreadable bytes
                // leave the size non-positive and are rejected.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || bounds.outWidth > MAX_SOURCE_DIMENSION
                        || bounds.outHeight > MAX_SOURCE_DIMENSION) {
                    throw new IllegalArgumentException();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until the longest side fits 1,200; for 4,000 x 3,000 it
                // goes 1, 2, 4, decoding about 1,000 x 750.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1_200) {
                    options.inSampleSize *= 2;
                }
                decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (decoded == null) {
                    throw new IllegalArgumentException();
                }
                // Rechecked after decoding so a bitmap from an old session is freed rather than
                // cached.
                if (!key.equals(imageKey(remote, url))) {
                    decoded.recycle();
                    throw new IllegalStateException("Image session changed");
                }
            } catch (Exception unavailable) {
                // Any failure, whether fetching, bounds or decoding, becomes a null result so
                // waiting views still get an answer.
                decoded = null;
            }
            Bitmap result = decoded;
            PendingImage requests;
            // Caching and removal share one locked block so bindUrl never sees neither the bitmap
            // nor the pending entry for a finished load.
            synchronized (IN_FLIGHT) {
                if (result != null) {
                    CACHE.put(key, result);
                }
                requests = IN_FLIGHT.remove(key);
            }
            if (requests == null) {
                return;
            }
            MAIN.post(() -> {
                for (WeakReference<ImageView> reference : requests.targets) {
                    ImageView target = reference.get();
                    // Skips views that were collected or have since been rebound to another key.
                    if (target == null || !key.equals(target.getTag())) {
                        continue;
                    }
                    // The session is checked again at display time; otherwise the view keeps its
                    // placeholder and gets a description asking for a refresh.
                    if (result != null && key.equals(imageKey(remote, url))) {
                        showPhoto(target, result);
                    } else {
                        target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        target.setContentDescription("Photo unavailable. Refresh to try again.");
                    }
                }
            });
        });
    }

    /**
     * ResponsiveImageView takes the bitmap directly; other views go through
     * RoundedImageDrawable.show with a radius of 14.
     */
    private static void showPhoto(ImageView view, Bitmap bitmap) {
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (view instanceof ResponsiveImageView) {
            view.setImageBitmap(bitmap);
        } else {
            RoundedImageDrawable.show(view, bitmap, 14);
        }
    }

    /**
     * Joins base URL, a URL-safe Base64 SHA-256 of the token, and the image URL with newlines, so
     * the raw token does not appear in keys or view tags.
     */
    private static String imageKey(RemoteMallRepository repository, String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(repository.token().getBytes(StandardCharsets.UTF_8));
            String tokenId = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
            return repository.baseUrl() + "\n" + tokenId + "\n" + url;
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * Holds weak references so waiting does not keep views alive; add runs only under the
     * IN_FLIGHT lock, and targets is read only after the entry is removed.
     */
    private static final class PendingImage {
        final ArrayList<WeakReference<ImageView>> targets = new ArrayList<>();

        void add(ImageView view) {
            // Compares by identity so a view bound twice before the load ends is notified once;
            // cleared references stay in the list.
            for (WeakReference<ImageView> reference : targets) {
                if (reference.get() == view) return;
            }
            targets.add(new WeakReference<>(view));
        }
    }

    /**
     * Throws IllegalArgumentException with a user-facing message for each rejected input.
     */
    public static byte[] prepareJpeg(Context context, Uri uri) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Photos must be processed in the background.");
        }
        // Only content URIs are accepted; file and other schemes are refused here.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            throw new IllegalArgumentException("Select a photo from your device.");
        }
        String type = context.getContentResolver().getType(uri);
        // A null MIME type is allowed through; the decode checks below decide instead.
        if (type != null && !type.startsWith("image/")) {
            throw new IllegalArgumentException("Choose an image file.");
        }
        byte[] original;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("This photo cannot be opened.");
            original = RemoteMallRepository.read(input, MAX_SOURCE_BYTES);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > MAX_SOURCE_DIMENSION
                || bounds.outHeight > MAX_SOURCE_DIMENSION
                || (long) bounds.outWidth * bounds.outHeight > MAX_SOURCE_PIXELS) {
            throw new IllegalArgumentException("Choose a supported photo up to 12,000 pixels and 50 megapixels.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Same halving rule with a 2,400 limit; 6,000 x 4,000 gets sample size 4, about 1,500 x
        // 1,000.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2_400) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeByteArray(original, 0, original.length, options);
        if (source == null) throw new IllegalArgumentException("This image format is not supported on your device.");

        // Stays normal when EXIF cannot be read, so orientation is then left unchanged.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(new ByteArrayInputStream(original)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
        } catch (Exception ignored) {
            // Unknown metadata should not prevent an otherwise valid image upload.
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1F, 1F);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1F, -1F);
                break;
            // Transpose and transverse rotate first, then mirror horizontally, since postScale
            // applies after the rotation.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1F, 1F);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1F, 1F);
                break;
            default:
                break;
        }
        try {
            // An identity matrix skips the copy entirely.
            if (!matrix.isIdentity()) {
                Bitmap oriented = Bitmap.createBitmap(source, 0, 0,
                        source.getWidth(), source.getHeight(), matrix, true);
                // createBitmap may return the source itself, so the source is recycled only when a
                // new bitmap came back.
                if (oriented != source) {
                    source.recycle();
                    source = oriented;
                }
            }
            // Limits the longest side to 1,600; 2,400 x 1,600 gets scale 0.667 and becomes 1,600 x
            // 1,067, while 1,500 x 1,000 keeps scale 1.
            float scale = Math.min(1F, 1_600F / Math.max(source.getWidth(), source.getHeight()));
            if (scale < 1F) {
                Bitmap resized = Bitmap.createScaledBitmap(
                        source,
                        Math.max(1, Math.round(source.getWidth() * scale)),
                        Math.max(1, Math.round(source.getHeight() * scale)),
                        true
                );
                if (resized != source) {
                    source.recycle();
                    source = resized;
                }
            }
            // Tries qualities 86, 72 and 58 in turn and returns the first result within 2 MiB.
            for (int quality : new int[]{86, 72, 58}) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!source.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                    throw new IllegalArgumentException("The photo could not be prepared.");
                }
                if (output.size() <= MAX_UPLOAD_BYTES) return output.toByteArray();
            }
            // Reached only when even quality 58 exceeds the upload limit.
            throw new IllegalArgumentException("This photo is too large. Try a smaller image.");
        } finally {
            // Frees whichever bitmap source points to last, including after a return; earlier
            // bitmaps were freed when replaced.
            source.recycle();
        }
    }
}
