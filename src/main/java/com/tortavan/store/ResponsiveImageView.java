package com.tortavan.store;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.ImageView;

/**
 * An image view whose height follows its width through a fixed ratio. The height stays between the
 * given bounds and is capped lower in landscape.
 */
public final class ResponsiveImageView extends ImageView {
    private final int minimumHeightDp;
    private final int maximumHeightDp;
    private final float widthOverHeight;
    private int imageCornerRadiusDp = 14;

    /**
     * @param minimumHeightDp lower useful height for very narrow screens.
     * @param maximumHeightDp greatest height the layout can allocate to this image.
     * @param widthOverHeight aspect ratio (width divided by height).
     */
    public ResponsiveImageView(
            Context context,
            int minimumHeightDp,
            int maximumHeightDp,
            float widthOverHeight
    ) {
        super(context);
        // A negative minimum, a maximum below 1, a minimum above the maximum, and a NaN, infinite
        // or non-positive ratio are all rejected, because onMeasure divides by the ratio.
        if (minimumHeightDp < 0 || maximumHeightDp < 1
                || minimumHeightDp > maximumHeightDp
                || !Float.isFinite(widthOverHeight) || widthOverHeight <= 0) {
            throw new IllegalArgumentException(
                    "Use valid image height bounds and aspect ratio.");
        }
        this.minimumHeightDp = minimumHeightDp;
        this.maximumHeightDp = maximumHeightDp;
        this.widthOverHeight = widthOverHeight;
        // FIT_CENTER preserves the complete image without cropping it.
        setScaleType(ScaleType.FIT_CENTER);
        // Size comes from onMeasure's ratio, not the drawable's intrinsic dimensions.
        setAdjustViewBounds(false);
        setCropToPadding(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the image pixels from being altered by force-dark rendering.
            setForceDarkAllowed(false);
        }
    }

    /** Applies the corner radius and re-renders the current bitmap. */
    public void setImageCornerRadiusDp(int cornerRadiusDp) {
        imageCornerRadiusDp = Math.max(0, cornerRadiusDp);
        // Only a BitmapDrawable is re-rendered. Other drawables keep their look until the next
        // setImageBitmap.
        if (getDrawable() instanceof BitmapDrawable) {
            setImageBitmap(((BitmapDrawable) getDrawable()).getBitmap());
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        RoundedImageDrawable.show(this, bitmap, imageCornerRadiusDp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Configuration configuration = getResources().getConfiguration();
        int maximumHeightDp = this.maximumHeightDp;
        // In landscape the maximum drops to 45% of screen height but not below 96. A 400 dp-high
        // screen caps at 180, a 150 dp one at 96, unless the configured maximum is already
        // smaller.
        if (configuration.screenHeightDp > 0
                && configuration.screenWidthDp > configuration.screenHeightDp) {
            maximumHeightDp = Math.min(maximumHeightDp, Math.max(96,
                    Math.round(configuration.screenHeightDp * 0.45f)));
        }
        // The minimum is clipped to the possibly lowered maximum, so it can never exceed it.
        int minimumHeight = Ui.dp(getContext(),
                Math.min(minimumHeightDp, maximumHeightDp));
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified width carries no usable size, so the larger of 320 dp and the suggested
        // minimum is used.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            availableWidth = Math.max(getSuggestedMinimumWidth(), Ui.dp(getContext(), 320));
        }

        // When the width is not exact and a max width is set, cap the width by
        // the max width and by the width that fits the maximum height.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                && getMaxWidth() < Integer.MAX_VALUE) {
            // With ratio 1.5 and a 200 dp maximum height, the width is capped at 300 dp plus
            // horizontal padding.
            int maxContentHeight = Ui.dp(getContext(), maximumHeightDp) - verticalPadding;
            int maxWidthForMaxHeight = horizontalPadding
                    + Math.round(Math.max(0, maxContentHeight) * widthOverHeight);
            availableWidth = Math.min(availableWidth,
                    Math.min(getMaxWidth(), maxWidthForMaxHeight));
        }
        int width = resolveSizeAndState(availableWidth, widthMeasureSpec, 0);

        // Content width divided by the ratio, plus padding. A 300 content width at ratio 1.5 gives
        // 200. The result is limited by the maximum, the minimum wins over both, and the parent's
        // spec has the last word.
        int aspectHeight = Math.round(
                Math.max(0, width - horizontalPadding) / widthOverHeight) + verticalPadding;
        int height = resolveSizeAndState(
                Math.max(minimumHeight, Math.min(Ui.dp(getContext(), maximumHeightDp), aspectHeight)),
                heightMeasureSpec,
                0);
        setMeasuredDimension(width, height);
    }
}
