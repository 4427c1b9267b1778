/*
 * Builds the shared pieces of an operations form dialog and runs its save round trip. submit shows
 * a saving notice and locks the dialog through busy. It then hands the command to a Dispatcher, by
 * default the hosting MallActivity, and either dismisses the dialog and runs onSuccess or unlocks
 * it and shows a recovery message suited to the command. Locks live in a static weak map keyed by
 * dialog, so each dialog has at most one save in flight, and each callback acts only if its own
 * lock is still current. countedAmount and reviewAgainOnEdit add cash-count checks and
 * acknowledgement resets.
 */
package com.tortavan.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

final class OpsForm {
  /**
   * Lets submit send through something other than MallActivity. submit treats onResponse as
   * success and the onError string as the failure cause, and ignores either callback once its lock
   * is gone.
   */
  interface Dispatcher {
    void submit(String command, JSONObject payload, Consumer<JSONObject> onResponse,
                Consumer<String> onError);
  }

  static LinearLayout body(Activity activity) {
    LinearLayout body = Ui.column(activity);
    // Compact screens get an 18 dp side gutter instead of 24 dp, with 8 dp above and 12 dp below
    // in both cases.
    int gutter = Ui.compact(activity) ? 18 : 24;
    body.setPadding(Ui.dp(activity, gutter), Ui.dp(activity, 8),
        Ui.dp(activity, gutter), Ui.dp(activity, 12));
    return body;
  }

  /**
   * Adds an empty message line after a 12 dp gap. The polite live region makes screen readers
   * announce later text changes without interrupting current speech.
   */
  static TextView error(LinearLayout body) {
    Ui.gap(body, 12);
    TextView error = Ui.text(body, "", 15, Ui.ERROR, false);
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    return error;
  }

  /**
   * Adds a full-width checkbox at least 60 dp tall on a rounded soft pink background. Pair it with
   * reviewAgainOnEdit so that edits uncheck it.
   */
  static CheckBox acknowledgment(LinearLayout body, String text) {
    CheckBox box = new CheckBox(body.getContext());
    box.setText(text);
    Ui.type(box, 15, Ui.INK, false);
    box.setMinHeight(Ui.dp(body.getContext(), 60));
    box.setPadding(Ui.dp(body.getContext(), 12), Ui.dp(body.getContext(), 14),
        Ui.dp(body.getContext(), 14), Ui.dp(body.getContext(), 14));
    box.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
    box.setBackground(Ui.bg(body.getContext(), Ui.SOFT_PINK, 14));
    body.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return box;
  }

  /**
   * Restyles the same line that submit uses for its saving notice into an error box. A null or
   * blank message falls back to a generic note that the entries are kept.
   */
  static void error(TextView error, String message) {
    error.setTextColor(Ui.ERROR);
    error.setBackground(Ui.bg(error.getContext(), Ui.SOFT_RED, 14));
    Ui.pad(error, 14);
    error.setText(message == null || message.trim().isEmpty()
        ? "Unable to save. Your entries are still here. Check the connection before trying again."
        : message);
    // Scroll the message into view once it has been laid out.
    error.post(() -> error.requestRectangleOnScreen(
        new Rect(0, 0, error.getWidth(), error.getHeight()), false));
  }

  /**
   * Sets the flag on the view and, recursively, on every descendant. Unlike BusyState it records
   * nothing, so earlier per-view states are overwritten.
   */
  static void enabled(View view, boolean enabled) {
    view.setEnabled(enabled);
    if (!(view instanceof ViewGroup)) return;
    ViewGroup group = (ViewGroup) view;
    for (int index = 0; index < group.getChildCount(); index++) {
      enabled(group.getChildAt(index), enabled);
    }
  }

  /**
   * The presence of an entry is the "save in flight" flag that submit and busy check. Weak keys
   * let an unreferenced dialog drop out of the map on their own.
   */
  private static final Map<MallDialog, BusyState> busyStates = new WeakHashMap<>();
  /**
   * Snapshot of a dialog's enabled flags and positive-button label, taken before locking, so that
   * restore puts each view back as it was instead of enabling everything.
   */
  private static final class BusyState {
    final MallDialog dialog;
    final Button positive;
    final CharSequence label;
    final View decor;
    /**
     * Keyed by view identity. Each content view, each descendant and each present dialog button
     * maps to its enabled flag at lock time.
     */
    final Map<View, Boolean> enabledBefore = new IdentityHashMap<>();
    final View.OnAttachStateChangeListener lifecycle;

    BusyState(MallDialog dialog, View contentView) {
      this.dialog = dialog;
      // The snapshot is taken here, before disable runs, so it holds the pre-busy flags. The
      // dialog buttons are remembered in the loop below as well as the content tree.
      remember(contentView);
      for (int which : new int[] { DialogInterface.BUTTON_POSITIVE,
          DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
        Button button = dialog.getButton(which);
        if (button != null) remember(button);
      }
      positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      // The label is empty when there is no positive button; restore writes a label back only when
      // positive exists.
      label = positive == null ? "" : positive.getText();
      // Null when the dialog has no window. In that case no detach listener is registered and the
      // entry stays until busy(false) is called.
      decor = dialog.getWindow() == null ? null : dialog.getWindow().getDecorView();
      // If the dialog window goes away while busy, drop this entry so later saves are not blocked.
      lifecycle = new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View v) {}

        @Override public void onViewDetachedFromWindow(View v) {
          // The entry is removed only if it still belongs to this state, so a newer lock for the
          // same dialog survives. After removal, pending submit callbacks see no matching state
          // and do nothing.
          if (busyStates.get(dialog) == BusyState.this) busyStates.remove(dialog);
          v.removeOnAttachStateChangeListener(this);
          enabledBefore.clear();
        }
      };
    }

    void remember(View view) {
      enabledBefore.put(view, view.isEnabled());
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) remember(group.getChildAt(index));
      }
    }

    /**
     * Disables every remembered view and relabels the positive button. setCancelable(false) stops
     * the dialog being cancelled while the save runs. The decor view is then watched for
     * detachment.
     */
    void disable() {
      for (View view : enabledBefore.keySet()) view.setEnabled(false);
      if (positive != null) positive.setText("Saving…");
      dialog.setCancelable(false);
      if (decor != null) decor.addOnAttachStateChangeListener(lifecycle);
    }

    /**
     * Unhooks the detach listener first, then reapplies each saved flag. Clearing the map drops
     * the held view references.
     */
    void restore() {
      if (decor != null) decor.removeOnAttachStateChangeListener(lifecycle);
      for (Map.Entry<View, Boolean> item : enabledBefore.entrySet()) {
        item.getKey().setEnabled(item.getValue());
      }
      enabledBefore.clear();
      if (positive != null) positive.setText(label);
      dialog.setCancelable(true);
    }
  }

  /**
   * busy=true does nothing if a lock already exists, which keeps the first snapshot taken while
   * views were still enabled. A second snapshot would record everything as disabled. busy=false
   * removes the entry before restoring.
   */
  static void busy(MallDialog dialog, View contentView, boolean busy) {
    if (busy) {
      if (busyStates.containsKey(dialog)) return;
      BusyState state = new BusyState(dialog, contentView);
      busyStates.put(dialog, state);
      state.disable();
      return;
    }
    BusyState state = busyStates.remove(dialog);
    if (state != null) state.restore();
  }

  static void submit(Activity activity, MallDialog dialog, View contentView,
      String command, JSONObject payload, TextView error, Runnable onSuccess) {
    // The cast happens inside the lambda at dispatch time. A host that is not a MallActivity
    // throws ClassCastException inside submit's try block, which shows it as a form error.
    submit(activity, dialog, contentView, command, payload, error, onSuccess,
        (c, p, r, e) -> ((MallActivity) activity).submitCommand(c, p, r, e));
  }

  static void submit(Activity activity, MallDialog dialog, View contentView,
      String command, JSONObject payload, TextView error, Runnable onSuccess,
      Dispatcher dispatcher) {
    // Silently ignores the call when the activity is finishing or destroyed, the dialog is hidden,
    // or a save for this dialog is still locked. This stops repeated taps from sending twice.
    if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()
        || busyStates.containsKey(dialog)) {
      return;
    }
    error.setTextColor(Ui.STRONG);
    error.setBackground(Ui.bg(activity, Ui.SOFT_PINK, 14));
    Ui.pad(error, 14);
    error.setText("Saving this record… Keep the app open until confirmation.");
    busy(dialog, contentView, true);
    // This state is the token that each callback compares against. If a detach cleared the lock,
    // or a newer save replaced it, a late callback returns early.
    BusyState state = busyStates.get(dialog);
    try {
      dispatcher.submit(command, payload,
        response -> {
          if (busyStates.get(dialog) != state) return;
          busy(dialog, contentView, false);
          // The lock is always released first. onSuccess runs only when the dialog could also be
          // dismissed, so it is skipped if the activity finished meanwhile.
          if (!activity.isFinishing() && !activity.isDestroyed() && dialog.isShowing()) {
            dialog.dismiss();
            onSuccess.run();
          }
        },
        message -> {
          if (busyStates.get(dialog) != state) return;
          busy(dialog, contentView, false);
          if (!activity.isFinishing() && !activity.isDestroyed() && dialog.isShowing()) {
            // The dialog stays open with its entries kept, and the cause is extended with advice
            // that depends on the command.
            error(error, recoveryMessage(command, message));
          }
        });
    } catch (RuntimeException exception) {
      // Show an unexpected dispatch failure in the form and keep the entries.
      if (busyStates.get(dialog) == state) {
        // This check matters if the dispatcher already ran a callback before throwing. That
        // callback released the lock, so the exception is not shown over its result.
        busy(dialog, contentView, false);
        error(error, recoveryMessage(command, exception.getMessage()));
      }
    }
  }

  /**
   * A null or blank cause becomes a generic server note; otherwise the trimmed cause comes first.
   * Payout, remittance and order-advance commands each get their own advice, and any other command
   * gets a concurrent-edit hint. For example, "remitRider" with cause "  Timeout " yields
   * "Timeout" followed by the receipt-reference advice.
   */
  static String recoveryMessage(String command, String cause) {
    String detail = cause == null || cause.trim().isEmpty()
        ? "The server could not confirm this change." : cause.trim();
    if ("paySeller".equals(command) || "payReferralCommission".equals(command)) {
      return detail
          + "\n\nYour payment reference is still here. Refresh the payout history and check for this reference before recording again. Do not send another payment because this save was interrupted.";
    }
    if ("remitRider".equals(command) || "remitCenter".equals(command)) {
      return detail
          + "\n\nYour receipt details are still here. Refresh the order history and check for this reference before recording again. Do not repeat the cash handover.";
    }
    if ("advanceOrder".equals(command) || "advanceSeller".equals(command)) {
      return detail
          + "\n\nYour entries are still here. Refresh the order history before retrying. If this step is already recorded, continue from its current stage.";
    }
    return detail
        + "\n\nYour entries are still here. If another person changed this record, refresh and review their changes before saving again.";
  }

  /** Parses the counted cash amount and requires it to match the expected amount exactly. */
  static long countedAmount(String value, long expectedCents) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException("Enter the amount you actually counted.");
    }
    long counted = Ui.cents(value.trim());
    // A negative expected amount is refused too, so no input can pass when the caller's
    // expectation is negative.
    if (expectedCents < 0 || counted < 0) {
      throw new IllegalArgumentException("The cash amount must not be negative.");
    }
    // Only an exact match passes. With expectedCents 150000, any input that Ui.cents turns into
    // 149999 is rejected, and the message names the expected amount.
    if (counted != expectedCents) {
      throw new IllegalArgumentException("The counted amount must match "
          + Ui.money(expectedCents)
          + ". If it differs, keep this handover open and ask the responsible team to reconcile it.");
    }
    return counted;
  }

  /**
   * Success clears any earlier field error. Failure puts the message on the field, focuses it and
   * rethrows the same exception to the caller.
   */
  static long requireCountedAmount(EditText input, long expectedCents) {
    try {
      long amount = countedAmount(Ui.val(input), expectedCents);
      input.setError(null);
      return amount;
    } catch (IllegalArgumentException invalid) {
      input.setError(invalid.getMessage());
      input.requestFocus();
      throw invalid;
    }
  }

  /** Editing any of the given fields clears a previously checked acknowledgement. */
  static void reviewAgainOnEdit(CheckBox acknowledged, EditText... inputs) {
    // One watcher instance is shared by all inputs. It unchecks the box on every text change,
    // including a setText made by code after this is attached.
    TextWatcher reset = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        acknowledged.setChecked(false);
      }
      @Override public void afterTextChanged(Editable s) {}
    };
    // Null entries in inputs are skipped.
    for (EditText input : inputs) if (input != null) input.addTextChangedListener(reset);
  }
}
