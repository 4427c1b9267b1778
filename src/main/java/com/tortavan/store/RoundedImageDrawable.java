/*
 * Draws a bitmap as a rounded rectangle through a clamped shader that is stretched to the drawable
 * bounds. show() is the entry point: it turns off force dark and installs the drawable, or clears
 * the image for a null bitmap. At draw time the corner radius is divided by the owning ImageView's
 * current matrix scale. That way the corners keep the requested dp radius on screen under any
 * scale type.
 */
package com.tortavan.store;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/** Clips a bitmap shader in the ImageView's matrix coordinates so rectangular bitmap rendering modes keep rounded artwork. */
final class RoundedImageDrawable extends BitmapDrawable {
    private final BitmapShader bitmapShader; private final Matrix shaderMatrix = new Matrix();
    /**
     * These objects are reused on every draw, so drawing allocates nothing.
     */
    private final RectF imageBounds = new RectF(); private final float[] imageMatrix = new float[9];
    /**
     * The weak reference lets draw() read the view's image matrix without keeping the view alive;
     * without the view, it draws with scale 1.
     */
    private final WeakReference<ImageView> owner; private final float cornerPixels;

    private RoundedImageDrawable(ImageView view, Bitmap bitmap, int cornerRadiusDp) {
        super(view.getResources(), bitmap); owner = new WeakReference<>(view);
        // A negative radius is treated as 0, which gives square corners.
        cornerPixels = Ui.dp(view.getContext(), Math.max(0, cornerRadiusDp));
        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        getPaint().setAntiAlias(true); getPaint().setFilterBitmap(true);
    }

    static void show(ImageView view, Bitmap bitmap, int cornerRadiusDp) {
        // Keep the artwork from being recolored by force dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) view.setForceDarkAllowed(false);
        view.setImageDrawable(bitmap == null ? null : new RoundedImageDrawable(view, bitmap, cornerRadiusDp));
    }

    @Override public void draw(Canvas canvas) {
        imageBounds.set(getBounds()); if (imageBounds.isEmpty()) return;
        // Maps the whole bitmap onto the bounds, so a 200x100 bitmap in 400x200 bounds is scaled
        // by 2 on each axis.
        Bitmap bitmap = getBitmap(); shaderMatrix.setScale(imageBounds.width() / bitmap.getWidth(), imageBounds.height() / bitmap.getHeight());
        shaderMatrix.postTranslate(imageBounds.left, imageBounds.top);
        bitmapShader.setLocalMatrix(shaderMatrix); getPaint().setShader(bitmapShader);
        ImageView view = owner.get(); float xScale = 1f, yScale = 1f;
        // Each axis scale is the length of a matrix column, which stays correct when the matrix
        // has rotation or skew.
        if (view != null) { view.getImageMatrix().getValues(imageMatrix); xScale = (float) Math.hypot(imageMatrix[Matrix.MSCALE_X], imageMatrix[Matrix.MSKEW_Y]); yScale = (float) Math.hypot(imageMatrix[Matrix.MSKEW_X], imageMatrix[Matrix.MSCALE_Y]); }
        // Undoes the view scale: with 32 px corners and a 0.5 scale, the radius is 64 px in
        // drawable space, which shows as 32 px on screen.
        float rx = xScale > 0f ? cornerPixels / xScale : 0f, ry = yScale > 0f ? cornerPixels / yScale : 0f;
        // Caps each radius at half the side, so small bounds draw as an ellipse rather than
        // overlapping arcs.
        canvas.drawRoundRect(imageBounds, Math.min(rx, imageBounds.width() / 2f), Math.min(ry, imageBounds.height() / 2f), getPaint());
    }

    /**
     * Translucent because the pixels outside the rounded corners are left unpainted.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
