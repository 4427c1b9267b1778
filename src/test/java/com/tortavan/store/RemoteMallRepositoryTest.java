/*
 * Runs RemoteMallRepository over HTTP against a server started for each test by LiveServer. It
 * covers a shopper's path from registration to payment submission, the staff path from store
 * settings to delivery, and the client's size limits and session handling. Test data come from the
 * server's seed: products P1 to P6, a staff account and a nationwide storefront. The checkout
 * helper rebuilds the priced body a client sends, so tests can corrupt one expected field at a
 * time.
 */
package com.tortavan.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.tortavan.store.stubs.AndroidKeyStoreStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteMallRepositoryTest {
    private Context context;

    @Before public void setUp() {
        // Installed before any repository is built, since the repository keeps its session in a
        // key-store-backed vault that later instances read back.
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test public void shopperRegistersShowsPhotosChecksOutOnceAndSubmitsPayment() throws Exception {
        try (LiveServer server = new LiveServer(null)) {
            new RemoteMallRepository(context, server.url).execute("register", Ui.obj("username", "ana",
                    "password", "ana-secret-1", "displayName", "Ana Cruz", "externalReferralUsername", "irich.lead"));
            // A new instance (the next app start) is signed in from the vault without typing.
            RemoteMallRepository shop = new RemoteMallRepository(context, server.url);
            JSONObject s = shop.snapshot();
            assertEquals("ana", s.getJSONObject("session").getString("username"));
            // The storefront runs in company_direct mode, which the staff test then fulfils
            // itself.
            assertEquals("company_direct", s.getJSONObject("storefront").getString("mode"));

            JSONObject rice = Ui.find(s.getJSONArray("products"), "P1");
            byte[] photo = shop.imageBytes(rice.getJSONArray("images").getJSONObject(0).getString("url"));
            // 0x89 is the first byte of the PNG signature, so real image bytes came back.
            assertEquals((byte) 0x89, photo[0]);
            ImageView view = new ImageView(context);
            ProductImages.bind(view, rice, shop);
            // bind loads off the main thread, so this loop idles the main looper for up to 250 ×
            // 20 ms, about 5 s, until FIT_CENTER signals that the photo was set.
            for (int i = 0; i < 250 && view.getScaleType() != ImageView.ScaleType.FIT_CENTER; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("the photo is shown", ImageView.ScaleType.FIT_CENTER, view.getScaleType());

            shop.execute("addCart", Ui.obj("locationId", "nationwide", "productId", "P1", "quantity", 2));
            // Capped by stock (25 trays).
            shop.execute("addCart", Ui.obj("locationId", "nationwide", "productId", "P3", "quantity", 30));
            s = shop.snapshot();
            assertEquals(25, s.getJSONObject("carts").getJSONObject("nationwide").getInt("P3"));

            JSONObject stale = checkout(s, "GCash", "key-1");
            // Version 0 for P1 makes the body stale, and the refusal names the product.
            stale.getJSONObject("expectedProductVersions").put("P1", 0);
            assertEquals("IRich Premium Rice 5 kg changed. Review your order again.",
                    assertThrows(IllegalArgumentException.class, () -> shop.execute("checkout", stale)).getMessage());
            JSONObject repriced = checkout(s, "GCash", "key-1");
            // Shaving 100 off the expected total is enough to refuse checkout, so the server
            // recomputes the price and compares.
            repriced.put("expectedTotal", repriced.getLong("expectedTotal") - 100);
            assertThrows(IllegalArgumentException.class, () -> shop.execute("checkout", repriced));

            JSONObject body = checkout(s, "GCash", "key-1");
            JSONObject order = shop.execute("checkout", body);
            // The helper's own sum: 2 P1 at 32500, 25 P3 at 27000, plus the 15000 Luzon shipping
            // rate.
            assertEquals(2 * 32500 + 25 * 27000 + 15000, order.getLong("total"));
            assertEquals("awaiting_payment", order.getString("paymentStatus"));
            // A retry with the same key answers the same order.
            assertEquals(order.getString("id"), shop.execute("checkout", body).getString("id"));
            s = shop.snapshot();
            assertEquals(1, s.getJSONArray("orders").length());
            // All 25 P3 units are reserved, and the nationwide cart is cleared.
            assertEquals(0, Ui.find(s.getJSONArray("products"), "P3").getInt("stock"));
            assertFalse(s.getJSONObject("carts").has("nationwide"));

            JSONObject paid = shop.execute("submitPayment", Ui.obj("orderId", order.getString("id"), "reference", "GC-778"));
            assertEquals("submitted", paid.getString("paymentStatus"));
        }
    }

    @Test public void staffSetsStoreUploadsPhotoVerifiesPaymentAndFulfils() throws Exception {
        try (LiveServer server = new LiveServer(null)) {
            RemoteMallRepository shop = new RemoteMallRepository(context, server.url);
            shop.execute("register", Ui.obj("username", "ben", "password", "ben-secret-1", "displayName", "Ben"));
            shop.execute("addCart", Ui.obj("locationId", "nationwide", "productId", "P2", "quantity", 1));
            String id = shop.execute("checkout", checkout(shop.snapshot(), "GCash", "key-2")).getString("id");
            shop.execute("submitPayment", Ui.obj("orderId", id, "reference", "GC-1"));

            RemoteMallRepository company = new RemoteMallRepository(context, server.url);
            company.execute("login", Ui.obj("username", "staff", "password", "company-staff-1"));
            // expectedVersion 1 matches the seeded storefront, so the save bumps it to 2.
            JSONObject store = company.execute("saveShipping", Ui.obj("shippingRates", Ui.obj("Luzon", 12000,
                    "Visayas", 18000, "Mindanao", 25000), "paymentInstructions", Ui.obj("GCash", "GCash 0917",
                    "Bank transfer", "BPI 1234"), "expectedVersion", 1));
            assertEquals(2, store.getInt("version"));
            assertEquals(25000, company.snapshot().getJSONObject("storefront").getJSONObject("shippingRates").getLong("Mindanao"));

            JSONObject save = Ui.obj("id", "P6", "price", 9900, "stock", 20, "expectedVersion", 1);
            JSONObject bread = company.execute("saveProduct", save);
            assertFalse(bread.getBoolean("pricePending"));
            // The same save again carries the now-outdated version 1 and is refused.
            assertThrows(IllegalArgumentException.class, () -> company.execute("saveProduct", save));

            // An 8x8 black JPEG made in memory keeps the upload small and predictable.
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            String url = company.uploadPhoto("P6", jpeg.toByteArray()).getJSONArray("images").getJSONObject(0).getString("url");
            JSONObject listed = Ui.find(company.snapshot().getJSONArray("products"), "P6");
            assertEquals(url, listed.getJSONArray("images").getJSONObject(0).getString("url"));
            // The upload goes first in the image list, ahead of the photo already there, and its
            // bytes come back unchanged.
            assertEquals(2, listed.getJSONArray("images").length());
            assertArrayEquals(jpeg.toByteArray(), company.imageBytes(url));

            // The total was fixed at checkout, before the Luzon rate changed, so it is not
            // recomputed with 12000.
            long total = 18000 + 15000;
            assertThrows(IllegalArgumentException.class, () -> company.execute("approvePayment",
                    Ui.obj("orderId", id, "amount", total - 1, "reference", "BPI-9", "acknowledged", true)));
            assertEquals("paid", company.execute("approvePayment",
                    Ui.obj("orderId", id, "amount", total, "reference", "BPI-9", "acknowledged", true)).getString("paymentStatus"));

            // Fulfilment moves placed→packed→dispatched→delivered, with expectedStatus guarding
            // each step.
            company.execute("fulfillCompanyOrder", Ui.obj("orderId", id, "expectedStatus", "placed"));
            assertEquals("Enter the tracking number.", assertThrows(IllegalArgumentException.class, () -> company.execute(
                    "fulfillCompanyOrder", Ui.obj("orderId", id, "expectedStatus", "packed", "carrier", "LBC"))).getMessage());
            company.execute("fulfillCompanyOrder", Ui.obj("orderId", id, "expectedStatus", "packed",
                    "carrier", "LBC", "trackingNumber", "LBC-55"));
            // A second staff screen built before the dispatch is refused.
            assertThrows(IllegalArgumentException.class, () -> company.execute("fulfillCompanyOrder",
                    Ui.obj("orderId", id, "expectedStatus", "packed", "carrier", "LBC", "trackingNumber", "LBC-56")));
            // Delivery requires a proof reference, and the tracking number recorded at dispatch
            // stays on the order.
            JSONObject delivered = company.execute("fulfillCompanyOrder", Ui.obj("orderId", id,
                    "expectedStatus", "dispatched", "deliveryProof", "POD-3"));
            assertEquals("delivered", delivered.getString("status"));
            assertEquals("LBC-55", delivered.getString("trackingNumber"));
            // Staff commands follow the account, not the app.
            assertThrows(IllegalArgumentException.class, () -> shop.execute("saveProduct",
                    Ui.obj("id", "P1", "price", 1, "stock", 1, "expectedVersion", 1)));
        }
    }

    @Test public void refusalsLimitsAndSessionErrors() throws Exception {
        // read accepts exactly the limit, 4 bytes of 4, and throws IOException once the stream
        // holds more, 5 of 4.
        assertEquals(4, RemoteMallRepository.read(new ByteArrayInputStream(new byte[4]), 4).length);
        assertThrows(IOException.class, () -> RemoteMallRepository.read(new ByteArrayInputStream(new byte[5]), 4));
        // Port 1 on loopback has nothing listening, so the first request fails as "Cannot reach
        // the store".
        assertTrue(assertThrows(IllegalStateException.class,
                () -> new RemoteMallRepository(context, "http://127.0.0.1:1/api/v1").snapshot()).getMessage().startsWith("Cannot reach the store"));

        try (LiveServer server = new LiveServer(null)) {
            RemoteMallRepository repository = new RemoteMallRepository(context, server.url);
            assertEquals("Sign in first.", assertThrows(IllegalArgumentException.class, () -> repository.execute("addCart",
                    Ui.obj("locationId", "nationwide", "productId", "P1", "quantity", 1))).getMessage());
            assertEquals("Incorrect username or password.", assertThrows(IllegalArgumentException.class,
                    () -> repository.execute("login", Ui.obj("username", "staff", "password", "wrong"))).getMessage());

            repository.execute("register", Ui.obj("username", "cai", "password", "cai-secret-1", "displayName", "Cai"));
            repository.snapshot(); // binds the token to this device's fingerprint
            // Replays the token from outside the repository with a different fingerprint header;
            // the server answers 403.
            HttpURLConnection copied = (HttpURLConnection) new URL(server.url + "/snapshot").openConnection();
            copied.setRequestProperty("X-App-Role", "shopping");
            copied.setRequestProperty("Authorization", "Bearer " + repository.token());
            copied.setRequestProperty("X-Request-Fingerprint", "another-device");
            assertEquals(403, copied.getResponseCode());
            // The genuine client still works with the same token.
            assertEquals("cai", repository.snapshot().getJSONObject("session").getString("username"));

            // Signed out elsewhere: the next request drops the stale session and then works as a guest.
            RemoteMallRepository other = new RemoteMallRepository(context, server.url);
            // A second instance on the same Context reads the same vault session, so its logout
            // ends the first instance's session on the server.
            other.execute("logout", new JSONObject());
            // The first request after that fails, clears the stored token, and lets the next
            // snapshot run as a guest.
            assertThrows(IllegalArgumentException.class, repository::snapshot);
            assertEquals("", repository.token());
            assertTrue(repository.snapshot().isNull("session"));
        }
    }

    /** The checkout body DirectCheckout builds for the nationwide cart as priced in snapshot s. */
    private static JSONObject checkout(JSONObject s, String payment, String clientKey) throws JSONException {
        JSONObject store = s.getJSONObject("storefront"), cart = s.getJSONObject("carts").getJSONObject("nationwide");
        JSONObject versions = new JSONObject();
        // Starts from the Luzon shipping rate, then adds price × quantity and points × quantity
        // for each cart line; for example, a cart of one P2 gives its price plus that rate.
        long total = store.getJSONObject("shippingRates").getLong("Luzon"), points = 0;
        for (Iterator<String> keys = cart.keys(); keys.hasNext();) {
            String id = keys.next();
            JSONObject product = Ui.find(s.getJSONArray("products"), id);
            total += product.getLong("price") * cart.getInt(id);
            points += product.getLong("pointsPerUnit") * cart.getInt(id);
            // Products without a version field are sent as version 1, matching what the storefront
            // and product saves expect at first.
            versions.put(id, product.optInt("version", 1));
        }
        return Ui.obj("locationId", "nationwide", "deliveryLocationId", "nationwide", "customer", "Ana Cruz",
                "phone", "09170000000", "address", "12 Mabini St, Brgy. San Roque", "city", "Quezon City",
                "province", "Metro Manila", "postalCode", "1100", "shippingRegion", "Luzon", "paymentMethod", payment,
                "expectedShippingVersion", store.optInt("version", 1), "expectedTotal", total,
                "expectedTotalPoints", points, "expectedCart", cart, "expectedProductVersions", versions,
                "clientKey", clientKey);
    }
}
