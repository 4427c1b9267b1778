package com.tortavan.store;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tortavan.store.stubs.AndroidKeyStoreStub;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of `./start`, not a test of the default run: launches MallActivity as a phone
 * would, waits for the first screen's data, prints its visible text and writes a screenshot to
 * the file named by -Dstart.screenshot. -Dstart.store=demo opens the demo store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-hdpi")
public class AppStart {
    @Test public void start() throws Exception {
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("mall-store", Context.MODE_PRIVATE).edit()
            .putBoolean("demo", "demo".equals(System.getProperty("start.store"))).commit();
        Activity activity = Robolectric.buildActivity(MallActivity.class).setup().get();
        Screen.loaded(activity);
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getString(R.string.app_name) + " · first screen ===");
        System.out.print(Screen.text(root));
        System.out.println("=== end of screen ===");
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.screenshot", "target/screenshot.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
