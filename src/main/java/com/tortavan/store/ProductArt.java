/*
 * Draws a small flat product picture on a 180 by 150 design canvas that is scaled to fit the view
 * and centred. The kind string picks a set of rounded rectangles, ovals, lines and a circle drawn
 * over a shared soft shadow. Any kind not matched gets the default drawing, and the view is hidden
 * from accessibility services.
 */
package com.tortavan.store;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Simple drawn product illustrations, chosen by product kind.
 */
public final class ProductArt extends View {
  /**
   * Fixed at construction and matched exactly, so case matters.
   */
  private final String kind;
  /**
   * One Paint is reused for every shape. Style and stroke width carry over between calls, so
   * branches that switch to STROKE set FILL back before finishing.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public ProductArt(Context context, String kind) {
    super(context);
    this.kind = kind;
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  private void color(int value) {
    paint.setColor(value);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Rounded rectangle with a 12-unit corner radius in design coordinates.
   */
  private void rect(Canvas canvas, float left, float top, float right, float bottom, int value) {
    color(value);
    canvas.drawRoundRect(left, top, right, bottom, 12, 12, paint);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // save and restore bracket the transform so that the translate and scale do not carry over to
    // later drawing on this canvas.
    canvas.save();
    // Scaling by the tighter dimension keeps the 180:150 ratio. In a 360 by 150 view the scale is
    // min(2, 1) = 1, and the picture is shifted (360 - 180) / 2 = 90 px right to centre it.
    float scale = Math.min(getWidth() / 180f, getHeight() / 150f);
    canvas.translate((getWidth() - 180f * scale) / 2f, (getHeight() - 150f * scale) / 2f);
    canvas.scale(scale, scale);
    // The translucent ground shadow is drawn first so every kind sits on top of it.
    color(0x14082b65);
    canvas.drawOval(35, 122, 150, 135, paint);
    switch (kind) {
      case "rice":
      case "coffee":
        // Rice and coffee share one layout and differ only in their colours.
        rect(canvas, 45, 25, 137, 127, kind.equals("rice") ? 0xfff3e4bc : 0xff8c563d);
        rect(canvas, 45, 23, 137, 39, kind.equals("rice") ? 0xff287b19 : 0xff3b103f);
        rect(canvas, 59, 56, 123, 105, 0xfffffdf4);
        color(kind.equals("rice") ? 0xff287b19 : 0xff67402d);
        canvas.drawOval(76, 68, 106, 92, paint);
        color(0xffe8c997);
        for (int index = 0; index < 5; index++) canvas.drawOval(68 + index * 8, 112, 73 + index * 8, 118, paint);
        break;
      case "eggs":
        rect(canvas, 24, 67, 157, 125, 0xffd0ad79);
        for (int row = 0; row < 2; row++) for (int column = 0; column < 3; column++) {
          color(row == 0 ? 0xffffe7be : 0xfffff4dc);
          canvas.drawOval(35 + column * 39, 38 + row * 35, 65 + column * 39, 79 + row * 35, paint);
        }
        break;
      case "soap":
        rect(canvas, 31, 49, 147, 117, 0xff53cddd);
        rect(canvas, 40, 41, 154, 107, 0xffa4eff0);
        rect(canvas, 55, 56, 138, 93, 0xfff4fff8);
        color(0xff287b19);
        canvas.drawOval(76, 60, 115, 86, paint);
        break;
      case "bag":
        color(0xff86175f);
        // The handle is an outlined oval drawn 8 units thick, before the body covers its lower
        // part.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        canvas.drawOval(63, 20, 119, 83, paint);
        paint.setStyle(Paint.Style.FILL);
        rect(canvas, 43, 58, 139, 129, 0xff86175f);
        rect(canvas, 55, 73, 127, 117, 0xff41b8ed);
        break;
      case "bread":
        rect(canvas, 25, 66, 154, 121, 0xffcf873b);
        color(0xffebb16b);
        canvas.drawOval(26, 35, 154, 114, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(0xffffdca2);
        // Three parallel slanted strokes, each shifted 24 units right of the previous one.
        for (int index = 0; index < 3; index++) canvas.drawLine(59 + index * 24, 48, 48 + index * 24, 83, paint);
        paint.setStyle(Paint.Style.FILL);
        break;
      default:
        rect(canvas, 54, 39, 127, 128, 0xffe5f5df);
        rect(canvas, 69, 23, 113, 44, 0xff287b19);
        rect(canvas, 63, 66, 118, 101, 0xff287b19);
        color(0xffd6b66b);
        canvas.drawCircle(89, 83, 12, paint);
        break;
    }
    canvas.restore();
  }
}
