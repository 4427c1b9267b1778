/*
 * Stores the appearance choice (system, light or dark) in private shared preferences and turns it
 * into a night-mode configuration, an activity theme, a dialog theme and system-bar colours.
 * wrapBaseContext forces the night bits of a base context, and applyBeforeCreate sets an
 * activity's theme and records the mode and darkness it used. isDark, needsRecreate and
 * applySystemBars later read that record, so applyBeforeCreate has to run for an activity first.
 */
package com.tortavan.store;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.Map;
import java.util.WeakHashMap;

/** Applies the system-default, light or dark appearance. */
public final class AppAppearance {
    public static final String SYSTEM = "system";
    public static final String LIGHT = "light";
    public static final String DARK = "dark";

    private static final String PREFERENCES = "mall-appearance";
    private static final String KEY = "mode";
    /**
     * Keyed weakly by activity so records vanish once an activity is collected; WeakHashMap is not
     * thread-safe, so every access synchronizes on it.
     */
    private static final Map<Activity, Applied> APPLIED = new WeakHashMap<>();

    private AppAppearance() {}

    public static String mode(Context context) {
        String stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY, SYSTEM);
        // A missing key yields SYSTEM, and any stored value other than the three constants is also
        // read as SYSTEM.
        return valid(stored) ? stored : SYSTEM;
    }

    public static boolean setMode(Context context, String mode) {
        if (!valid(mode)) throw new IllegalArgumentException("Choose System, Light or Dark appearance.");
        String previous = mode(context);
        // A false result means the choice was unchanged and nothing was written.
        if (mode.equals(previous)) return false;
        // commit writes synchronously and reports failure, which becomes an IllegalStateException
        // instead of a silently lost choice.
        boolean saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString(KEY, mode).commit();
        if (!saved) throw new IllegalStateException("Appearance could not be saved. Please try again.");
        return true;
    }

    public static String label(Context context) {
        switch (mode(context)) {
            case LIGHT:
                return "Light";
            case DARK:
                return "Dark";
            default:
                return "System";
        }
    }

    public static Context wrapBaseContext(Context context) {
        String mode = mode(context);
        if (SYSTEM.equals(mode)) return context;
        Configuration override = new Configuration();
        // Only the night bits are replaced and the UI mode type bits are kept: 0x11 (normal type,
        // night no) with DARK becomes 0x01 | 0x20 = 0x21.
        int current = context.getResources().getConfiguration().uiMode
            & ~Configuration.UI_MODE_NIGHT_MASK;
        override.uiMode = current
            | (DARK.equals(mode)
                ? Configuration.UI_MODE_NIGHT_YES
                : Configuration.UI_MODE_NIGHT_NO);
        return context.createConfigurationContext(override);
    }

    public static void applyBeforeCreate(Activity activity) {
        String mode = mode(activity);
        boolean dark = desiredDark(activity, mode);
        // The darkness chosen here is recorded and is what isDark returns for this activity from
        // then on.
        activity.setTheme(dark ? R.style.MallDarkTheme : R.style.MallLightTheme);
        synchronized (APPLIED) {
            APPLIED.put(activity, new Applied(mode, dark));
        }
        Ui.applyPalette(dark);
    }

    public static boolean isDark(Context context) {
        // Walking the wrappers lets a view or dialog context get its activity's recorded darkness;
        // without a record it falls back to the context's own night bits.
        Activity activity = activity(context);
        if (activity != null) {
            synchronized (APPLIED) {
                Applied applied = APPLIED.get(activity);
                if (applied != null) return applied.dark;
            }
        }
        return (context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean needsRecreate(Activity activity) {
        String mode = mode(activity);
        synchronized (APPLIED) {
            Applied applied = APPLIED.get(activity);
            // True when the activity has no record, the saved mode has changed, or in System mode
            // the device night state has flipped since the theme was applied.
            return applied == null
                || !applied.mode.equals(mode)
                || applied.dark != desiredDark(activity, mode);
        }
    }

    public static int dialogTheme(Context context) {
        return isDark(context)
            ? R.style.MallDarkDialogTheme
            : R.style.MallLightDialogTheme;
    }

    public static void applySystemBars(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) return;
        boolean dark = isDark(activity);
        window.setStatusBarColor(dark ? 0xff1c1020 : 0xfffcf8fb);
        window.setNavigationBarColor(dark ? 0xff2a1830 : 0xffffffff);

        View root = window.getDecorView();
        int flags = root.getSystemUiVisibility();
        // Legacy flags are cleared for dark bars and set for light ones, so bar icons contrast
        // with the colours set above.
        if (dark) flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (dark) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        root.setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            root.setForceDarkAllowed(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int appearance = 0;
                if (!dark) {
                    appearance = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                }
                // The mask covers both light-bar bits, so passing 0 clears them for dark and
                // passing both sets them for light.
                controller.setSystemBarsAppearance(
                    appearance,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }
    }

    private static boolean valid(String mode) {
        return SYSTEM.equals(mode) || LIGHT.equals(mode) || DARK.equals(mode);
    }

    private static boolean desiredDark(Context context, String mode) {
        if (DARK.equals(mode)) return true;
        // Light yields false; System reads the application context's configuration, which the
        // override made in wrapBaseContext does not change.
        return SYSTEM.equals(mode)
            && (systemConfiguration(context).uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private static Configuration systemConfiguration(Context context) {
        return context.getApplicationContext().getResources().getConfiguration();
    }

    private static Activity activity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            Context base = ((ContextWrapper) current).getBaseContext();
            // A context whose base is itself would loop forever, so the walk stops there; a chain
            // that ends in a non-wrapper context also yields null.
            if (base == current) return null;
            current = base;
        }
        return null;
    }

    private static final class Applied {
        final String mode;
        final boolean dark;

        Applied(String mode, boolean dark) {
            this.mode = mode;
            this.dark = dark;
        }
    }
}
