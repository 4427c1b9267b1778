/*
 * Builds the store's Android screens in code, with no layout XML. A light or dark palette is kept
 * in public static color fields, and factory helpers create styled views and append them to a
 * LinearLayout parent. Text helpers format money and order status, small JSON helpers build
 * objects and look them up, and two LinearLayout subclasses choose between side-by-side and
 * stacked layout while measuring. Each helper reads the static colors at the moment it builds a
 * view, so applyPalette must run before a screen is built. Helpers append in call order, and many
 * add a spacer through gap, so the order of calls is the order on screen.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.Layout;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Ui {
    /**
     * Fixed brand colors. They are the same in both modes and are compared by value in textColor.
     */
    public static final int WHITE = 0xffffffff;
    public static final int MAGENTA = 0xff86175f;
    public static final int PINK = 0xffbe4e95;
    public static final int GOLD = 0xffd6b66b;
    public static final int GREEN = 0xff287b19;
    public static final int PLUM = 0xff3b103f;
    /**
     * Read by tint. It is assigned only in applyPalette.
     */
    private static boolean dark;
    /**
     * Palette-dependent colors, reassigned together by applyPalette. A view built earlier keeps
     * the int values it was given, so only views built afterwards pick up a palette switch.
     */
    public static int BG, SURFACE, RAISED, INK, MUTED, LINE, ACCENT, STRONG, SUCCESS;
    public static int ERROR, WARNING, SOFT_PINK, SOFT_GREEN, SOFT_RED, SOFT_AMBER, IMAGE_SURFACE;
    public static int INPUT_SURFACE, INPUT_BORDER, DISABLED_SURFACE, DISABLED_TEXT;
    public static int RIPPLE, RIPPLE_ON_BRAND;

    static { applyPalette(false); }
    /**
     * The mode flag is stored first because every tint call below reads it. Example:
     * applyPalette(true) makes BG take the second (dark) argument.
     */
    static void applyPalette(boolean value) {
        dark = value;
        BG = tint(0xfffcf8fb, 0xff1c1020);
        SURFACE = tint(0xffffffff, 0xff2a1830);
        RAISED = tint(0xfffff9fc, 0xff38203d);
        INK = tint(0xff321e34, 0xfffff1fa);
        MUTED = tint(0xff715c70, 0xffd2bbce);
        LINE = tint(0xffecdfe9, 0xff51364f);
        ACCENT = tint(MAGENTA, 0xffefadd9);
        STRONG = tint(PLUM, 0xfff8d9ee);
        SUCCESS = tint(GREEN, 0xff95dd86);
        ERROR = tint(0xffb42318, 0xffffb4ab);
        WARNING = tint(0xff825000, 0xffffcf86);
        SOFT_PINK = tint(0xfff9edf5, 0xff49223e);
        SOFT_GREEN = tint(0xffeaf7e6, 0xff1d392b);
        SOFT_RED = tint(0xffffefec, 0xff422526);
        SOFT_AMBER = tint(0xfffff6df, 0xff46351f);
        IMAGE_SURFACE = tint(0xfffaf2f8, 0xff211224);
        INPUT_SURFACE = tint(0xfffff9fc, 0xff241429);
        INPUT_BORDER = tint(0xffdbc3d4, 0xff94768c);
        DISABLED_SURFACE = tint(0xffeee3eb, 0xff3a273e);
        DISABLED_TEXT = tint(0xff796275, 0xffcdb8c8);
        RIPPLE = tint(0x2286175f, 0x33de8ec3);
        // The ripple used on brand-filled buttons has the same value in both modes.
        RIPPLE_ON_BRAND = 0x33ffffff;
    }

    /**
     * The parameter shadows the field, which is why the field is read as Ui.dark.
     */
    public static int tint(int light, int dark) { return Ui.dark ? dark : light; }

    // Brand constants are swapped for their palette-aware counterparts.
    public static int textColor(int color) {
        if (color == MAGENTA) return ACCENT;
        if (color == PLUM) return STRONG;
        return color == GREEN ? SUCCESS : color;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. At density 2.625, 20 dp is 52.5,
     * which rounds to 53 px.
     */
    public static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }
    /**
     * A screen is compact when it is narrower than 380 dp or the font scale is at least 1.25.
     * Either condition is enough.
     */
    public static boolean compact(Context context) {
        return context.getResources().getConfiguration().screenWidthDp < 380
            || context.getResources().getConfiguration().fontScale >= 1.25f;
    }
    /**
     * Returns a dp value, not pixels. Callers pass it through dp, for example via pad.
     */
    public static int contentPadding(Context context) {
        return compact(context) ? 16 : 20;
    }
    /**
     * ResponsiveImageView receives the height bounds and aspect ratio as given. Clipping to the
     * outline keeps the image inside the rounded, stroked background, and the 10 dp padding insets
     * it from the border.
     */
    public static ResponsiveImageView productImage(Context c, int minimumHeightDp, int maximumHeightDp, float aspectRatio) {
        ResponsiveImageView image = new ResponsiveImageView(c, minimumHeightDp, maximumHeightDp, aspectRatio);
        GradientDrawable background = bg(c, IMAGE_SURFACE, 18);
        background.setStroke(dp(c, 1), LINE);
        image.setBackground(background);
        image.setClipToOutline(true);
        pad(image, 10);
        return image;
    }
    public static GradientDrawable bg(Context c, int fill, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }
    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }
    public static void pad(View v, int paddingDp) {
        int p = dp(v.getContext(), paddingDp);
        v.setPadding(p, p, p, p);
    }

    /**
     * The spacer is 1 px wide and the given dp tall. In a vertical parent it only adds vertical
     * space.
     */
    public static void gap(LinearLayout p, int height) {
        p.addView(new View(p.getContext()), new LinearLayout.LayoutParams(1, dp(p.getContext(), height)));
    }

    /**
     * Text size is floored at 12 sp, so a request for 10 renders at 12. The size checks further
     * down still use the requested size, not the floored one. Sizes of 22 and above get tighter
     * letter spacing and line spacing for headings.
     */
    public static void type(TextView view, int size, int color, boolean semibold) {
        view.setTextSize(Math.max(12, size));
        view.setTextColor(textColor(color));
        view.setTypeface(view.getResources().getFont(semibold
            ? R.font.manrope_semibold
            : R.font.manrope_regular));
        view.setIncludeFontPadding(false);
        view.setLetterSpacing(size >= 22 ? -0.02f : 0f);
        view.setLineSpacing(dp(view.getContext(), size >= 22 ? 2 : 3), size >= 22 ? 1.05f : 1.13f);
        view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    }

    /**
     * Every text view is added full width. Callers that need a pill shape, such as badge and
     * statusBadge, replace these params afterwards.
     */
    public static TextView text(LinearLayout p, String value, int size, int color, boolean semibold) {
        TextView t = new TextView(p.getContext());
        t.setText(value);
        type(t, size, color, semibold);
        p.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return t;
    }

    public static TextView title(LinearLayout p, String value) {
        TextView title = text(p, value, 28, INK, true);
        // The accessibility heading flag exists only on API 28 and above, so older devices skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        gap(p, 8);
        return title;
    }

    public static void subtitle(LinearLayout p, String value) {
        text(p, value, 15, MUTED, false);
        gap(p, 20);
    }

    /**
     * Creates a padded, rounded, stroked column, appends it to p with a 16 dp bottom margin, and
     * returns the card so callers can fill it.
     */
    public static LinearLayout card(LinearLayout p) {
        LinearLayout c = column(p.getContext());
        pad(c, contentPadding(p.getContext()));
        GradientDrawable surface = bg(c.getContext(), SURFACE, 22);
        surface.setStroke(dp(c.getContext(), 1), LINE);
        c.setBackground(surface);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(c.getContext(), 16);
        p.addView(c, lp);
        return c;
    }

    /**
     * StateListDrawable uses the first state that matches, so the order matters. Disabled comes
     * first so a disabled field that has focus still looks disabled. The empty state set is the
     * catch-all and must come last. The disabled shape has no stroke.
     */
    public static Drawable inputBackground(Context c) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = bg(c, SURFACE, 14);
        focused.setStroke(dp(c, 2), ACCENT);
        GradientDrawable normal = bg(c, INPUT_SURFACE, 14);
        normal.setStroke(dp(c, 1), INPUT_BORDER);
        GradientDrawable disabled = bg(c, DISABLED_SURFACE, 14);
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{}, normal);
        return states;
    }

    public static void styleButton(Button b, boolean primary) {
        // This text color is overridden by the state list at the end of this method. The call is
        // still needed for the font, size and spacing.
        type(b, 16, primary ? WHITE : ACCENT, true);
        b.setAllCaps(false);
        // Removing the state list animator removes the default elevation and press shadow, so the
        // flat drawables below define the look.
        b.setStateListAnimator(null);
        // TextView and View keep separate minimum heights, so both are set. The same applies to
        // the minimum widths below.
        b.setMinHeight(dp(b.getContext(), 56));
        b.setMinimumHeight(dp(b.getContext(), 56));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(b.getContext(), 16), dp(b.getContext(), 12),
            dp(b.getContext(), 16), dp(b.getContext(), 12));
        StateListDrawable states = new StateListDrawable();
        // States are ordered disabled, then focused, then default, for the same first-match reason
        // as in inputBackground.
        GradientDrawable disabled = bg(b.getContext(), DISABLED_SURFACE, 14);
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        GradientDrawable normal = bg(b.getContext(), primary ? MAGENTA : SOFT_PINK, 14);
        // A focused secondary button uses a fill from tint, so in dark mode it differs from its
        // normal SOFT_PINK fill.
        GradientDrawable focused = bg(b.getContext(),
            primary ? PLUM : tint(SOFT_PINK, 0xff244966), 14);
        focused.setStroke(dp(b.getContext(), 2), primary ? PINK : ACCENT);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{}, normal);
        ColorStateList ripple = ColorStateList.valueOf(primary ? RIPPLE_ON_BRAND : RIPPLE);
        // The state list is the ripple's content layer. Primary buttons ripple in translucent
        // white over the brand fill.
        b.setBackground(new RippleDrawable(ripple, states, null));
        b.setTextColor(new ColorStateList(
            new int[][]{{-android.R.attr.state_enabled}, {}},
            new int[]{DISABLED_TEXT, primary ? WHITE : ACCENT}));
    }

    /**
     * The action runs on every click. The button is added full width with a 10 dp top margin.
     */
    public static Button button(LinearLayout p, String label, boolean primary, Runnable action) {
        Button b = new Button(p.getContext());
        b.setText(label);
        styleButton(b, primary);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(p.getContext(), 10);
        p.addView(b, lp);
        b.setOnClickListener(view -> action.run());
        return b;
    }

    /**
     * Adds a bold caption, an 8 dp gap and then the input. The caption is linked to the generated
     * id through setLabelFor, so accessibility services read the label for the field.
     */
    public static EditText field(LinearLayout p, String label, String value, int type) {
        TextView caption = text(p, label, 14, INK, true);
        gap(p, 8);
        EditText e = new EditText(p.getContext());
        e.setId(View.generateViewId());
        caption.setLabelFor(e.getId());
        e.setText(value);
        e.setHint(label);
        e.setInputType(type);
        type(e, 16, INK, false);
        e.setHintTextColor(MUTED);
        // Splits the input type into its class and variation bits. For example, TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD gives class TEXT and variation PASSWORD.
        int inputClass = type & InputType.TYPE_MASK_CLASS;
        int variation = type & InputType.TYPE_MASK_VARIATION;
        // Only text-class types with the multi-line flag grow to 3 to 5 lines. All other types
        // stay on one line and get a Next key to move to the following field.
        boolean multiline = inputClass == InputType.TYPE_CLASS_TEXT
            && (type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
        e.setSingleLine(!multiline);
        if (multiline) {
            e.setMinLines(3);
            e.setMaxLines(5);
            e.setGravity(Gravity.TOP | Gravity.START);
        } else {
            e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        // Masking is applied after setSingleLine because setSingleLine(true) installs its own
        // transformation method, which would replace the password masking if it ran later.
        if ((inputClass == InputType.TYPE_CLASS_TEXT
            && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
            || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
            || (inputClass == InputType.TYPE_CLASS_NUMBER
            && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
            e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        e.setBackground(inputBackground(p.getContext()));
        e.setMinimumHeight(dp(p.getContext(), 56));
        pad(e, 15);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(p.getContext(), 18);
        p.addView(e, lp);
        return e;
    }

    /**
     * The text view starts full width, and the new params make it wrap its content so the green
     * pill fits the word.
     */
    public static void badge(LinearLayout p, String value) {
        TextView b = text(p, value, 12, SUCCESS, true);
        b.setBackground(bg(p.getContext(), SOFT_GREEN, 9));
        b.setPadding(dp(p.getContext(), 9), dp(p.getContext(), 6),
            dp(p.getContext(), 9), dp(p.getContext(), 6));
        b.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        gap(p, 10);
    }

    /**
     * Appends a DetailRow, which decides at measure time whether the value sits beside its label
     * or below it, followed by a 12 dp gap.
     */
    public static void line(LinearLayout p, String label, String value) {
        p.addView(new DetailRow(p.getContext(), label, value),
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(p, 12);
    }

    /**
     * The label appears above the value in a new card. The value is drawn large in PLUM, which
     * textColor maps to STRONG.
     */
    public static void metric(LinearLayout p, String label, String value) {
        LinearLayout c = card(p);
        text(c, label, 13, MUTED, false);
        gap(c, 6);
        text(c, value, 26, PLUM, true);
    }

    public static void metricPair(LinearLayout p, String leftTitle, String leftValue,
                           String rightTitle, String rightValue) {
        // The row needs 144 dp per column plus 10 dp between them, 298 dp in total. It is forced
        // to stack when either value is longer than 12 characters. For example, "₱1,234,567.00"
        // has 13 characters and stacks.
        ResponsiveColumns row = new ResponsiveColumns(p.getContext(), 144, 10,
            leftValue.length() > 12 || rightValue.length() > 12);
        String[] titles = {leftTitle, rightTitle};
        String[] values = {leftValue, rightValue};
        for (int i = 0; i < 2; i++) {
            LinearLayout part = column(p.getContext());
            pad(part, 14);
            part.setBackground(bg(p.getContext(), i == 0 ? SOFT_PINK : SOFT_GREEN, 16));
            // Tabular figures keep the digits of the two amounts the same width.
            text(part, values[i], 24, i == 0 ? PLUM : GREEN, true)
                .setFontFeatureSettings("tnum");
            gap(part, 6);
            text(part, titles[i], 14, MUTED, false);
            // These params are temporary. ResponsiveColumns replaces them on its first measure.
            row.addView(part, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        p.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Returns the row without adding it to a parent. Children get side-by-side columns only when
     * each can have 140 dp plus 8 dp spacing.
     */
    public static LinearLayout actionRow(Context context) {
        return new ResponsiveColumns(context, 140, 8, false);
    }

    public static void divider(LinearLayout p) {
        View dividerLine = new View(p.getContext());
        dividerLine.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(MATCH_PARENT, dp(p.getContext(), 1));
        params.topMargin = dp(p.getContext(), 4);
        params.bottomMargin = dp(p.getContext(), 16);
        p.addView(dividerLine, params);
    }

    /**
     * Formats with US grouping and two decimals, for example 123456 cents becomes "₱1,234.56". The
     * value goes through a double, so it is exact only while the cents stay within double
     * precision.
     */
    public static String money(long cents) {
        return String.format(Locale.US, "₱%,.2f", cents / 100.0);
    }

    /**
     * Surrounding whitespace is removed, so input made only of spaces reads as an empty string.
     */
    public static String val(EditText e) { return e.getText().toString().trim(); }
    // Builds an object from alternating key/value arguments.
    public static JSONObject obj(Object... p) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < p.length; i += 2) {
                o.put(String.valueOf(p[i]), p[i + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return o;
    }

    /**
     * Returns an empty object rather than null when the array is absent or no element has a
     * matching "id", so callers can chain opt calls directly. Elements that are not objects are
     * skipped, and the first match wins.
     */
    public static JSONObject find(JSONArray array, String id) {
        if (array == null) return new JSONObject();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optString("id").equals(id)) return item;
        }
        return new JSONObject();
    }

    public static String name(JSONObject data, String key, String id) {
        // Falls back to the id itself when no entry is found or the entry has no "name".
        return find(data.optJSONArray(key), id).optString("name", id);
    }

    /**
     * Capitalizes the first character and turns underscores into spaces, so "out_for_delivery"
     * becomes "Out for delivery". An empty string becomes "Pending".
     */
    public static String pretty(String value) {
        if (value.isEmpty()) return "Pending";
        return value.substring(0, 1).toUpperCase(Locale.US)
            + value.substring(1).replace('_', ' ');
    }

    public static String statusLabel(String status) {
        switch (status) {
            case "placed": return "Preparing items";
            case "ready": return "Ready for pickup";
            case "received": return "At sorting center";
            case "packed": return "Ready for delivery";
            case "dispatched": return "On the way";
            case "delivered": return "Delivered";
            case "cancelled": return "Cancelled";
            // An unknown status is still shown, in readable form, through pretty.
            default: return pretty(status);
        }
    }

    public static String statusNote(String status) {
        switch (status) {
            case "placed": return "Each seller is preparing their part of your order.";
            case "ready": return "All sellers are ready. Next: collection at the sorting center.";
            case "received": return "Your items are being checked and packed together.";
            case "packed": return "Your package is ready for the delivery rider.";
            case "dispatched": return "The rider has your package. Have your COD amount ready.";
            case "delivered": return "Delivery is complete. Thank you for shopping locally.";
            case "cancelled": return "This order is closed and reserved stock has been released.";
            default: return "Open the order to review its latest recorded update.";
        }
    }

    /**
     * Cancelled orders are shown in red, delivered orders in green, and every other status in the
     * accent pink.
     */
    public static void statusBadge(LinearLayout p, String status) {
        int color = status.equals("cancelled") ? ERROR
            : status.equals("delivered") ? SUCCESS : ACCENT;
        int fill = status.equals("cancelled") ? SOFT_RED
            : status.equals("delivered") ? SOFT_GREEN : SOFT_PINK;
        TextView badge = text(p, statusLabel(status), 12, color, true);
        badge.setBackground(bg(p.getContext(), fill, 9));
        badge.setPadding(dp(p.getContext(), 10), dp(p.getContext(), 6),
            dp(p.getContext(), 10), dp(p.getContext(), 6));
        badge.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        gap(p, 10);
    }

    public static Button choice(LinearLayout p, String label, boolean selected, Runnable action) {
        Button b = new Button(p.getContext());
        b.setText(label);
        // A selected choice uses the primary style. The minimum height and padding set afterwards
        // replace the 56 dp and 16/12 dp that styleButton applied, so this order must be kept.
        styleButton(b, selected);
        b.setSelected(selected);
        b.setMinHeight(dp(p.getContext(), 48));
        b.setMinimumHeight(dp(p.getContext(), 48));
        b.setPadding(dp(p.getContext(), 14), dp(p.getContext(), 10),
            dp(p.getContext(), 14), dp(p.getContext(), 10));
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Choices wrap their content and are spaced by a right margin. They are meant to sit in a
        // horizontal row.
        lp.rightMargin = dp(p.getContext(), 8);
        p.addView(b, lp);
        b.setOnClickListener(view -> action.run());
        return b;
    }
    public static void alert(Activity c, String title, String body) {
        new MallDialog.Builder(c).setTitle(title).setMessage(body)
            .setPositiveButton("OK", null).show();
    }

    /**
     * The action runs only when Confirm is pressed. Cancel has no listener.
     */
    public static void confirm(Activity c, String title, String body, Runnable action) {
        new MallDialog.Builder(c).setTitle(title).setMessage(body)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Confirm", (dialog, which) -> action.run())
            .show();
    }

    public static ScrollView scroll(Context c, LinearLayout child) {
        ScrollView s = new ScrollView(c);
        // Fill viewport stretches a short child to the viewport height. Without clipping to
        // padding, content can scroll into the padding area.
        s.setFillViewport(true);
        s.setClipToPadding(false);
        s.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        s.addView(child);
        return s;
    }

    public static void empty(LinearLayout p, String heading, String body) {
        LinearLayout c = card(p);
        text(c, heading, 20, INK, true);
        gap(c, 8);
        text(c, body, 14, MUTED, false);
    }

    /**
     * The decimal point is moved two places to the right and an exact long is required. "12.5"
     * becomes 1250. "12.345" becomes 1234.5, which is not whole, so it fails. Null, text, and
     * values too large for a long also fail. Every failure becomes the same user-facing message.
     * Negative amounts pass through, for example "-5" becomes -500.
     */
    public static long cents(String value) {
        try {
            BigDecimal amount = new BigDecimal(value).movePointRight(2);
            return amount.longValueExact();
        } catch (Exception cause) {
            throw new IllegalArgumentException("Enter a valid amount with up to two decimal places.");
        }
    }

    private static final class DetailRow extends LinearLayout {
        private final TextView label;
        private final TextView value;
        /**
         * Null until the first measure, so the first pass always applies a layout. After that it
         * records the last decision.
         */
        private Boolean previousStack;

        DetailRow(Context context, String labelValue, String valueText) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.TOP);
            setBaselineAligned(false);
            label = text(this, labelValue, 14, MUTED, false);
            value = text(this, valueText, 15, INK, true);
            value.setFontFeatureSettings("tnum");
        }

        // Places the value beside its label only when both fit comfortably.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Text widths are measured unwrapped. The row stacks on a large font scale, on a width
            // under 260 dp, when the value alone needs more than 48% of the width, or when label,
            // value and a 20 dp gap do not fit. Example: 300 px available and a 160 px value, 160
            // > 144, so the row stacks.
            int available = Math.max(0, MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight());
            float rawLabelWidth = Layout.getDesiredWidth(label.getText(), label.getPaint());
            float rawValueWidth = Layout.getDesiredWidth(value.getText(), value.getPaint());
            boolean stack = compactMeasure(getContext()) || available < dp(getContext(), 260)
                || rawValueWidth > available * 0.48f
                || rawLabelWidth + rawValueWidth + dp(getContext(), 20) > available;
            // Params are rebuilt only when the decision changes. setLayoutParams requests a new
            // layout, so doing it on every pass would keep triggering layouts.
            if (previousStack == null || previousStack.booleanValue() != stack) {
                previousStack = stack;
                setOrientation(stack ? VERTICAL : HORIZONTAL);
                label.setLayoutParams(stack
                    ? new LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    : new LayoutParams(0, WRAP_CONTENT, 1));
                value.setLayoutParams(new LayoutParams(stack ? MATCH_PARENT : WRAP_CONTENT, WRAP_CONTENT));
                label.setPadding(0, 0, stack ? 0 : dp(getContext(), 12), 0);
                value.setPadding(0, stack ? dp(getContext(), 5) : 0, 0, 0);
                value.setGravity(stack ? Gravity.START : Gravity.END);
            }
            // The parent measure must run after the orientation and params change so it uses the
            // new arrangement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        private boolean compactMeasure(Context context) {
            // This threshold is 1.30, stricter than the 1.25 used by compact and
            // ResponsiveColumns.
            return context.getResources().getConfiguration().fontScale >= 1.30f;
        }
    }

    private static final class ResponsiveColumns extends LinearLayout {
        private final int minimumWidthDp;
        private final int spacingDp;
        private final boolean forceStack;
        private Boolean previousStack;
        /**
         * Starts at -1 so the first measure always applies params. It also makes children added
         * later get params matching the current orientation.
         */
        private int arrangedCount = -1;

        ResponsiveColumns(Context context, int minimumWidthDp, int spacingDp,
                          boolean forceStack) {
            super(context);
            this.minimumWidthDp = minimumWidthDp;
            this.spacingDp = spacingDp;
            this.forceStack = forceStack;
            setOrientation(VERTICAL);
            setGravity(Gravity.TOP);
            setBaselineAligned(false);
        }

        // Lays children out side by side when each gets its minimum width, otherwise stacks them.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int childCount = getChildCount();
            int available = Math.max(0, MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight());
            // The required width is in dp. Example: 2 children at 144 dp with 10 dp spacing need
            // 298 dp, which is then converted to pixels and compared with the available width.
            int required = minimumWidthDp * childCount
                + spacingDp * Math.max(0, childCount - 1);
            boolean stack = forceStack
                || getResources().getConfiguration().fontScale >= 1.25f
                || available < dp(getContext(), required);
            if (previousStack == null || previousStack.booleanValue() != stack
                || arrangedCount != childCount) {
                previousStack = stack;
                arrangedCount = childCount;
                setOrientation(stack ? VERTICAL : HORIZONTAL);
                for (int index = 0; index < childCount; index++) {
                    LayoutParams params = stack
                        ? new LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                        : new LayoutParams(0, WRAP_CONTENT, 1);
                    // Spacing goes between children only. Stacked children get it as a top margin,
                    // side-by-side children as a start margin, which mirrors in right-to-left
                    // layouts.
                    if (index > 0) {
                        int spacing = dp(getContext(), spacingDp);
                        if (stack) params.topMargin = spacing;
                        else params.setMarginStart(spacing);
                    }
                    getChildAt(index).setLayoutParams(params);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
