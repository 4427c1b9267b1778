/*
 * Adds a 48dp app-updates button to the bottom-left corner of a FrameLayout root, and runs the
 * supplied callback on each tap.
 */
package com.tortavan.store;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public final class FloatingAppButton {
  private FloatingAppButton() {}

  /**
   * The 12dp padding on each side leaves a 24dp icon area. The ripple draws translucent white over
   * a magenta background with a 24 radius, and the tag string lets the view be found by tag.
   */
  public static void addTo(FrameLayout root, Runnable checkForUpdates) {
    ImageButton button = new ImageButton(root.getContext());
    button.setTag("floating-app-updates");
    button.setImageResource(R.drawable.ic_app_updates);
    button.setPadding(Ui.dp(root.getContext(), 12), Ui.dp(root.getContext(), 12),
        Ui.dp(root.getContext(), 12), Ui.dp(root.getContext(), 12));
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x44ffffff),
        Ui.bg(root.getContext(), Ui.MAGENTA, 24), null));
    button.setElevation(Ui.dp(root.getContext(), 4));
    button.setContentDescription("App updates. IRich WorldWide version 0.2.1");
    button.setTooltipText("App updates \u00b7 v0.2.1");
    button.setOnClickListener(ignored -> checkForUpdates.run());
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        Ui.dp(root.getContext(), 48), Ui.dp(root.getContext(), 48), Gravity.BOTTOM | Gravity.LEFT);
    params.leftMargin = Ui.dp(root.getContext(), 16);
    params.bottomMargin = Ui.dp(root.getContext(), 12);
    root.addView(button, params);
  }
}
