/*
 * Builds a modal dialog from a Builder's title, message, custom view, item list and up to three
 * action buttons, and puts the body in a scroll viewport whose height is capped. The constructor
 * builds the whole view tree once. After onStart, inset changes and global layouts each post one
 * updateBounds run on the decor view. That run recomputes the width, the maximum height and
 * whether the actions stack. DialogLayout measures the footer first and moves it into the
 * scrolling content when the body would be left with less than 96dp. Activity lifecycle callbacks
 * are registered while the dialog is started, so it dismisses itself when its owner is being
 * destroyed; stopObserving undoes every listener on stop, on detach or after a failed show.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/** Brand dialog whose body scrolls within a bounded height. */
public final class MallDialog extends Dialog {
    /**
     * Owner used for context, resources, window metrics and for matching lifecycle callbacks in
     * closeWithOwner.
     */
    private final Activity activity;
    private final LinearLayout actionArea;
    private final DialogLayout surface;
    /**
     * Keyed by the DialogInterface.BUTTON_* constants in builder insertion order; arrangeActions
     * looks buttons up by key, while shouldStack walks them in this order.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    /**
     * Stored once so that removeCallbacks cancels the same Runnable instance that post queued.
     */
    private final Runnable boundsUpdate = this::updateBounds;
    /**
     * Stored once so the listener that was added can be removed again by identity.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener boundsListener = this::scheduleBoundsUpdate;
    /**
     * Application-wide callbacks, so they fire for every activity; closeWithOwner filters them to
     * the owner, and whichever destroy callback arrives first closes the dialog.
     */
    private final Application.ActivityLifecycleCallbacks ownerCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity value, Bundle state) {}
                @Override public void onActivityStarted(Activity value) {}
                @Override public void onActivityResumed(Activity value) {}
                @Override public void onActivityPaused(Activity value) {}
                @Override public void onActivityStopped(Activity value) {}
                @Override public void onActivitySaveInstanceState(Activity value, Bundle state) {}

                @Override
                public void onActivityPreDestroyed(Activity value) {
                    closeWithOwner(value);
                }

                @Override
                public void onActivityDestroyed(Activity value) {
                    closeWithOwner(value);
                }
            };
    /**
     * Observer captured at onStart; an observer can stop being alive, which is why stopObserving
     * also removes the listener from the decor's current observer.
     */
    private ViewTreeObserver layoutObserver;
    /**
     * Guards against registering or unregistering the lifecycle callbacks twice.
     */
    private boolean observingOwner;
    /**
     * True from onStart until stopObserving; posted bounds updates that run after a stop return
     * without doing anything.
     */
    private boolean started;
    /**
     * Current footer mode; arrangeActions rebuilds the footer only when updateBounds finds that
     * this changed.
     */
    private boolean stackedActions;

    private MallDialog(Builder builder) {
        super(builder.activity, AppAppearance.dialogTheme(builder.activity));
        activity = builder.activity;
        setOwnerActivity(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        setCancelable(true);
        // The window title always gets text, falling back to a fixed string, while a visible title
        // view is added only when the builder title is non-empty.
        super.setTitle(hasText(builder.title) ? builder.title : "IRich WorldWide");

        LinearLayout flow = column();
        // Focusable container that takes focus before its descendants, so an initial focus request
        // stops here instead of at an input field inside the custom view.
        flow.setFocusableInTouchMode(true);
        flow.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        addHeader(flow, builder.title);
        if (hasText(builder.message)) {
            TextView message = label(builder.message, 16, Ui.MUTED, false);
            message.setPadding(dp(24), 0, dp(24), dp(16));
            flow.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        if (builder.view != null) {
            // Outer single-child ScrollViews are stripped because flow already sits inside the
            // viewport ScrollView; the remaining view is then detached, since a view may have only
            // one parent.
            View content = unwrap(builder.view);
            detach(content);
            // Content that has its own horizontal padding is added as it is; otherwise a host
            // gives it the same 24dp side inset as the header and message.
            if (content.getPaddingLeft() != 0 || content.getPaddingRight() != 0) {
                flow.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            } else {
                LinearLayout host = column();
                host.setPadding(dp(24), 0, dp(24), dp(12));
                host.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                flow.addView(host, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
        }
        if (builder.items != null) addItems(flow, builder.items, builder.itemListener);
        // With neither a custom view nor items, an 8dp spacer keeps a gap below the header or
        // message.
        if (builder.view == null && builder.items == null) {
            flow.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(8)));
        }

        actionArea = column();
        for (Map.Entry<Integer, Action> entry : builder.actions.entrySet()) {
            int which = entry.getKey();
            Action action = entry.getValue();
            Button button = actionButton(action.label, which == DialogInterface.BUTTON_POSITIVE);
            // The listener gets this dialog and the BUTTON_* key; dismiss runs after it on every
            // click, even when no listener was given.
            button.setOnClickListener(view -> {
                if (action.listener != null) action.listener.onClick(this, which);
                dismiss();
            });
            buttons.put(which, button);
        }
        // First guess, based on the display width before the window is measured; updateBounds
        // decides again against the real window bounds.
        stackedActions = shouldStack(initialWidth());
        arrangeActions();

        surface = new DialogLayout(flow, actionArea);
        GradientDrawable surfaceBackground = Ui.bg(activity, Ui.SURFACE, 24);
        surfaceBackground.setStroke(dp(1), Ui.LINE);
        surface.setBackground(surfaceBackground);
        // Clips children to the outline of the rounded background, so scrolled content stays
        // inside the corners.
        surface.setClipToOutline(true);
        surface.setElevation(dp(20));
        // Provisional cap of the display height minus a 32dp margin, replaced once updateBounds
        // knows the window bounds.
        surface.setMaximumHeight(
                activity.getResources().getDisplayMetrics().heightPixels - dp(32));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            surface.setAccessibilityPaneTitle(
                    hasText(builder.title) ? builder.title : "IRich WorldWide dialog");
        }
        setContentView(surface);

        Window window = getWindow();
        if (window != null) {
            // Transparent window background, so only the rounded surface and the dim show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(AppAppearance.isDark(activity) ? 0.60f : 0.42f);
            window.setGravity(Gravity.CENTER);
            // Keeps the keyboard hidden on open and resizes the window when it appears; the
            // resulting inset and layout events schedule updateBounds.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.getDecorView().setForceDarkAllowed(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                // The window fits inside system bars, cutout and IME, and
                // setFitInsetsIgnoringVisibility(false) makes this apply only while those are
                // visible.
                attributes.setFitInsetsTypes(WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                attributes.setFitInsetsIgnoringVisibility(false);
                window.setAttributes(attributes);
            }
            // Example: a 411dp-wide display gives min(560, 379) = 379dp; an 800dp display gives
            // 560dp.
            window.setLayout(initialWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns null for a slot that the builder never set or set with an empty label.
     */
    public Button getButton(int which) { return buttons.get(which); }

    @Override
    public void show() {
        // Skips showing without notice when the owner is finishing or destroyed.
        if (!ownerIsUsable()) return;
        try {
            super.show();
        } catch (RuntimeException exception) {
            // super.show may already have run onStart, so listeners and lifecycle registration are
            // undone first. A BadTokenException is swallowed only if the owner became unusable in
            // the meantime; every other failure is rethrown.
            stopObserving();
            if (!(exception instanceof WindowManager.BadTokenException) || ownerIsUsable()) throw exception;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Registration happens on start rather than in the constructor, so only a started dialog
        // holds callbacks in the Application.
        if (!observingOwner) {
            activity.getApplication().registerActivityLifecycleCallbacks(ownerCallbacks);
            observingOwner = true;
        }
        Window window = getWindow();
        if (window != null) {
            // Schedules a bounds update and still returns the decor's own inset handling, so
            // window fitting goes on as usual.
            window.getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
                scheduleBoundsUpdate();
                return view.onApplyWindowInsets(insets);
            });
            layoutObserver = window.getDecorView().getViewTreeObserver();
            layoutObserver.addOnGlobalLayoutListener(boundsListener);
            // Forces an inset dispatch and also schedules directly, so the first sizing does not
            // depend on an inset event arriving.
            window.getDecorView().requestApplyInsets();
            scheduleBoundsUpdate();
        }
    }

    /**
     * Stop and detach both clear observation. stopObserving tolerates repeated calls, because each
     * step checks its state first or does nothing on a repeat.
     */
    @Override protected void onStop() { stopObserving(); super.onStop(); }
    @Override public void onDetachedFromWindow() { stopObserving(); super.onDetachedFromWindow(); }

    private void stopObserving() {
        started = false;
        Window window = getWindow();
        // Removes the listener from the stored observer and from the decor's current one, since
        // the stored observer may no longer be alive.
        if (layoutObserver != null && layoutObserver.isAlive()) {
            layoutObserver.removeOnGlobalLayoutListener(boundsListener);
        }
        layoutObserver = null;
        if (window != null) {
            View decor = window.getDecorView();
            decor.removeCallbacks(boundsUpdate);
            decor.setOnApplyWindowInsetsListener(null);
            if (decor.getViewTreeObserver().isAlive()) {
                decor.getViewTreeObserver().removeOnGlobalLayoutListener(boundsListener);
            }
        }
        if (observingOwner) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(ownerCallbacks);
            observingOwner = false;
        }
    }

    private boolean ownerIsUsable() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Identity check: destruction of any other activity in the app is ignored.
     */
    private void closeWithOwner(Activity value) {
        if (value != activity) return;
        // The owning activity is going away, so the dialog goes with it.
        dismiss();
        // Runs directly as well, so the callbacks are unregistered even when dismiss does not
        // reach onStop, for example when the dialog is not showing.
        stopObserving();
    }

    private void scheduleBoundsUpdate() {
        Window window = getWindow();
        if (!started || !ownerIsUsable() || window == null) return;
        View decor = window.getDecorView();
        // Cancelling before posting merges a burst of inset and layout events into a single
        // updateBounds run on a later message-loop pass.
        decor.removeCallbacks(boundsUpdate);
        decor.post(boundsUpdate);
    }

    private void updateBounds() {
        Window window = getWindow();
        // Rechecked because the posted run can execute after a stop, a dismiss or a detach.
        if (!started || !ownerIsUsable() || !isShowing() || window == null
                || !window.getDecorView().isAttachedToWindow()) return;
        Rect bounds = availableBounds(window);
        int available = bounds.width();
        int maximumHeight = bounds.height();
        // Example: 400dp available gives min(560, 368) = 368dp; a 150dp split-screen pane gives
        // 118dp, raised to the 160dp floor. The height works the same way: 300dp leaves 268dp, and
        // 80dp leaves 48dp, raised to 64dp.
        int width = Math.max(dp(160), Math.min(dp(560), available - dp(32)));
        surface.setMaximumHeight(Math.max(dp(64), maximumHeight - dp(32)));
        boolean stacked = shouldStack(width);
        if (stacked != stackedActions) {
            stackedActions = stacked;
            arrangeActions();
        }
        // setLayout is called only when the width changed, which avoids re-laying out the window
        // and firing the global-layout listener again for nothing.
        if (window.getAttributes().width != width) {
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private Rect availableBounds(Window window) {
        // From API 30 the owner's current window metrics are shrunk, side by side, by the larger
        // of the metric insets and the decor's attached root insets; an empty result falls through
        // to the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = new Rect(metrics.getBounds());
            int types = WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime();
            Insets insets = metrics.getWindowInsets().getInsets(types);
            WindowInsets attachedInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (attachedInsets != null) {
                insets = Insets.max(insets, attachedInsets.getInsets(types));
            }
            bounds.set(bounds.left + insets.left, bounds.top + insets.top,
                    bounds.right - insets.right, bounds.bottom - insets.bottom);
            if (bounds.width() > 0 && bounds.height() > 0) return bounds;
        }
        // Fallback: the intersection of the owner's and the dialog's visible frames. An empty
        // owner frame takes the dialog frame, a disjoint pair keeps the owner frame, and if both
        // are empty the full display size is used.
        Rect owner = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(owner);
        Rect dialog = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(dialog);
        if (owner.isEmpty()) owner.set(dialog);
        else if (!dialog.isEmpty()) {
            Rect intersection = new Rect(owner);
            if (intersection.intersect(dialog)) owner.set(intersection);
        }
        if (owner.isEmpty()) {
            owner.set(0, 0, activity.getResources().getDisplayMetrics().widthPixels,
                    activity.getResources().getDisplayMetrics().heightPixels);
        }
        return owner;
    }

    private int initialWidth() {
        // Same formula as updateBounds, but from the display width and without the 160dp floor.
        int maximum = activity.getResources().getDisplayMetrics().widthPixels - dp(32);
        return Math.min(dp(560), maximum);
    }

    private boolean shouldStack(int dialogWidth) {
        // A font scale of at least 1.25 or a width under 344dp always stacks the buttons.
        if (activity.getResources().getConfiguration().fontScale >= 1.25f || dialogWidth < dp(344)) return true;
        // Half of the width left after 48dp of side padding and a 10dp gap, minus a further 32dp.
        // Example: 360dp gives (360 - 48 - 10) / 2 - 32 = 119dp, so a label wider than about 137dp
        // (the 1.15 tolerance) forces stacking.
        int buttonWidth = (dialogWidth - dp(48) - dp(10)) / 2 - dp(32);
        for (Map.Entry<Integer, Button> entry : buttons.entrySet()) {
            // With three buttons the positive one gets a full row of its own, so only the other
            // two must fit side by side.
            if (buttons.size() == 3 && entry.getKey() == DialogInterface.BUTTON_POSITIVE) continue;
            Button button = entry.getValue();
            float width = button.getPaint().measureText(button.getText().toString());
            if (width > buttonWidth * 1.15f) return true;
        }
        return false;
    }

    private void addHeader(LinearLayout flow, CharSequence title) {
        LinearLayout header = column();
        // The brand row is always present; the title view and the larger 14dp bottom gap appear
        // only when the title has text.
        header.setPadding(dp(24), dp(24), dp(24), dp(hasText(title) ? 14 : 8));
        LinearLayout brand = new LinearLayout(activity);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        TextView mark = label("IRICH", 12, Ui.MAGENTA, true);
        mark.setLetterSpacing(0.12f);
        brand.addView(mark, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        View accent = new View(activity);
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] {Ui.MAGENTA, Ui.PINK, Ui.GOLD});
        gradient.setCornerRadius(dp(3));
        accent.setBackground(gradient);
        // Decorative bar, hidden from accessibility services.
        accent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(dp(34), dp(4));
        accentParams.leftMargin = dp(12);
        brand.addView(accent, accentParams);
        header.addView(brand, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        if (hasText(title)) {
            TextView titleView = label(title, 25, Ui.PLUM, true);
            titleView.setLetterSpacing(-0.025f);
            titleView.setLineSpacing(dp(3), 1.04f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) titleView.setAccessibilityHeading(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(10);
            header.addView(titleView, params);
        }
        flow.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private void addItems(LinearLayout flow, CharSequence[] options, DialogInterface.OnClickListener listener) {
        LinearLayout list = column();
        list.setPadding(dp(16), 0, dp(16), dp(16));
        for (int index = 0; index < options.length; index++) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(60));
            row.setPadding(dp(12), dp(14), dp(12), dp(14));
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(Ui.RIPPLE),
                    Ui.bg(activity, Ui.RAISED, 14), null));
            row.setClickable(true);
            row.setFocusable(true);
            // The whole row carries the option text for accessibility, and the inner label and
            // chevron are hidden, so a screen reader reads each option once.
            row.setContentDescription(options[index]);

            TextView label = label(options[index], 16, Ui.INK, true);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Zero width with weight 1 lets the label take all space left of the chevron.
            row.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView chevron = label("\u203a", 24, Ui.MAGENTA, false);
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            chevronParams.leftMargin = dp(12);
            row.addView(chevron, chevronParams);
            int which = index;
            // Reports the option's index, then always dismisses.
            row.setOnClickListener(view -> {
                if (listener != null) listener.onClick(this, which);
                dismiss();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            // No margin after the last row; the list's 16dp bottom padding ends the block.
            params.bottomMargin = index == options.length - 1 ? 0 : dp(8);
            list.addView(row, params);
        }
        flow.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private Button actionButton(CharSequence label, boolean primary) {
        Button button = new Button(activity);
        button.setText(label);
        Ui.styleButton(button, primary);
        return button;
    }

    private void arrangeActions() {
        // Buttons may still sit inside a row from the previous arrangement, which removeAllViews
        // would not detach, so each one is detached before it is re-added.
        for (Button button : buttons.values()) detach(button);
        actionArea.removeAllViews();
        // With no buttons the footer gets no padding and no divider, so it measures 0 high and
        // DialogLayout treats it as absent.
        actionArea.setPadding(dp(24), 0, dp(24), buttons.isEmpty() ? 0 : dp(20));
        if (buttons.isEmpty()) return;

        View divider = new View(activity);
        divider.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
        dividerParams.bottomMargin = dp(16);
        actionArea.addView(divider, dividerParams);

        Button positive = buttons.get(DialogInterface.BUTTON_POSITIVE);
        Button negative = buttons.get(DialogInterface.BUTTON_NEGATIVE);
        Button neutral = buttons.get(DialogInterface.BUTTON_NEUTRAL);
        // Stacked or single: full-width buttons from top to bottom, positive, neutral, negative,
        // each spaced only when a button sits above it.
        if (stackedActions || buttons.size() == 1) {
            addAction(actionArea, positive, false);
            addAction(actionArea, neutral, positive != null);
            addAction(actionArea, negative, positive != null || neutral != null);
        } else if (buttons.size() == 3) {
            addAction(actionArea, positive, false);
            LinearLayout row = actionRow();
            addRowAction(row, negative, false);
            addRowAction(row, neutral, true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(10);
            actionArea.addView(row, params);
        } else {
            // Left to right: negative, neutral, positive, spaced only after the first. Example:
            // negative and positive give negative on the left and positive with a 10dp left
            // margin.
            LinearLayout row = actionRow();
            if (negative != null) addRowAction(row, negative, false);
            if (neutral != null) addRowAction(row, neutral, row.getChildCount() > 0);
            if (positive != null) addRowAction(row, positive, row.getChildCount() > 0);
            actionArea.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    private LinearLayout actionRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        return row;
    }

    private void addAction(LinearLayout parent, Button button, boolean topSpacing) {
        if (button == null) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        if (topSpacing) params.topMargin = dp(10);
        parent.addView(button, params);
    }

    private void addRowAction(LinearLayout row, Button button, boolean leftSpacing) {
        // Zero width with equal weight gives every button in the row the same width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (leftSpacing) params.leftMargin = dp(10);
        row.addView(button, params);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView label(CharSequence text, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        Ui.type(view, sp, color, bold);
        return view;
    }

    private Typeface font(boolean bold) {
        return activity.getResources().getFont(bold ? R.font.manrope_semibold : R.font.manrope_regular);
    }

    private int dp(int value) { return Ui.dp(activity, value); }

    private static boolean hasText(CharSequence value) { return value != null && value.length() > 0; }

    /**
     * Removal is possible only through a ViewGroup parent; otherwise the view is left as it is.
     */
    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
    }

    private static View unwrap(View view) {
        // Peels single-child ScrollViews one after another, removing each child so it can be
        // re-parented; ScrollView > ScrollView > LinearLayout yields the LinearLayout. A
        // ScrollView with no child is returned unchanged.
        while (view instanceof ScrollView && ((ScrollView) view).getChildCount() == 1) {
            ScrollView scrollView = (ScrollView) view;
            view = scrollView.getChildAt(0);
            scrollView.removeView(view);
        }
        return view;
    }

    /** Keeps the action footer below the scrolling body, and moves it into the
     * scrolling body when the body would otherwise get less than 96dp. */
    private final class DialogLayout extends ViewGroup {
        private final LinearLayout flow;
        private final LinearLayout footer;
        private final ScrollView viewport;
        private int maximumHeight;
        /**
         * Records whether footer is currently a child of flow rather than of this layout.
         */
        private boolean footerInScroll;

        DialogLayout(LinearLayout flow, LinearLayout footer) {
            super(activity);
            this.flow = flow;
            this.footer = footer;
            viewport = new ScrollView(activity);
            // Without fill-viewport the viewport is only as tall as its content, so short dialogs
            // wrap.
            viewport.setFillViewport(false);
            viewport.setClipToPadding(false);
            viewport.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            viewport.setVerticalScrollBarEnabled(true);
            viewport.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            viewport.addView(flow, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            addView(viewport, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            addView(footer, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        /**
         * Requests layout only on a real change, since updateBounds calls this on every run.
         */
        void setMaximumHeight(int value) {
            if (maximumHeight != value) {
                maximumHeight = value;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int specWidth, int specHeight) {
            int width = MeasureSpec.getSize(specWidth);
            // The cap falls back to the display height until one is set, and it is further limited
            // by any bounded height spec from the parent.
            int available = maximumHeight > 0 ? maximumHeight
                    : getResources().getDisplayMetrics().heightPixels;
            if (MeasureSpec.getMode(specHeight) != MeasureSpec.UNSPECIFIED) {
                available = Math.max(0, Math.min(available, MeasureSpec.getSize(specHeight)));
            }
            int fixedWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            // The footer is measured at the exact width with unbounded height, to learn its
            // natural height.
            footer.measure(fixedWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int footerHeight = footer.getMeasuredHeight();
            // Example: 400dp available with a 120dp footer leaves 280dp, so the footer stays
            // fixed; 200dp available leaves 80dp, under 96dp, so the footer is appended to flow
            // and scrolls with the body.
            boolean inline = footerHeight > 0 && available - footerHeight < dp(96);
            if (inline != footerInScroll) {
                if (inline) {
                    // The InLayout variants change children during measure without requesting
                    // another layout of this view.
                    removeViewInLayout(footer);
                    flow.addView(footer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                } else {
                    flow.removeView(footer);
                    addViewInLayout(footer, -1, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT), true);
                }
                footerInScroll = inline;
            }

            // AT_MOST lets short content wrap; the measured height is the viewport plus any fixed
            // footer, capped at the available height.
            int scrollableHeight = Math.max(0, available - (footerInScroll ? 0 : footerHeight));
            viewport.measure(fixedWidth, MeasureSpec.makeMeasureSpec(
                    scrollableHeight, MeasureSpec.AT_MOST));
            int wanted = viewport.getMeasuredHeight() + (footerInScroll ? 0 : footerHeight);
            setMeasuredDimension(width, Math.min(available, wanted));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int scrollableHeight = viewport.getMeasuredHeight();
            // The viewport is placed at the top and a fixed footer right below it; when the footer
            // is inside flow, the viewport lays it out.
            viewport.layout(0, 0, right - left, scrollableHeight);
            if (!footerInScroll) {
                footer.layout(0, scrollableHeight, right - left,
                        scrollableHeight + footer.getMeasuredHeight());
            }
        }
    }

    /**
     * Collects settings; every create builds a fresh dialog, and a custom view reused across
     * dialogs is detached from its earlier parent.
     */
    public static final class Builder {
        private final Activity activity;
        private final Map<Integer, Action> actions = new LinkedHashMap<>();
        private CharSequence title;
        private CharSequence message;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemListener;
        private View view;
        private boolean canceledOnTouchOutside = true;

        public Builder(Activity activity) { this.activity = activity; }

        public Builder setTitle(CharSequence value) { title = value; return this; }
        public Builder setMessage(CharSequence value) { message = value; return this; }
        public Builder setView(View value) { view = value; return this; }

        public Builder setCanceledOnTouchOutside(boolean value) {
            canceledOnTouchOutside = value;
            return this;
        }

        public Builder setItems(CharSequence[] values, DialogInterface.OnClickListener listener) {
            // Cloned so that later changes to the caller's array do not reach the dialog.
            items = values == null ? null : values.clone();
            itemListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return setButton(DialogInterface.BUTTON_POSITIVE, label, listener);
        }

        public Builder setNegativeButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return setButton(DialogInterface.BUTTON_NEGATIVE, label, listener);
        }

        public Builder setNeutralButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return setButton(DialogInterface.BUTTON_NEUTRAL, label, listener);
        }

        private Builder setButton(int which, CharSequence label, DialogInterface.OnClickListener listener) {
            // A null or empty label clears the slot; setting a slot again replaces its action but
            // keeps its original position in the insertion order.
            if (hasText(label)) actions.put(which, new Action(label, listener));
            else actions.remove(which);
            return this;
        }

        public MallDialog create() { return new MallDialog(this); }

        /**
         * Returns the dialog even when show was skipped because the owner was unusable.
         */
        public MallDialog show() {
            MallDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Label and optional click listener for one button slot.
     */
    private static final class Action {
        final CharSequence label;
        final DialogInterface.OnClickListener listener;

        Action(CharSequence label, DialogInterface.OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }
    }
}
