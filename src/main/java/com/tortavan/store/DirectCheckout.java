/*
 * Builds the nationwide checkout form inside the given layout for a signed-in user with a
 * non-empty cart, then submits the order through a confirmation dialog. The product subtotal and
 * points are summed once from the cart and the product list. A shared quote lambda redraws the
 * price summary whenever either spinner changes. "Review order" checks the fields, builds an order
 * body holding the totals and versions the customer saw, and opens a dialog whose "Place order"
 * sends a "checkout" command. On success the new order id is passed to `ready`.
 */
package com.tortavan.store;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Iterator;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class DirectCheckout {
  static void render(MallActivity a, LinearLayout p, JSONObject s, String loc, JSONObject cart, Consumer<String> ready) {
    JSONObject sess = s.optJSONObject("session");
    Ui.title(p, "Nationwide checkout");
    // A missing session or an empty username stops here, after the title and before any storefront
    // data is read.
    if (sess == null || sess.optString("username").isEmpty()) {
      Ui.text(p, "Sign in from Account before checking out.", 16, Ui.MUTED, false);
      return;
    }
    if (cart.length() == 0) {
      Ui.text(p, "Your cart is empty.", 16, Ui.MUTED, false);
      return;
    }
    JSONObject store = s.optJSONObject("storefront");
    JSONObject rates = store.optJSONObject("shippingRates");
    JSONObject payments = store.optJSONObject("paymentInstructions");
    LinearLayout box = Ui.card(p);
    Ui.text(box, "Shipping is charged once per order. Enter the complete Philippine delivery address.", 15, Ui.MUTED, false);
    EditText receiver = Ui.field(box, "Recipient name", sess.optString("displayName"), InputType.TYPE_CLASS_TEXT);
    EditText phone = Ui.field(box, "Contact number", sess.optString("phone"), InputType.TYPE_CLASS_PHONE);
    EditText address = Ui.field(box, "Street, barangay and landmark", sess.optString("address"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    EditText city = Ui.field(box, "City / municipality", "", InputType.TYPE_CLASS_TEXT);
    EditText province = Ui.field(box, "Province", "", InputType.TYPE_CLASS_TEXT);
    EditText postal = Ui.field(box, "Postal code", "", InputType.TYPE_CLASS_NUMBER);
    // "Select region" is only a placeholder label. It passes the rate checks only if the rates
    // object has a key with that exact text, so the summary and the review normally reject it.
    Spinner region = DirectStoreUi.select(a, box, "Shipping region", new String[]{"Select region", "Luzon", "Visayas", "Mindanao"});
    // These labels double as keys into the payment-instructions object, so they must match the
    // keys saved by the company settings form.
    Spinner payment = DirectStoreUi.select(a, box, "Payment method", new String[]{"COD", "GCash", "Bank transfer"});
    JSONObject cartVersions = new JSONObject();
    // Index 0 is the product subtotal and index 1 is the points total. An array is used so the
    // lambdas below can read values built in this loop. For example, price 12500 × quantity 2 adds
    // 25000, and pointsPerUnit 3 × 2 adds 6.
    long[] totals = {0, 0};
    for (Iterator<String> iterator = cart.keys(); iterator.hasNext();) {
      String key = iterator.next();
      JSONObject product = Ui.find(s.optJSONArray("products"), key);
      totals[0] += product.optLong("price") * cart.optInt(key);
      totals[1] += product.optLong("pointsPerUnit") * cart.optInt(key);
      // Records each product's version, defaulting to 1, so the order states which product
      // versions were priced.
      try { cartVersions.put(key, product.optInt("version", 1)); } catch (JSONException ignored) {}
    }
    TextView summary = Ui.text(box, "", 16, Ui.INK, true);
    TextView error = OpsForm.error(box);
    // A region counts as priced only when its key exists and is not JSON null. For example, with a
    // Visayas rate of 15000 and a subtotal of 25000, the summary shows a total of 40000 formatted
    // by Ui.money.
    Runnable quote = () -> {
      String selectedRegion = region.getSelectedItem().toString();
      String selectedPayment = payment.getSelectedItem().toString();
      boolean priced = rates != null && rates.has(selectedRegion) && !rates.isNull(selectedRegion);
      summary.setText("Products: " + Ui.money(totals[0]) + "\nShipping: "
          + (priced ? Ui.money(rates.optLong(selectedRegion)) + " per order" : "Select a region with a configured rate")
          + (priced ? "\nTotal: " + Ui.money(totals[0] + rates.optLong(selectedRegion)) : "") + "\n"
          + ("COD".equals(selectedPayment) ? "Pay cash on delivery."
          : payments != null && !payments.optString(selectedPayment).isEmpty()
            ? payments.optString(selectedPayment) + "\nPayment requires Company or Branch verification."
            : "Company has not configured this payment method."));
    };
    // One listener serves both spinners, so changing either the region or the payment method
    // redraws the same summary.
    AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { quote.run(); }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    };
    region.setOnItemSelectedListener(selectionListener);
    payment.setOnItemSelectedListener(selectionListener);
    // Draws the summary once right away, so it is filled in before any selection callback arrives.
    quote.run();
    // Made once per render, so every review or "Place order" attempt from this form sends the same
    // key. Rendering the form again produces a new key.
    String clientKey = UUID.randomUUID().toString();
    Ui.button(box, "Review order", true, () -> {
      // Each validation failure throws IllegalArgumentException, and the catch at the end shows
      // its message in the form's error view. Nothing is submitted in that case.
      try {
        String selectedRegion = region.getSelectedItem().toString();
        String selectedPayment = payment.getSelectedItem().toString();
        for (EditText field : new EditText[]{receiver, phone, address, city, province, postal})
          if (Ui.val(field).isEmpty()) throw new IllegalArgumentException("Complete all delivery details.");
        // Exactly four digits pass. For example, "1100" is accepted, while "110" and "11000" are
        // rejected.
        if (!Ui.val(postal).matches("[0-9]{4}")) throw new IllegalArgumentException("Enter a four-digit Philippine postal code.");
        // The rate and payment checks are repeated here because the quote only displays a warning
        // and does not block the button.
        if (rates == null || rates.isNull(selectedRegion) || !rates.has(selectedRegion))
          throw new IllegalArgumentException("Company must set the shipping rate for your region before checkout.");
        if (!"COD".equals(selectedPayment) && (payments == null || payments.optString(selectedPayment).isEmpty()))
          throw new IllegalArgumentException("Company must set payment instructions before using this method.");
        // The cart is copied through toString, so later changes to the live cart do not alter this
        // order body.
        JSONObject order = Ui.obj("locationId", loc, "deliveryLocationId", loc, "customer", Ui.val(receiver),
            "phone", Ui.val(phone), "address", Ui.val(address), "city", Ui.val(city), "province", Ui.val(province),
            "postalCode", Ui.val(postal), "shippingRegion", selectedRegion, "paymentMethod", selectedPayment,
            "expectedShippingVersion", store.optInt("version", 1),
            "expectedTotal", totals[0] + rates.optLong(selectedRegion), "expectedTotalPoints", totals[1],
            "expectedCart", new JSONObject(cart.toString()), "expectedProductVersions", cartVersions,
            "clientKey", clientKey);
        LinearLayout review = OpsForm.body(a);
        Ui.text(review, Ui.val(receiver) + "\n" + Ui.val(address) + "\n" + Ui.val(city) + ", "
            + Ui.val(province) + " " + Ui.val(postal) + "\n" + selectedRegion + " · " + Ui.val(phone),
            16, Ui.INK, false);
        for (Iterator<String> iterator = cart.keys(); iterator.hasNext();) {
          String key = iterator.next();
          JSONObject product = Ui.find(s.optJSONArray("products"), key);
          Ui.line(review, product.optString("name") + " × " + cart.optInt(key),
              Ui.money(product.optLong("price") * cart.optInt(key)));
        }
        Ui.line(review, "Shipping per order", Ui.money(rates.optLong(selectedRegion)));
        Ui.line(review, "Total · " + selectedPayment, Ui.money(totals[0] + rates.optLong(selectedRegion)));
        Ui.text(review, "Your selected region must match your delivery address. Company will review delivery details before dispatch.", 14, Ui.MUTED, false);
        TextView checkoutError = OpsForm.error(review);
        // A null positive listener here is replaced in the show listener below. That way a tap on
        // "Place order" runs the submit without closing the dialog automatically.
        MallDialog confirm = new MallDialog.Builder(a).setTitle("Review company order").setView(Ui.scroll(a, review))
            .setNegativeButton("Edit", null).setPositiveButton("Place order", null).create();
        // The custom sender calls a.submitCommand. On success it runs `done` first, then passes
        // the returned order id to `ready`.
        confirm.setOnShowListener(dialog -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view ->
            OpsForm.submit(a, confirm, review, "checkout", order, checkoutError, () -> {}, (action, body, done, failed) ->
                a.submitCommand(action, body, result -> { done.accept(result); ready.accept(result.optString("id")); }, failed))));
        confirm.show();
      } catch (Exception ex) { OpsForm.error(error, ex.getMessage()); }
    });
  }
}
