/*
 * Company-direct storefront screens. The code decides whether the mode is active, edits shipping
 * rates and payment instructions, edits a product's price and stock, and lists catalog items,
 * referral records and orders. It also shows the actions allowed for an order based on role and
 * status. Every edit goes through `form`. That helper opens a dialog and calls the Arguments body
 * only when Confirm is tapped, so exceptions raised while reading or parsing fields appear as the
 * dialog's error. The helpers `select` and `form` are shared with the checkout screen.
 */
package com.tortavan.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectStoreUi {
  /**
   * Returns true only when the storefront's mode is "company_direct". A null state or a missing
   * storefront returns false.
   */
  static boolean enabled(JSONObject s) {
    if (s == null) return false;
    JSONObject store = s.optJSONObject("storefront");
    return store != null && "company_direct".equals(store.optString("mode"));
  }

  static void settings(Activity a, JSONObject s, Runnable refresh) {
    JSONObject store = s.optJSONObject("storefront");
    JSONObject rates = store.optJSONObject("shippingRates");
    JSONObject payments = store.optJSONObject("paymentInstructions");
    LinearLayout p = OpsForm.body(a);
    Ui.text(p, "Shipping is charged once per order. Changes apply to new orders. Enter verified company receiving-account details.",
        14, Ui.MUTED, false);
    String[] regions = {"Luzon", "Visayas", "Mindanao"};
    EditText[] fields = new EditText[3];
    // Rates are stored in hundredths and prefilled with two decimals, so 15000 shows as "150.00".
    // A missing or null rate leaves the field empty. Locale.US keeps the decimal point a period.
    for (int i = 0; i < regions.length; i++)
      fields[i] = Ui.field(p, regions[i] + " shipping (PHP per order)",
          rates == null || rates.isNull(regions[i]) ? "" : String.format(Locale.US, "%.2f", rates.optLong(regions[i]) / 100.0),
          InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // The keys "GCash" and "Bank transfer" match the checkout payment labels, which look up these
    // texts.
    EditText gcash = Ui.field(p, "GCash receiving name, number and instructions",
        payments == null ? "" : payments.optString("GCash"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    EditText bank = Ui.field(p, "Bank name, account name, number and instructions",
        payments == null ? "" : payments.optString("Bank transfer"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    // All three rates are required, and they are converted back with Ui.cents. Empty payment texts
    // are still saved, and checkout then treats that method as not configured. expectedVersion
    // sends the storefront version the form was opened with.
    form(a, p, "Shipping and payments", "saveShipping", () -> {
      JSONObject values = new JSONObject();
      for (int i = 0; i < regions.length; i++) {
        if (Ui.val(fields[i]).isEmpty()) throw new IllegalArgumentException("Enter all three shipping rates.");
        values.put(regions[i], Ui.cents(Ui.val(fields[i])));
      }
      return Ui.obj("shippingRates", values, "paymentInstructions", Ui.obj("GCash", Ui.val(gcash),
          "Bank transfer", Ui.val(bank)), "expectedVersion", store.optInt("version", 1));
    }, refresh);
  }

  static void product(Activity a, JSONObject p, Runnable refresh) {
    LinearLayout form = OpsForm.body(a);
    Ui.text(form, p.optString("name"), 20, Ui.INK, true);
    Ui.text(form, "Enter the actual selling price and available stock. A saved price makes this product orderable when stock is positive.",
        14, Ui.MUTED, false);
    // A product marked pricePending opens with a blank price field instead of "0.00".
    EditText price = Ui.field(form, "Selling price (PHP)", p.optBoolean("pricePending") ? ""
        : String.format(Locale.US, "%.2f", p.optLong("price") / 100.0), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    EditText stock = Ui.field(form, "Available stock", String.valueOf(p.optInt("stock")), InputType.TYPE_CLASS_NUMBER);
    form(a, form, "Company product", "saveProduct", () -> {
      JSONObject body = new JSONObject();
      // Copies only the listed keys the product actually has, then sets price, stock and
      // expectedVersion. An empty or non-numeric stock makes Integer.parseInt throw, and its
      // message is shown in the dialog.
      for (String key : new String[]{"id", "locationId", "sellerId", "name", "category", "unit", "description", "art", "pointsPerUnit", "active"})
        if (p.has(key)) body.put(key, p.get(key));
      body.put("price", Ui.cents(Ui.val(price))).put("stock", Integer.parseInt(Ui.val(stock)))
          .put("expectedVersion", p.optInt("version", 1));
      return body;
    }, refresh);
  }

  /**
   * Only the company role gets the settings button, the catalog buttons and the referral list.
   * Every role gets the order list.
   */
  static void management(Activity a, LinearLayout p, JSONObject s, String role, Consumer<String> order, Runnable refresh) {
    if ("company".equals(role)) {
      Ui.button(p, "Set nationwide shipping and payment accounts", true, () -> settings(a, s, refresh));
      Ui.text(p, "Company-exclusive catalog", 20, Ui.INK, true);
      JSONArray products = s.optJSONArray("products");
      if (products != null) for (int i = 0; i < products.length(); i++) {
        JSONObject item = products.optJSONObject(i);
        Ui.button(p, item.optString("name") + " · " + (item.optBoolean("pricePending") ? "Set price and stock"
            : Ui.money(item.optLong("price"))), false, () -> product(a, item, refresh));
      }
      JSONArray accounts = s.optJSONArray("accounts");
      if (accounts != null) {
        LinearLayout box = Ui.card(p);
        Ui.text(box, "IRich referral records", 18, Ui.INK, true);
        for (int i = 0; i < accounts.length(); i++) {
          JSONObject user = accounts.optJSONObject(i);
          // Only accounts with a non-empty external referral username are listed.
          if (!user.optString("externalReferralUsername").isEmpty())
            Ui.text(box, "@" + user.optString("username") + " → " + user.optString("externalReferralUsername") + " · unverified",
                14, Ui.MUTED, false);
        }
      }
    }
    Ui.text(p, "Nationwide company orders", 20, Ui.INK, true);
    JSONArray orders = s.optJSONArray("orders");
    // Walks the array from the last index, so later entries appear first.
    if (orders != null) for (int i = orders.length() - 1; i >= 0; i--) {
      JSONObject item = orders.optJSONObject(i);
      Ui.button(p, item.optString("id") + " · " + item.optString("status") + " · "
          + item.optString("paymentStatus"), false, () -> order.accept(item.optString("id")));
    }
  }

  static void order(Activity a, LinearLayout p, JSONObject o, String role, Runnable refresh) {
    LinearLayout box = Ui.card(p);
    Ui.text(box, "Nationwide delivery and payment", 20, Ui.INK, true);
    Ui.text(box, o.optString("city") + ", " + o.optString("province") + " " + o.optString("postalCode")
        + " · " + o.optString("shippingRegion"), 14, Ui.MUTED, false);
    Ui.line(box, "Payment method", o.optString("paymentMethod"));
    Ui.line(box, "Payment status", o.optString("paymentStatus"));
    if (!o.optString("externalReferralUsername").isEmpty())
      Ui.line(box, "IRich referral (unverified)", o.optString("externalReferralUsername"));
    if (!o.optString("carrier").isEmpty()) Ui.text(box, o.optString("carrier") + " · Tracking: "
        + o.optString("trackingNumber"), 16, Ui.INK, true);
    if (!o.optString("paymentReference").isEmpty()) Ui.line(box, "Customer payment reference", o.optString("paymentReference"));
    String paymentStatus = o.optString("paymentStatus"), status = o.optString("status");
    // Shoppers can submit a reference only on an order that is not cancelled, with payment status
    // "awaiting_payment" or "submitted". The field is prefilled with any earlier reference.
    if ("shopping".equals(role) && !"cancelled".equals(status) && Arrays.asList("awaiting_payment", "submitted").contains(paymentStatus)) {
      Ui.text(box, o.optString("paymentInstructions"), 15, Ui.INK, false);
      Ui.text(box, "Transfer the exact order total using these company details. Submit your transaction reference; Company or Branch will verify receipt.",
          14, Ui.MUTED, false);
      Ui.button(box, "Submit payment reference", true, () -> {
        LinearLayout form = OpsForm.body(a);
        EditText ref = Ui.field(form, "GCash or bank transaction reference", o.optString("paymentReference"), InputType.TYPE_CLASS_TEXT);
        form(a, form, "Submit payment reference", "submitPayment", () -> Ui.obj(
            "orderId", o.optString("id"), "reference", Ui.val(ref)), refresh);
      });
    }
    if (Arrays.asList("company", "branch").contains(role) && !"cancelled".equals(status)) {
      // Verification is offered when a reference was submitted, or when a COD order is due and
      // already delivered. The request carries the order total and the checkbox state.
      if ("submitted".equals(paymentStatus) || ("cod_due".equals(paymentStatus) && "delivered".equals(status)))
        Ui.button(box, "Verify actual payment receipt", true, () -> {
          LinearLayout form = OpsForm.body(a);
          Ui.text(form, "Confirm receipt of " + Ui.money(o.optLong("total"))
              + " in the company account or COD remittance. A customer reference alone does not prove receipt.", 15, Ui.INK, false);
          EditText ref = Ui.field(form, "Verified receipt / remittance reference", "", InputType.TYPE_CLASS_TEXT);
          CheckBox checked = OpsForm.acknowledgment(form, "I checked and received the full amount.");
          form(a, form, "Approve payment", "approvePayment", () -> Ui.obj(
              "orderId", o.optString("id"), "amount", o.optLong("total"),
              "reference", Ui.val(ref), "acknowledged", checked.isChecked()), refresh);
        });
      // Offers one step per status. "placed" leads to packed. "packed" leads to dispatch and asks
      // for a carrier and tracking number. "dispatched" leads to delivery and asks for a proof
      // reference.
      if (Arrays.asList("placed", "packed", "dispatched").contains(status))
        Ui.button(box, "placed".equals(status) ? "Confirm packed"
            : "packed".equals(status) ? "Dispatch with courier tracking" : "Confirm delivery", true, () -> {
          LinearLayout form = OpsForm.body(a);
          Ui.text(form, "Record the completed fulfillment step for " + o.optString("id") + ".", 15, Ui.INK, false);
          // Fields not needed for the current status stay null, and the body below adds only the
          // non-null ones. The request also sends the status the form was opened with as
          // expectedStatus.
          EditText carrier = "packed".equals(status) ? Ui.field(form, "Courier / carrier", "", InputType.TYPE_CLASS_TEXT) : null;
          EditText tracking = "packed".equals(status) ? Ui.field(form, "Tracking number", "", InputType.TYPE_CLASS_TEXT) : null;
          EditText proof = "dispatched".equals(status) ? Ui.field(form, "Delivery proof / courier confirmation reference", "", InputType.TYPE_CLASS_TEXT) : null;
          form(a, form, "Update fulfillment", "fulfillCompanyOrder", () -> {
            JSONObject body = Ui.obj("orderId", o.optString("id"), "expectedStatus", status);
            if (carrier != null) body.put("carrier", Ui.val(carrier)).put("trackingNumber", Ui.val(tracking));
            if (proof != null) body.put("deliveryProof", Ui.val(proof));
            return body;
          }, refresh);
        });
    }
  }

  /**
   * Adds a bold label and a spinner filled with the given values, in order. The first value is the
   * initial selection.
   */
  static Spinner select(Activity a, LinearLayout p, String label, String[] values) {
    Ui.text(p, label, 14, Ui.INK, true);
    Spinner spinner = new Spinner(a);
    spinner.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, values));
    p.addView(spinner);
    return spinner;
  }

  /**
   * The positive button's listener is set after the dialog is shown, so a tap does not close it
   * automatically. body.get runs on each tap, and any exception it or the submit raises is written
   * to the error view.
   */
  static void form(Activity a, LinearLayout p, String title, String command, Arguments body, Runnable done) {
    TextView error = OpsForm.error(p);
    MallDialog dialog = new MallDialog.Builder(a).setTitle(title).setView(Ui.scroll(a, p))
        .setNegativeButton("Cancel", null).setPositiveButton("Confirm", null).create();
    dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
      try { OpsForm.submit(a, dialog, p, command, body.get(), error, done); } catch (Exception ex) { OpsForm.error(error, ex.getMessage()); }
    }));
    dialog.show();
  }

  /**
   * Like a supplier of the request body, except it may throw checked exceptions, which `form`
   * catches.
   */
  interface Arguments { JSONObject get() throws Exception; }
}
