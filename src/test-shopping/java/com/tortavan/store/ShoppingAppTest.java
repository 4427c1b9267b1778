package com.tortavan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.tortavan.store.stubs.AndroidKeyStoreStub;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Shopping app driven as a shopper would, in the demo store and against the live store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingAppTest {
    /**
     * Each test gets its own server from serve(); even the demo tests start one, since the app is
     * always given the URL.
     */
    private LiveServer server;

    @Before public void serve() throws Exception {
        AndroidKeyStoreStub.install();
        server = new LiveServer(null);
        System.setProperty("mall.api.url", server.url);
    }

    /**
     * Clears the URL property so later tests in the same JVM cannot pick up a closed server.
     */
    @After public void stop() {
        System.clearProperty("mall.api.url");
        server.close();
    }

    /**
     * commit() writes the flag before the activity is built, so the activity reads the intended
     * store. The intent may be null, or a link such as an invite.
     */
    private static ActivityController<MallActivity> start(boolean demo, Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mall-store", Context.MODE_PRIVATE)
            .edit().putBoolean("demo", demo).commit();
        ActivityController<MallActivity> app = Robolectric.buildActivity(MallActivity.class, intent).setup();
        Screen.loaded(app.get());
        return app;
    }

    private static View root(Activity app) {
        return app.getWindow().getDecorView();
    }

    /**
     * Returns an empty string when no dialog is showing, so an assertion can check that none is
     * open.
     */
    private static String dialogText() {
        return Screen.dialog() == null ? "" : Screen.text(Screen.dialog());
    }

    @Test public void demoShopperBrowsesOrdersCancelsAndInvitesFriends() {
        Activity app = start(true, null).get();
        Screen.waitFor(app, "Dinorado Rice 5 kg");
        Screen.field(root(app), "Search products").setText("coffee");
        // Advances the main looper's clock by 300 ms so the search has run before the grid is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Screen.text(root(app)).contains("Barako Coffee 250 g"));
        assertFalse(Screen.text(root(app)).contains("Dinorado Rice 5 kg"));
        // Clears the search so later taps find products that "coffee" filtered out.
        Screen.field(root(app), "Search products").setText("");

        Screen.tap(root(app), "Change shopping service location");
        Screen.tap(Screen.dialog(), "Antipolo City");
        // Antipolo carries different products; seeing this one proves the switch reloaded the
        // catalogue before switching back.
        Screen.waitFor(app, "Pandesal (10 pcs)");
        Screen.tap(root(app), "Change shopping service location");
        Screen.tap(Screen.dialog(), "Marikina City");
        Screen.tap(root(app), "Get started");
        assertTrue(dialogText().contains("3. At sorting center\nYour items are being checked and packed together."));
        Screen.tap(Screen.dialog(), "OK");

        // Two coffees from the product page, one rice from the grid.
        Screen.tap(root(app), "View details for Barako Coffee 250 g");
        // Raises the product page's quantity from 1 to 2, which the add button's label then
        // reflects.
        Screen.tap(Screen.dialog(), "+");
        Screen.tap(Screen.dialog(), "Add 2 to cart");
        Screen.waitFor(app, "2 in your cart");
        Screen.tap(root(app), "Add one Dinorado Rice 5 kg to cart");
        Screen.waitFor(app, "3 items");
        Screen.tap(root(app), "Cart tab");
        String cart = Screen.text(root(app));
        // Two coffees at ₱180.00 make ₱360.00, and the total of ₱685.00 leaves ₱325.00 for the
        // rice.
        assertTrue(cart, cart.contains("2 × ₱180.00\n₱360.00") && cart.contains("Total\n₱685.00"));
        assertTrue(cart.contains("Sign in from Account before checking out."));
        Screen.tap(root(app), "One less Barako Coffee 250 g");
        // One coffee less: 685 − 180 = ₱505.00.
        Screen.waitFor(app, "Total\n₱505.00");

        // The guest cart goes with the shopper who signs in; the form's entries outlive leaving the cart.
        Screen.tap(root(app), "Account tab");
        Screen.tap(root(app), "Sign in");
        // fill takes label and value pairs.
        Screen.fill(Screen.dialog(), "Username", "maria", "Password", "demo1234");
        Screen.tap(Screen.dialog(), "Confirm");
        Screen.waitFor(app, "Signed in as @maria");
        assertTrue(Screen.text(root(app)).contains("MARIA01"));
        Screen.tap(root(app), "Cart tab");
        // Fills the signed-in cart's checkout fields, then leaves and returns to check the draft
        // survived the tab change.
        Screen.fill(root(app), "Phone number", "0917 555 0101", "Delivery address", "4 Molave St., Marikina");
        Screen.tap(root(app), "Shop tab");
        Screen.tap(root(app), "Cart tab");
        assertEquals("4 Molave St., Marikina", Screen.field(root(app), "Delivery address").getText().toString());
        Screen.tap(root(app), "Review order");
        // The review shows the typed contact details and the ₱505.00 total under cash on delivery.
        assertTrue(dialogText().contains("0917 555 0101\n4 Molave St., Marikina\nTotal · Cash on delivery\n₱505.00"));
        Screen.tap(Screen.dialog(), "Confirm");
        Screen.waitFor(app, "Seller preparation");
        String orders = Screen.text(root(app));
        // The new order is ORD-1004 and starts in seller preparation.
        assertTrue(orders, orders.contains("Your orders\nOrder ORD-1004\n₱505.00\nPreparing items"));
        assertTrue(orders.contains("Next responsible team · Seller"));
        Screen.tap(root(app), "Cancel order");
        Screen.tap(Screen.dialog(), "Confirm");
        Screen.waitFor(app, "This order is closed and reserved stock has been released.");
        Screen.tap(root(app), "Cart tab");
        assertTrue(Screen.text(root(app)).contains("Your cart is empty"));
        // Placing the order emptied the saved draft for this user and location, so nothing is
        // offered again after the cancel.
        assertEquals(0, new CheckoutDrafts(app).load("maria", "loc-marikina").length());
        Screen.tap(root(app), "Account tab");
        Screen.tap(root(app), "Sign out");
        Screen.waitFor(app, "Create account");

        // A friend opens maria's invite link: the register form carries her code.
        ActivityController<MallActivity> friend = start(true, new Intent(Intent.ACTION_VIEW, ReferralLinks.build("maria01")));
        Activity invited = friend.get();
        assertEquals("MARIA01", Screen.field(Screen.dialog(), "Sponsor code (optional)").getText().toString());
        Screen.fill(Screen.dialog(), "Username", "lena", "Password", "lena-pass-1", "Display name", "Lena Cruz");
        Screen.tap(Screen.dialog(), "Confirm");
        Screen.waitFor(invited, "My referral network");
        assertTrue(Screen.text(root(invited)).contains("Your sponsor\n@maria"));

        // Dark appearance and back, through the app menu: the screen is drawn again, and the invite
        // that started it is not handled a second time.
        for (String mode : new String[]{"Dark", "Light"}) {
            // Menu item 3 opens the appearance choice; each pass switches mode and checks the
            // stored setting follows.
            shadowOf(friend.get()).clickMenuItem(3);
            Screen.tap(Screen.dialog(), mode);
            assertEquals("Dark".equals(mode), AppAppearance.isDark(friend.get()));
            // No dialog after the redraw means the invite's register form was not opened again.
            assertEquals("", dialogText());
            assertTrue(Screen.text(root(friend.get())).contains("Dinorado Rice 5 kg"));
        }
    }

    @Test public void liveShopperOrdersNationwideAndSubmitsPayment() {
        Activity app = start(false, null).get();
        Screen.waitFor(app, "IRich Eco Tote Bag");
        Screen.tap(root(app), "Add one IRich Eco Tote Bag to cart");
        // In the live store, adding to the cart while signed out is refused with a prompt.
        Screen.waitFor(app, "Sign in first.");
        Screen.tap(Screen.dialog(), "OK");

        Screen.tap(root(app), "Account tab");
        Screen.tap(root(app), "Create account");
        // The referral username is optional and stays unverified, as the order page shows later.
        Screen.fill(Screen.dialog(), "Username", "lena", "Password", "lena-pass-1", "Display name", "Lena Cruz",
            "IRich referral username (optional)", "ka.jun");
        Screen.tap(Screen.dialog(), "Confirm");
        Screen.waitFor(app, "Signed in as @lena");
        Screen.tap(root(app), "Shop tab");
        Screen.tap(root(app), "Add one IRich Eco Tote Bag to cart");
        Screen.waitFor(app, "1 in your cart");
        Screen.tap(root(app), "Cart tab");
        Screen.fill(root(app), "Contact number", "0917 555 0199", "Street, barangay and landmark", "8 Narra St., San Roque",
            "City / municipality", "Antipolo", "Province", "Rizal", "Postal code", "1870");
        View page = root(app);
        List<Spinner> choices = Screen.views(page, Spinner.class);
        // Sets the first two choices on the checkout form to their second option; the review then
        // reads a GCash total.
        choices.get(0).setSelection(1);
        choices.get(1).setSelection(1);
        Screen.tap(page, "Review order");
        assertTrue(dialogText().contains("Total · GCash\n₱300.00"));
        Screen.tap(Screen.dialog(), "Place order");
        // Live orders are numbered with a CO- prefix, unlike the demo's ORD- orders.
        Screen.waitFor(app, "Order CO-1001");
        assertTrue(Screen.text(root(app)).contains("IRich referral (unverified)\nka.jun"));
        Screen.tap(root(app), "Submit payment reference");
        Screen.fill(Screen.dialog(), "GCash or bank transaction reference", "GC-7781");
        Screen.tap(Screen.dialog(), "Confirm");
        // The submitted reference then appears on the order page.
        Screen.waitFor(app, "Customer payment reference\nGC-7781");
    }

    @Test public void formsRefuseEmptyRequiredFieldsAndKeepTheEntries() {
        Activity app = start(true, null).get();
        Screen.tap(root(app), "Account tab");
        Screen.tap(root(app), "Create account");
        Screen.fill(Screen.dialog(), "Username", "lena", "Display name", "Lena Cruz");
        Screen.tap(Screen.dialog(), "Confirm");
        // The check happens in the form; the dialog stays open with the message.
        assertTrue(dialogText().contains("Password is required."));
        Screen.tap(Screen.dialog(), "Cancel");
        Screen.tap(root(app), "Sign in");
        Screen.fill(Screen.dialog(), "Username", "maria", "Password", "wrong-pass");
        Screen.tap(Screen.dialog(), "Confirm");
        Screen.waitFor(app, "The username or password is incorrect.");
        // A failed sign-in keeps the typed username, so only the password needs retyping.
        assertEquals("maria", Screen.field(Screen.dialog(), "Username").getText().toString());
        Screen.fill(Screen.dialog(), "Password", "demo1234");
        Screen.tap(Screen.dialog(), "Confirm");
        Screen.waitFor(app, "Signed in as @maria");

        Screen.tap(root(app), "Shop tab");
        Screen.tap(root(app), "Add one Calamansi Soap to cart");
        Screen.waitFor(app, "1 in your cart");
        Screen.tap(root(app), "Cart tab");
        // A name of only spaces counts as empty, while the phone number typed beside it is kept.
        Screen.fill(root(app), "Recipient name", "  ", "Phone number", "0917 555 0101");
        Screen.tap(root(app), "Review order");
        assertTrue(Screen.text(root(app)).contains("Recipient name is required."));
        assertEquals("0917 555 0101", Screen.field(root(app), "Phone number").getText().toString());

        // Reset demo data forgets the typed entries with the rest of the demo.
        shadowOf(app).clickMenuItem(4);
        Screen.tap(Screen.dialog(), "Confirm");
        Screen.waitFor(app, "Your cart is empty");
        assertEquals(0, new CheckoutDrafts(app).load("maria", "loc-marikina").length());
    }
}
