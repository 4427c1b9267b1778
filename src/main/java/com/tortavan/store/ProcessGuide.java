/*
 * Turns an order's status and codStatus, plus the viewer's role and seller id, into a Step naming
 * the stage, the owning team, the acting tab and a checklist. forOrder picks the Step with a
 * switch on status, and delivered orders are split further by codStatus and payoutStatus. owned
 * marks a Step as actionable when the viewer's role equals the stage's acting role. renderInto and
 * checklist write a Step into a LinearLayout as a heading block and numbered checks; nothing is
 * kept between calls.
 */
package com.tortavan.store;

import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local next-step guidance for an order, derived from its recorded status and cash stage.
 */
public final class ProcessGuide {
  /**
   * Immutable description of one stage.
   */
  public static final class Step {
    /** Short name of the current stage. */
    public final String title;
    /** Team that owns the next action. */
    public final String owner;
    /**
     * Body text shown under the title by renderInto; for some stages it differs by role.
     */
    public final String detail;
    /** Tab that can perform the action; empty when no action is pending. */
    public final String actionTab;
    /** True when the current role owns this step. */
    public final boolean actionByThisApp;
    /**
     * Ordered checks that checklist numbers from 1; empty when none are given.
     */
    public final List<String> checks;

    private Step(String title, String owner, String detail, String actionTab,
                 boolean actionByThisApp, String... checks) {
      this.title = title;
      this.owner = owner;
      this.detail = detail;
      this.actionTab = actionTab;
      this.actionByThisApp = actionByThisApp;
      // Arrays.asList wraps the varargs array, and the unmodifiable view stops callers from
      // changing the list.
      this.checks = Collections.unmodifiableList(Arrays.asList(checks));
    }
  }

  public static Step forOrder(JSONObject order, String role, String sellerId) {
    // A null order becomes an empty object. optString then returns empty strings, so status ""
    // reaches the default step.
    JSONObject source = order == null ? new JSONObject() : order;
    String status = source.optString("status");
    String cod = source.optString("codStatus");
    switch (status) {
      case "placed": {
        // Null when sellerId is blank, sellerTotals is missing, or no entry matches this seller.
        String seller = sellerStatus(source, sellerId);
        boolean ready = "ready".equals(seller);
        // A seller whose own entry cannot be found gets a step with no action instead of a prompt
        // to confirm.
        if ("seller".equals(role) && seller == null) {
          return new Step("Check your store's assignment", "Seller",
              "This record does not include your store's preparation status. Refresh the order and check your assigned items before confirming preparation.",
              "Orders", false);
        }
        // For sellers, actionByThisApp is true only while their own entry is not "ready", so a
        // store that has already confirmed is not asked again. Other roles see the general
        // explanation and never act at this stage.
        return new Step(ready && "seller".equals(role) ? "Your items are ready" : "Seller preparation",
            "Seller",
            "seller".equals(role)
                ? (ready ? "Your store has already confirmed preparation. Keep its items ready while the other sellers finish; do not confirm the same preparation again."
                  : "Check your store's items and quantities, then confirm preparation when they are ready for the sorting handover.")
                : "Each seller prepares only its own items. Sorting waits until every seller has marked their items ready.",
            "Orders", "seller".equals(role) && !ready,
            "Match your store's items and quantities.",
            "Check condition before confirming preparation.");
      }
      case "ready":
        // From here on owned decides actionability by role. For example, only role "sorting" acts
        // on the Inbound tab, and every other role sees which team owns the step.
        return owned("Receive the complete order", "Sorting", role, "sorting", "Inbound",
            "Sorting checks the arrivals from every seller and records receipt only when the complete order is at the center.",
            "Match the order reference and all seller items.",
            "Count quantities and check condition.",
            "Keep an incomplete order at this stage and coordinate the missing items.");
      case "received":
        return owned("Check and pack", "Sorting", role, "sorting", "Inbound",
            "Sorting brings the received items together and marks the package packed after it is checked, sealed, and labeled.",
            "Match every received item to this customer order.",
            "Pack safely and label the order reference.");
      case "packed":
        return owned("Assign a rider and dispatch", "Sorting", role, "sorting", "Dispatch",
            "Sorting hands the sealed package to an active rider connected to this center and records the dispatch. That rider then sees it in Delivery.",
            "Choose the rider who is actually accepting the package.",
            "Match the order, customer, address, and COD amount.");
      case "dispatched":
        // Only the role "shopping" gets customer-facing wording; the action still belongs to the
        // "delivery" role.
        return owned("Customer delivery", "Delivery", role, "delivery", "Tasks",
            "shopping".equals(role)
                ? "Your assigned rider is handling the delivery. Have the order's full COD amount ready and check the package at handover."
                : "Only the assigned rider confirms delivery after the customer receives the order and the full COD amount is collected.",
            "Confirm the customer and package.", "Count the full COD amount.",
            "Enter who received it and the delivery proof reference.");
      case "delivered":
        // Delivered orders branch on where codStatus says the cash is recorded, checked in the
        // order "rider", "sorting", then "company".
        if ("rider".equals(cod)) {
          return owned("Sorting receives the rider's cash", "Sorting", role, "sorting", "Cash",
              "delivery".equals(role)
                  ? "Count the collected COD with your sorting center and agree on a receipt reference. Sorting records the receipt in its own app."
                  : "The delivery is complete, and COD is still recorded with the rider. Sorting must count the actual cash and acknowledge receipt.",
              "Check the rider, order reference, and expected amount.",
              "Count the physical cash together.", "Keep one agreed receipt reference for this handover.");
        }
        if ("sorting".equals(cod)) {
          return owned("Company receives sorting-center cash", "Company", role, "company", "Collections",
              "sorting".equals(role)
                  ? "Prepare the center's cash handover and agree on its receipt reference. Company records the amount it actually receives."
                  : "Sorting has acknowledged the rider's cash. Company counts the center's remittance and records its own receipt.",
              "Check the sorting center and order reference.", "Count the full remitted amount before acknowledging it.");
        }
        // Order matters here. "paid" is checked first, then a record with no payoutStatus key at
        // all, then any other value, including "", which leads to the payout review step.
        if ("company".equals(cod) && "paid".equals(source.optString("payoutStatus"))) {
          return new Step("Seller payout recorded", "Company",
              "Delivery, Company cash receipt, and seller payout are recorded. Keep the receipt and payment references. Sponsor payouts have their own ledger.",
              "", false);
        }
        if ("company".equals(cod) && !source.has("payoutStatus")) {
          return new Step("Delivery and collection complete", "Company",
              "Delivery is complete, and Company has recorded the COD receipt. Seller and sponsor settlements are handled in their authorized workspaces.",
              "", false);
        }
        if ("company".equals(cod)) {
          return owned("Review the seller payout", "Company", role, "company", "Payouts",
              "Company cash receipt is recorded. Review each seller's amount, make the external payment, then record its payment reference. Recording a payout does not send money.",
              "Review every seller and the exact net amount.",
              "Confirm the external payment has already reached the listed sellers.",
              "Keep its payment reference; never pay again just because saving was interrupted.");
        }
        // Any other codStatus, including an empty one, ends here with no action tab.
        return new Step("Check the collection history", "Company",
            "Delivery is recorded, but the cash stage is not recognized. Refresh the order and ask Company to review its history before recording another cash action.",
            "", false);
      case "cancelled":
        return new Step("Order closed", "No further handover",
            "This order is cancelled. Review its recorded history if you need to check what happened.", "", false);
      default:
        // Also reached for an empty or unrecognised status.
        return new Step("Refresh before continuing", "Responsible local team",
            "The current order stage is unavailable. Refresh the order and check its history before confirming any handover.",
            "", false);
    }
  }

  private static Step owned(String title, String owner, String role, String actionRole,
                            String actionTab, String detail, String... checks) {
    // actionRole is always a constant here, so a null role simply gives a step with no action.
    return new Step(title, owner, detail, actionTab, actionRole.equals(role), checks);
  }

  /**
   * Returns the status of the first sellerTotals entry whose sellerId matches, skipping entries
   * that are not objects. A match with no status gives "" instead of null, which forOrder treats
   * as not ready.
   */
  private static String sellerStatus(JSONObject order, String sellerId) {
    if (sellerId == null || sellerId.isEmpty()) return null;
    JSONArray totals = order.optJSONArray("sellerTotals");
    if (totals == null) return null;
    for (int index = 0; index < totals.length(); index++) {
      JSONObject total = totals.optJSONObject(index);
      if (total != null && sellerId.equals(total.optString("sellerId"))) return total.optString("status");
    }
    return null;
  }

  public static void renderInto(LinearLayout layout, Step step) {
    Ui.gap(layout, 10);
    // An empty actionTab means nothing is pending. Otherwise the heading is "Your next step" when
    // this role acts, or the owning team's name when it does not, and it is green only in the
    // first case.
    Ui.text(layout, step.actionTab.isEmpty()
        ? "Recorded order status"
        : step.actionByThisApp
        ? "Your next step"
        : "Next responsible team · " + step.owner, 13,
        step.actionByThisApp ? Ui.GREEN : Ui.MUTED, true);
    Ui.gap(layout, 6);
    Ui.text(layout, step.title, 17, Ui.INK, true);
    Ui.gap(layout, 6);
    Ui.text(layout, step.detail, 14, Ui.MUTED, false);
  }

  /**
   * Writes a fixed heading, then each check prefixed by its 1-based position, for example "1.
   * Match your store's items and quantities.". With no checks, only the heading appears.
   */
  public static void checklist(LinearLayout layout, Step step) {
    Ui.text(layout, "Before you confirm", 16, Ui.PLUM, true);
    Ui.gap(layout, 8);
    for (int index = 0; index < step.checks.size(); index++) {
      Ui.text(layout, (index + 1) + ". " + step.checks.get(index), 14, Ui.MUTED, false);
      Ui.gap(layout, 7);
    }
  }
}
