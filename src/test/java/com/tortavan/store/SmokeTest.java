package com.tortavan.store;

import static org.junit.Assert.assertEquals;

import com.tortavan.store.stubs.AndroidKeyStoreStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() throws Exception {
        AndroidKeyStoreStub.install();
        MallActivity activity = Robolectric.buildActivity(MallActivity.class).setup().get();
        assertEquals("IRich Company", activity.getString(R.string.app_name));
        AuthVault vault = new AuthVault(activity);
        vault.save(new JSONObject().put("token", "abc"));
        assertEquals("abc", new AuthVault(activity).read().getString("token"));
        assertEquals(44, vault.fingerprint("abc").length());
    }
}
