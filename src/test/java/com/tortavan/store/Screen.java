package com.tortavan.store;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Reads and drives what a person sees: the visible text of a window, taps by label, waiting for the store. */
final class Screen {
    private Screen() { }

    /** The visible text of a view tree, one line per text view, in drawing order. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.length() > 0) out.append(value).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The visible views of a tree whose text, or content description, equals label. */
    static List<View> find(View view, String label) {
        List<View> found = new ArrayList<>();
        find(view, label, found);
        return found;
    }

    private static void find(View view, String label, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if ((view instanceof TextView && label.contentEquals(((TextView) view).getText()))
            || (view.getContentDescription() != null && label.contentEquals(view.getContentDescription()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), label, found);
        }
    }

    /** The views of a type in a tree, in drawing order. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    /** The first field of a tree with this hint. */
    static EditText field(View view, String hint) {
        for (EditText field : views(view, EditText.class)) {
            if (hint.equals(String.valueOf(field.getHint()))) return field;
        }
        throw new AssertionError("No field \"" + hint + "\":\n" + text(view));
    }

    /** Replaces the text of each field named by its hint, in hint, value pairs. */
    static void fill(View view, String... hintsAndValues) {
        for (int i = 0; i < hintsAndValues.length; i += 2) field(view, hintsAndValues[i]).setText(hintsAndValues[i + 1]);
    }

    /** Taps the first visible view labelled label, then lets the main thread catch up. */
    static void tap(View root, String label) {
        List<View> found = find(root, label);
        if (found.isEmpty()) throw new AssertionError("No \"" + label + "\" on screen:\n" + text(root));
        View target = found.get(0);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The content of the dialog shown last, or null when none is showing. */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    /** Runs the main thread until the window shows text, or fails after ten seconds. */
    static void waitFor(Activity activity, String text) {
        long end = System.currentTimeMillis() + 10_000;
        View root = activity.getWindow().getDecorView();
        while (true) {
            ShadowLooper.idleMainLooper();
            View dialog = dialog();
            if (text(root).contains(text) || (dialog != null && text(dialog).contains(text))) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("\"" + text + "\" never showed:\n" + text(root));
            try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    /** Runs the main thread until nothing on screen says it is loading. */
    static void loaded(Activity activity) {
        long end = System.currentTimeMillis() + 15_000;
        View root = activity.getWindow().getDecorView();
        while (text(root).contains("Loading") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
        ShadowLooper.idleMainLooper();
    }
}
