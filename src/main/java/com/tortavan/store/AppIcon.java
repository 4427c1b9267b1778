/*
 * Draws one named line icon as a view, laying it out on a 24 by 24 unit grid that is centred and
 * scaled to the view's shorter side and stroked with a single paint. Each name picks a glyph; some
 * glyphs draw rounded rectangles and circles straight onto the canvas, and the rest goes into a
 * shared path that is stroked at the end.
 */
package com.tortavan.store;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Small 24 x 24 stroke icons drawn on a canvas, with a 1.8 unit stroke
 * and rounded caps and joins. */
public final class AppIcon extends View {
    /**
     * Stroke width is in grid units and scales with the canvas: at a 48 pixel side the scale is 2,
     * so lines are 3.6 pixels wide.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws and reset each time, so onDraw allocates no path.
     */
    private final Path path = new Path();
    private final String name;

    public AppIcon(Context context, String iconName, int color) {
        super(context);
        name = iconName;
        ink.setColor(color);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(1.8f);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        // Marked decorative, so accessibility services skip it.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore bracket the translate and scale, so later drawing on this canvas is
        // unaffected.
        canvas.save();
        float side = Math.min(getWidth(), getHeight());
        // Centres the square: a 48 by 32 view gets side 32, a shift of (8, 0) and a scale of
        // 32/24, about 1.33.
        canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
        float scale = side / 24f;
        canvas.scale(scale, scale);
        path.reset();
        // Names match exactly and case-sensitively; any other name falls to the default glyph.
        switch (name) {
            case "Overview": case "Shop": // house glyph
                path.moveTo(3, 10);
                path.lineTo(12, 3);
                path.lineTo(21, 10);
                path.moveTo(5, 9);
                path.lineTo(5, 21);
                path.lineTo(10, 21);
                path.lineTo(10, 14);
                path.lineTo(14, 14);
                path.lineTo(14, 21);
                path.lineTo(19, 21);
                path.lineTo(19, 9);
                break;
            case "Products": case "Inbound":
                // A box seen at an angle: a six-sided outline, lid edges meeting at the centre
                // (12, 11), and a strap line across the top face.
                path.moveTo(3, 7);
                path.lineTo(12, 3);
                path.lineTo(21, 7);
                path.lineTo(21, 18);
                path.lineTo(12, 22);
                path.lineTo(3, 18);
                path.close();
                path.moveTo(3, 7);
                path.lineTo(12, 11);
                path.lineTo(21, 7);
                path.moveTo(12, 11);
                path.lineTo(12, 22);
                path.moveTo(8, 5);
                path.lineTo(17, 9);
                break;
            case "Tasks": case "Dispatch":
                // A truck: a rounded body, a cab outline to its right and two wheels drawn
                // directly.
                canvas.drawRoundRect(2, 5, 14, 17, 2, 2, ink);
                path.moveTo(14, 9);
                path.lineTo(18, 9);
                path.lineTo(22, 13);
                path.lineTo(22, 17);
                path.lineTo(14, 17);
                canvas.drawCircle(6, 18, 2, ink);
                canvas.drawCircle(18, 18, 2, ink);
                break;
            case "Earnings": case "Cash": case "Fees": case "Payouts":
                // A card outline with a stripe near the top and a short line at the lower right.
                canvas.drawRoundRect(3, 5, 21, 20, 3, 3, ink);
                path.moveTo(3, 9);
                path.lineTo(21, 9);
                path.moveTo(17, 14);
                path.lineTo(21, 14);
                break;
            case "Cart":
                // A handle at the top left leading down to the basket base, then the basket
                // outline and two small wheels.
                path.moveTo(2, 3);
                path.lineTo(5, 3);
                path.lineTo(8, 16);
                path.lineTo(19, 16);
                path.moveTo(6, 6);
                path.lineTo(22, 6);
                path.lineTo(20, 12);
                path.lineTo(7, 12);
                canvas.drawCircle(9, 20, 1, ink);
                canvas.drawCircle(18, 20, 1, ink);
                break;
            case "Account":
                // A head circle above a curved shoulder line.
                canvas.drawCircle(12, 7, 4, ink);
                path.moveTo(4, 21);
                path.cubicTo(4, 11, 20, 11, 20, 21);
                break;
            case "Map":
                path.moveTo(12, 22);
                // The top curve's control points sit at y = -1, but the curve itself peaks at y =
                // 1.5 (0.125*9 + 0.75*(-1) + 0.125*9), inside the grid.
                path.cubicTo(8, 17, 4, 13, 4, 9);
                path.cubicTo(4, -1, 20, -1, 20, 9);
                path.cubicTo(20, 13, 16, 17, 12, 22);
                canvas.drawCircle(12, 9, 2.5f, ink);
                break;
            case "Assignments":
                // Two arrows pointing in opposite directions, at y = 7 and y = 17.
                path.moveTo(3, 7);
                path.lineTo(20, 7);
                path.lineTo(16, 3);
                path.moveTo(20, 7);
                path.lineTo(16, 11);
                path.moveTo(21, 17);
                path.lineTo(4, 17);
                path.lineTo(8, 13);
                path.moveTo(4, 17);
                path.lineTo(8, 21);
                break;
            case "Points":
                canvas.drawCircle(12, 12, 9, ink);
                // A closed ten-vertex polygon alternating outer and inner points, a five-pointed
                // star inside the circle.
                path.moveTo(12, 6);
                path.lineTo(13.8f, 10f);
                path.lineTo(18, 10.5f);
                path.lineTo(14.8f, 13.5f);
                path.lineTo(15.5f, 18);
                path.lineTo(12, 15.8f);
                path.lineTo(8.5f, 18);
                path.lineTo(9.2f, 13.5f);
                path.lineTo(6, 10.5f);
                path.lineTo(10.2f, 10);
                path.close();
                break;
            default: // unknown names
                // A page outline with three text lines, the last one shorter.
                canvas.drawRoundRect(5, 3, 19, 22, 2, 2, ink);
                path.moveTo(9, 8);
                path.lineTo(15, 8);
                path.moveTo(9, 12);
                path.lineTo(15, 12);
                path.moveTo(9, 16);
                path.lineTo(13, 16);
                break;
        }
        // Strokes whatever the chosen case added to the path; shapes drawn directly above are
        // already on the canvas.
        canvas.drawPath(path, ink);
        canvas.restore();
    }
}
