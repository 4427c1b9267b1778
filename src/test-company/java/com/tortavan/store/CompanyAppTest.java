/*
 * Drives the staff-facing app end to end under Robolectric against a local store server. One test
 * uses the live store: it places a shopper's order over raw HTTP, then signs in as staff and sets
 * shipping and payment accounts, price and stock, and a product photo, before moving the order
 * from paid to delivered. The other test uses the demo store: it receives cash, records seller and
 * commission payouts, and changes fees. Each step taps labelled views through Screen, then checks
 * the result either in the screen's text or in a snapshot read straight from the server or the
 * local repository. confirm() and call() carry the waiting and the HTTP work that the tests share.
 */
package com.tortavan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.tortavan.store.stubs.AndroidKeyStoreStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The Company app as staff use it: the live company-direct store and the demo marketplace. */
@RunWith(RobolectricTestRunner.class)
public class CompanyAppTest {
    /**
     * Runs before each test so the key store replacement is in place before any activity is built.
     */
    @Before public void setUp() {
        AndroidKeyStoreStub.install();
    }

    @Test public void staffSetsUpTheLiveStoreUploadsAPhotoAndFulfilsAPaidOrder() throws Exception {
        try (LiveServer server = new LiveServer(null)) {
            // Points the app at this test's own server, which starts with fresh data; it must be
            // set before MallActivity is built below.
            System.setProperty("mall.api.url", server.url);
            // A shopper's GCash order with its payment reference, sent over plain HTTP so this
            // phone's session stays the staff's.
            String shopper = call(server, null, "/commands/register", Ui.obj("username", "ben",
                "password", "ben-secret-1", "displayName", "Ben Cruz")).getString("token");
            // The shopper's cart must hold the item before checkout, since checkout's expectedCart
            // names the same single unit of P2.
            call(server, shopper, "/commands/addCart", Ui.obj("locationId", "nationwide", "productId", "P2", "quantity", 1));
            // The expected* fields restate what the shopper's screen showed: cart, totals, points
            // and versions. Amounts are in hundredths of a peso, so 18000 is the ₱180.00 item
            // price that the order page shows later. clientKey labels this checkout request.
            String id = call(server, shopper, "/commands/checkout", Ui.obj("locationId", "nationwide",
                "customer", "Ben Cruz", "phone", "09170000000", "address", "12 Mabini St", "city", "Quezon City",
                "province", "Metro Manila", "postalCode", "1100", "shippingRegion", "Luzon", "paymentMethod", "GCash",
                "expectedShippingVersion", 1, "expectedTotal", 18000 + 15000, "expectedTotalPoints", 2,
                "expectedCart", Ui.obj("P2", 1), "expectedProductVersions", Ui.obj("P2", 1), "clientKey", "k1")).getString("id");
            // After the reference is submitted the order reads "placed · submitted", which is the
            // row label the staff screen is tapped by later.
            call(server, shopper, "/commands/submitPayment", Ui.obj("orderId", id, "reference", "GC-778"));

            Activity activity = Robolectric.buildActivity(MallActivity.class).setup().get();
            Screen.loaded(activity);
            View root = activity.getWindow().getDecorView();
            // This text appears only before a staff sign-in, so finding it proves the app started
            // signed out.
            Screen.waitFor(activity, "Company staff only");
            Screen.tap(root, "Account tab");
            Screen.tap(root, "Sign in as company staff");
            Screen.fill(Screen.dialog(), "Username", "staff");
            Screen.fill(Screen.dialog(), "Password", "company-staff-1");
            confirm();
            // Signing in as staff opens the nationwide order list; waiting for it keeps the next
            // taps from running against the sign-in screen.
            Screen.waitFor(activity, "Nationwide company orders");

            Screen.tap(root, "Set nationwide shipping and payment accounts");
            Screen.fill(Screen.dialog(), "Mindanao shipping (PHP per order)", "250");
            Screen.fill(Screen.dialog(), "Bank name, account name, number and instructions", "BPI 1234 IRich WorldWide");
            confirm();
            // Reads the server's own snapshot rather than the screen, so it checks what was saved
            // and not what the form still shows.
            JSONObject store = call(server, null, "/snapshot", null).getJSONObject("storefront");
            // The form takes pesos and the server stores hundredths: 250 entered becomes 25000.
            assertEquals(25000, store.getJSONObject("shippingRates").getLong("Mindanao"));
            assertEquals("BPI 1234 IRich WorldWide", store.getJSONObject("paymentInstructions").getString("Bank transfer"));

            Screen.tap(root, "Pandesal Bread Mix 1 kg · Set price and stock");
            Screen.fill(Screen.dialog(), "Selling price (PHP)", "99.50");
            Screen.fill(Screen.dialog(), "Available stock", "20");
            confirm();
            // The list row shows the new price with two decimals, so 99.50 is rendered as ₱99.50.
            Screen.waitFor(activity, "Pandesal Bread Mix 1 kg · ₱99.50");
            // Stock is checked by product id P6 in the server's product list.
            assertEquals(20, Ui.find(call(server, null, "/snapshot", null).getJSONArray("products"), "P6").getInt("stock"));

            // The first "Upload photo" is the rice's; the picker answers with a real JPEG.
            Screen.tap(root, "Upload photo");
            // The upload tap must start an activity for a result; Robolectric records it instead
            // of opening a real picker.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            assertEquals("image/*", picker.intent.getType());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Encodes a blank 40×30 RGB image as JPEG, so the app receives real image bytes rather
            // than arbitrary data.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            Uri photo = Uri.parse("content://com.tortavan.store.test/rice.jpg");
            // Registers the bytes with the shadow content resolver, so the app can open the
            // content URI it is handed.
            shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
            // Hands the picker's answer to the activity as if the user had chosen the photo.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
            // The upload runs in the background, so the loop polls the server for up to 10 seconds
            // until P1's first image URL ends in .jpg. Idling the main looper each round lets
            // callbacks the app posted run.
            long end = System.currentTimeMillis() + 10_000;
            while (!firstPhoto(server, "P1").endsWith(".jpg")) {
                assertTrue("the photo was uploaded", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }

            // The order row label joins id, order status and payment status; the ones set by the
            // shopper's calls above are what make this row findable.
            Screen.tap(root, id + " · placed · submitted");
            Screen.waitFor(activity, "Customer payment reference");
            String picked = Screen.text(root);
            // The order page lists item, quantity and price, the address and the contact number,
            // each on its own line.
            assertTrue(picked, picked.contains("IRich Barako Coffee 250 g × 1\n₱180.00")
                && picked.contains("12 Mabini St") && picked.contains("Contact number\n09170000000"));
            Screen.tap(root, "Verify actual payment receipt");
            Screen.fill(Screen.dialog(), "Verified receipt / remittance reference", "GCASH-RCPT-9");
            // The acknowledgment box is ticked before Confirm; confirm() would time out if the
            // form stayed open.
            Screen.tap(Screen.dialog(), "I checked and received the full amount.");
            confirm();
            // Each fulfilment step is confirmed, and confirm() waits for its dialog to close
            // before the next button is tapped.
            Screen.tap(root, "Confirm packed");
            confirm();
            Screen.tap(root, "Dispatch with courier tracking");
            Screen.fill(Screen.dialog(), "Courier / carrier", "LBC");
            Screen.fill(Screen.dialog(), "Tracking number", "LBC-55");
            confirm();
            Screen.tap(root, "Confirm delivery");
            Screen.fill(Screen.dialog(), "Delivery proof / courier confirmation reference", "POD-3");
            confirm();
            // Waits for the delivered status before reading the page, since confirm() returns once
            // the dialog has closed.
            Screen.waitFor(activity, "Delivered");
            String order = Screen.text(root);
            assertTrue(order, order.contains("Payment status\npaid") && order.contains("LBC · Tracking: LBC-55"));
            // Once the order is delivered, its delivery button is no longer shown.
            assertTrue(Screen.find(root, "Confirm delivery").isEmpty());

            Screen.tap(root, "All orders");
            // The list row now reads delivered and paid, the states reached through the steps
            // above.
            Screen.waitFor(activity, id + " · delivered · paid");
            Screen.tap(root, "Account tab");
            Screen.tap(root, "Sign out");
            Screen.waitFor(activity, "Sign in as company staff");
        }
    }

    @Test public void companyReceivesCashPaysOutAndSetsFeesInTheDemo() throws Exception {
        try (LiveServer server = new LiveServer(null)) {
            System.setProperty("mall.api.url", server.url);
            // commit() writes the demo flag synchronously before the activity is built, so the app
            // opens the demo store.
            RuntimeEnvironment.getApplication().getSharedPreferences("mall-store", Context.MODE_PRIVATE)
                .edit().putBoolean("demo", true).commit();
            Activity activity = Robolectric.buildActivity(MallActivity.class).setup().get();
            Screen.loaded(activity);
            View root = activity.getWindow().getDecorView();
            String overview = Screen.text(root);
            // The demo's seeded cash awaiting receipt totals ₱330.00 on the overview.
            assertTrue(overview, overview.contains("₱330.00\nCash to receive"));
            // Marikina has both a sorting center and connected sellers ready, while Antipolo still
            // needs sellers; the expected text pins each line's order.
            assertTrue(overview, overview.contains("Marikina City readiness\nSorting centers\nReady\n1 active center(s) in this area.\n"
                + "Connected sellers\nReady"));
            assertTrue(overview, overview.contains("Antipolo City readiness\nSorting centers\nReady\n1 active center(s) in this area.\n"
                + "Connected sellers\nNeeds setup"));

            // ORD-1002's cash is at the sorting center: a wrong count is refused in the form, and
            // an edit after the acknowledgment asks for it again.
            Screen.tap(root, "Collections tab");
            Screen.tap(root, "Receive cash");
            assertTrue(Screen.text(Screen.dialog()).contains("Count the full remitted amount before acknowledging it."));
            Screen.fill(Screen.dialog(), "Counted amount (PHP)", "320");
            Screen.fill(Screen.dialog(), "Receipt reference", "CO-0500");
            Screen.tap(Screen.dialog(), "I counted this cash and the company received it.");
            Screen.tap(Screen.dialog(), "Confirm");
            // 320 counted against ₱330.00 is refused, and the dialog stays open with the message.
            Screen.waitFor(activity, "The counted amount must match ₱330.00.");
            CheckBox counted = Screen.views(Screen.dialog(), CheckBox.class).get(0);
            // The refused Confirm leaves the acknowledgment ticked.
            assertTrue(counted.isChecked());
            Screen.fill(Screen.dialog(), "Counted amount (PHP)", "330");
            // Changing the amount after acknowledging unticks the box, so the count has to be
            // confirmed again.
            assertFalse("an edit clears the acknowledgment", counted.isChecked());
            Screen.tap(Screen.dialog(), "I counted this cash and the company received it.");
            confirm();
            // Once the cash is received, no cash is left to receive, so the button is gone.
            assertTrue(Screen.find(root, "Receive cash").isEmpty());

            Screen.tap(root, "Payouts tab");
            // The payout is the order's ₱330.00 less the ₱33.00 fee: ₱297.00.
            assertTrue(Screen.text(root).contains("ORD-1002 · Marikina City\nAling Rosa Sari-Sari · after ₱33.00 fee\n₱297.00"));
            // Takes the second payout button; the assertion after saving checks that this was
            // ORD-1002's row.
            Screen.find(root, "Record seller payout").get(1).performClick();
            // Runs the posted work so the payout form is showing before it is filled.
            ShadowLooper.idleMainLooper();
            Screen.fill(Screen.dialog(), "Payment reference", "BDO-7781");
            confirm();
            assertFalse(Screen.text(root).contains("ORD-1002 · Marikina City"));
            // The received cash made maria's level-1 commission payable; jose's seeded one is paid first.
            assertTrue(Screen.text(root).contains("@maria · level 1 · ORD-1002\n₱10.00"));
            Screen.tap(root, "Record commission payout");
            Screen.fill(Screen.dialog(), "Payment reference", "GC-REF-1");
            confirm();
            // Reads the saved demo data straight from the local repository to check the references
            // that were stored.
            JSONObject data = new LocalMallRepository(activity).snapshot();
            assertEquals("paid", Ui.find(data.getJSONArray("orders"), "ORD-1002").getString("payoutStatus"));
            assertEquals("BDO-7781", Ui.find(data.getJSONArray("orders"), "ORD-1002").getString("payoutReference"));
            assertEquals("GC-REF-1", Ui.find(data.getJSONArray("referralLedger"), "REF-1").getString("payoutReference"));

            Screen.tap(root, "Fees tab");
            Screen.tap(root, "Change fees");
            // Item 1 of the first spinner, which the snapshot below reads back as the fixed fee
            // mode.
            Screen.views(Screen.dialog(), Spinner.class).get(0).setSelection(1);
            Screen.fill(Screen.dialog(), "Fixed fee (PHP)", "25");
            confirm();
            Screen.waitFor(activity, "₱25.00 per seller order");
            Screen.tap(root, "Edit referral plan");
            Screen.fill(Screen.dialog(), "Level 1 (PHP)", "12.50");
            confirm();
            // Only level 1 was edited; level 2 keeps its ₱5.00.
            Screen.waitFor(activity, "Level 1: ₱12.50\nLevel 2: ₱5.00");
            data = new LocalMallRepository(activity).snapshot();
            // The fee change is saved on the Marikina location in the demo data.
            assertEquals("fixed", Ui.find(data.getJSONArray("locations"), "loc-marikina").getString("feeMode"));
            assertTrue(data.getJSONObject("referralPlan").getBoolean("enabled"));
        }
    }

    /** Confirms the showing form and waits until the store accepted it and the dialog closed. */
    private static void confirm() throws InterruptedException {
        // Keeps the form's view, so a timeout can still report what the form said after it was
        // found.
        View dialog = Screen.dialog();
        assertNotNull("a form is showing", dialog);
        Screen.tap(dialog, "Confirm");
        // Polls for up to 10 seconds until no dialog is showing. A rejected form stays open, so
        // its text, usually a validation message, becomes the failure message.
        long end = System.currentTimeMillis() + 10_000;
        while (Screen.dialog() != null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Not saved:\n" + Screen.text(dialog));
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle lets updates posted as the dialog closed reach the screen before the
        // caller reads it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the URL of the product's first image from the server snapshot; org.json throws if
     * the product has no images.
     */
    private static String firstPhoto(LiveServer server, String productId) throws Exception {
        return Ui.find(call(server, null, "/snapshot", null).getJSONArray("products"), productId)
            .getJSONArray("images").getJSONObject(0).getString("url");
    }

    /** A request to the store stand-in as the shopping app on another phone would send it. */
    private static JSONObject call(LiveServer server, String token, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url + path).openConnection();
        // Every request identifies itself as the shopping app, as a shopper's phone would.
        connection.setRequestProperty("X-App-Role", "shopping");
        if (token != null) {
            // The bearer token and a device fingerprint go only on signed-in calls; the snapshot
            // and register calls pass null.
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-Request-Fingerprint", "shopper-phone");
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream input = connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
