/*
 * Builds the referral screen by appending views, top to bottom, into a caller-supplied vertical
 * layout from one referral JSON object. render is the only public entry point. It first derives
 * the invite code, and if that is empty it shows a sign-in prompt and stops. Otherwise it appends
 * a fixed sequence of cards, and each private helper adds to the parent it is given, so the order
 * of calls in render sets the order on screen. The share and copy actions run later from button
 * callbacks, and each first checks that the activity is still alive. Several sections switch from
 * a row to a stacked column when the screen is narrower than 360dp or the font scale is 1.3 or
 * more.
 */
package com.tortavan.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and has no state, so nothing carries over between render calls.
 */
public final class ReferralUi {
    /**
     * The private constructor prevents instances; callers use the static methods directly.
     */
    private ReferralUi() {
    }

    /**
     * Everything past the empty-code return reads referral directly, because a null referral can
     * only reach the empty-code branch. Missing numeric keys read as 0 and missing arrays as null,
     * and each section copes with both.
     */
    public static void render(Activity activity, LinearLayout body, JSONObject referral) {
        Ui.title(body, "My referral network");
        Ui.subtitle(body, "Invite friends and follow your 10-level network.");
        // The ternary turns a null referral into an empty input, so the code check below handles a
        // missing payload the same way as a missing code.
        String code = ReferralLinks.normalize(referral == null ? "" : referral.optString("code"));
        // Returning here means no link is built and no earnings, levels or history cards are added
        // for a signed-out shopper.
        if (code.isEmpty()) {
            Ui.empty(
                    body,
                    "Your invite code is waiting",
                    "Sign in to see your personal code and invite friends."
            );
            return;
        }
        // The link is built once and captured by both the share action and the copy-link action,
        // so both always carry the same URL.
        String link = ReferralLinks.build(code).toString();
        JSONObject plan = referral.optJSONObject("plan");
        // A missing plan becomes an empty object, so enabled reads false and plan amounts read
        // null. levelList then falls back to per-level rates or 0.
        if (plan == null) plan = new JSONObject();
        // optBoolean returns false for a missing or non-boolean key, which shows the paused badge
        // and paused wording further down.
        boolean enabled = plan.optBoolean("enabled");

        LinearLayout hero = Ui.card(body);
        // The diagonal gradient from top-left to bottom-right is applied to the hero card through
        // setBackground below, replacing whatever background that card had.
        GradientDrawable heroBg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFEAF5FF, 0xFFF6FFF2}
        );
        heroBg.setCornerRadius(Ui.dp(activity, 22));
        heroBg.setStroke(Ui.dp(activity, 1), 0xFFD4E8F6);
        hero.setBackground(heroBg);
        Ui.text(hero, "LOCAL FINDS. SHARED.", 12, Ui.GREEN, true).setLetterSpacing(0.07f);
        Ui.gap(hero, 10);
        heading(hero, "Grow your local shopping network.", 25);
        Ui.gap(hero, 10);
        Ui.text(hero,
                "Friends who register with your code join the first level of your network.",
                15, Ui.MUTED, false);
        Ui.gap(hero, 18);

        LinearLayout codeBox = Ui.column(activity);
        Ui.pad(codeBox, 16);
        GradientDrawable codeBg = Ui.bg(activity, Ui.WHITE, 16);
        codeBg.setStroke(Ui.dp(activity, 1), 0xFFCFE0F3);
        codeBox.setBackground(codeBg);
        Ui.text(codeBox, "Your invite code", 12, Ui.MUTED, true);
        Ui.gap(codeBox, 8);
        // Long codes get a smaller size to limit wrapping. For example, a 20-character code is
        // drawn at size 18, and a 10-character code at size 24.
        TextView codeText = Ui.text(codeBox, code, code.length() > 18 ? 18 : 24,
                Ui.PLUM, true);
        // Keeping the code selectable is the fallback that the clipboard-unavailable alert in copy
        // points the user to.
        codeText.setTextIsSelectable(true);
        codeText.setLetterSpacing(0.03f);
        codeText.setContentDescription("Your Maple Market invite code: " + code);
        hero.addView(codeBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        Ui.gap(hero, 4);

        // The lambda captures code and link, and share runs only when the button is tapped,
        // possibly after this screen has gone.
        Button share = Ui.button(hero, "Share invite", true,
                () -> share(activity, code, link));
        share.setContentDescription("Share your Maple Market invite link");
        // The copy buttons are appended right after the share button inside the hero card, before
        // the explanatory text.
        copyButtons(activity, hero, code, link);
        Ui.gap(hero, 14);
        Ui.text(hero,
                "Invite links use www.maplemarket.example and can open the website or the installed Shopping app. Friends can also enter your code when creating an account.",
                13, Ui.MUTED, false);
        Ui.gap(hero, 18);
        // isNull is true both for a missing key and for an explicit JSON null. Checking it first
        // keeps the string form of a null from being shown as a sponsor name.
        String sponsor = referral.isNull("sponsor")
                ? "" : referral.optString("sponsor", "");
        Ui.line(hero, "Your sponsor", sponsor.isEmpty() ? "No sponsor" : "@" + sponsor);
        Ui.text(hero,
                "Your sponsor is set when you create your account.",
                13, Ui.MUTED, false);

        LinearLayout note = Ui.card(body);
        Ui.badge(note, "Your online referral network");
        Ui.text(note,
                "Network, earnings and payout records follow your shopper account.",
                15, Ui.INK, true);
        Ui.gap(note, 8);
        Ui.text(note,
                "Your sponsor network and commission records are connected to your online account. Each eligible completed order earns the fixed peso amount for its level. Recording a payout does not transfer money automatically.",
                13, Ui.MUTED, false);

        LinearLayout status = Ui.card(body);
        heading(status, "Your referral earnings", 20);
        Ui.gap(status, 16);
        Ui.text(status, "Total earned", 13, Ui.MUTED, true);
        Ui.gap(status, 6);
        // Math.max clamps a negative value to 0, and a missing "earned" key also reads as 0.
        Ui.text(status, Ui.money(Math.max(0, referral.optLong("earned"))), 30,
                Ui.PLUM, true).setFontFeatureSettings("tnum");
        Ui.gap(status, 18);
        // The same narrow-or-large-font test is repeated in copyButtons and levelList. The three
        // results agree only as long as the thresholds are kept identical.
        boolean stacked = activity.getResources().getConfiguration().screenWidthDp < 360
                || activity.getResources().getConfiguration().fontScale >= 1.3f;
        // With stacked, the two metrics sit one above the other; otherwise they share the row side
        // by side.
        LinearLayout metrics = stacked ? Ui.column(activity) : Ui.row(activity);
        metrics.setGravity(Gravity.TOP);
        status.addView(metrics, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only the second metric asks for a top gap, which becomes a 16dp top margin when stacked
        // or a 16dp left margin in a row, separating the two figures.
        metric(metrics, "Paid · recorded",
                Ui.money(Math.max(0, referral.optLong("paid"))), stacked, false);
        metric(metrics, "Awaiting payout",
                Ui.money(Math.max(0, referral.optLong("payable"))), stacked, true);
        Ui.gap(status, 16);
        Ui.text(status,
                "Earnings are recorded after a qualifying order is delivered and its COD reaches the company. Earned amounts are separate from recorded payouts.",
                13, Ui.MUTED, false);

        LinearLayout reward = Ui.card(body);
        // The badge and the second paragraph both follow enabled, so a missing plan always shows
        // the paused wording.
        Ui.badge(reward, enabled ? "Program enabled" : "Program paused");
        heading(reward, "Fixed peso amounts, up to 10 levels", 20);
        Ui.gap(reward, 10);
        Ui.text(reward,
                "Each qualifying completed order earns the fixed peso amount once per eligible level, regardless of item quantity.",
                15, Ui.INK, false);
        Ui.gap(reward, 10);
        Ui.text(reward,
                enabled
                        ? "Qualifying purchases in your network can earn commissions at the applicable level rate."
                        : "New purchases do not earn referral commissions while the program is paused. Existing earning records remain below.",
                13, Ui.MUTED, false);
        Ui.gap(reward, 8);
        Ui.text(reward,
                "Rates are saved with each purchase. Later changes do not rewrite existing order rates.",
                13, Ui.MUTED, false);

        // Either array may be null; levelList still draws all ten levels with defaults.
        levelList(body, referral.optJSONArray("levels"), plan.optJSONArray("amounts"));

        LinearLayout how = Ui.card(body);
        heading(how, "How your network works", 20);
        Ui.gap(how, 16);
        step(how, "1",
                "Invite friends",
                "Accounts created with your code join level 1. Their invited friends join level 2, continuing up to level 10.");
        step(how, "2",
                "Your network shops locally",
                "Each qualifying completed order uses the fixed level amounts saved at checkout. Buying more units does not multiply the commission.");
        step(how, "3",
                "Follow earnings and payouts",
                "Delivery and company COD receipt unlock earnings. Company-recorded payouts appear separately.");

        // The member list and the commission history are appended last, so they appear below the
        // explanation of how the network works.
        memberList(body, referral.optJSONArray("members"));
        entryList(body, referral.optJSONArray("entries"));
    }

    /**
     * Adds a copy-code and a copy-link button. Stacked, they keep the layout they were given by
     * Ui.button. Side by side, each gets width 0 with weight 1, so they split the row equally,
     * with a 10dp top margin and an 8dp gap after the first.
     */
    private static void copyButtons(
            Activity activity, LinearLayout parent, String code, String link) {
        boolean stacked = activity.getResources().getConfiguration().screenWidthDp < 360
                || activity.getResources().getConfiguration().fontScale >= 1.3f;
        LinearLayout row = stacked ? Ui.column(activity) : Ui.row(activity);
        // Turning off baseline alignment lets the two buttons line up by their tops instead of by
        // their text baselines, which matters when one label wraps to two lines.
        row.setBaselineAligned(false);
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Button copyCode = Ui.button(row, "Copy code", false,
                () -> copy(activity, "Maple Market invite code",
                        code, "Invite code copied"));
        copyCode.setContentDescription("Copy your Maple Market invite code");
        Button copyLink = Ui.button(row, "Copy link", false,
                () -> copy(activity, "Maple Market invite link",
                        link, "Invite link copied"));
        copyLink.setContentDescription("Copy your Maple Market website invite link");
        if (!stacked) {
            LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            first.topMargin = Ui.dp(activity, 10);
            first.rightMargin = Ui.dp(activity, 8);
            copyCode.setLayoutParams(first);
            LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            second.topMargin = Ui.dp(activity, 10);
            copyLink.setLayoutParams(second);
        }
    }

    /**
     * Taps can arrive while the activity is finishing or already destroyed, so the method returns
     * silently then rather than launching a chooser from a dead activity.
     */
    private static void share(Activity activity, String code, String link) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String message = "Explore local shops with me on Maple Market."
                + "\n\nMy invite code: " + code
                + "\n" + link
                + "\n\nOpen my invitation on www.maplemarket.example or in the installed Maple Market app. You can also enter my code as your sponsor code when creating your shopper account.";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "An invite to Maple Market");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            // Wrapping the intent in a chooser lets the user pick the target app. If no activity
            // can handle it, the exception leads to an alert that suggests copying instead.
            activity.startActivity(Intent.createChooser(
                    intent, "Share your Maple Market invite"));
        } catch (ActivityNotFoundException error) {
            Ui.alert(activity, "Sharing unavailable",
                    "Copy your invite code or link to share it manually.");
        }
    }

    /**
     * Puts value on the clipboard under label and confirms it with a short toast. The lifecycle
     * guard matches the one in share.
     */
    private static void copy(
            Activity activity, String label, String value, String message) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, the user is pointed to the selectable code
        // text, and nothing is copied.
        if (clipboard == null) {
            Ui.alert(activity, "Clipboard unavailable",
                    "You can select and copy the invite code shown on this page.");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends one value-over-label column to row. Stacked, it takes the full width; in a row, it
     * takes width 0 with weight 1, so two metrics split the width equally.
     */
    private static void metric(
            LinearLayout row, String label, String value,
            boolean stacked, boolean topGap) {
        LinearLayout column = Ui.column(row.getContext());
        Ui.text(column, value, 21, Ui.PLUM, true).setFontFeatureSettings("tnum");
        Ui.gap(column, 5);
        Ui.text(column, label, 13, Ui.MUTED, false);
        LinearLayout.LayoutParams params = stacked
                ? new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (topGap) {
            if (stacked) {
                params.topMargin = Ui.dp(row.getContext(), 16);
            } else {
                params.leftMargin = Ui.dp(row.getContext(), 16);
            }
        }
        row.addView(column, params);
    }

    /**
     * Appends one numbered step: a 34dp-wide number badge, then a column with the title and detail
     * that takes the remaining width through weight 1, followed by a 14dp gap.
     */
    private static void step(
            LinearLayout parent, String number, String title, String detail) {
        LinearLayout row = Ui.row(parent.getContext());
        row.setGravity(Gravity.TOP);
        TextView badge = Ui.text(row, number, 14, Ui.MAGENTA, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.bg(parent.getContext(), 0xFFF9EDF5, 12));
        // The number badge is hidden from accessibility, so screen readers announce only the title
        // and detail text.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setMinimumHeight(Ui.dp(parent.getContext(), 34));
        badge.setPadding(0, Ui.dp(parent.getContext(), 4),
                0, Ui.dp(parent.getContext(), 4));
        badge.setLayoutParams(new LinearLayout.LayoutParams(
                Ui.dp(parent.getContext(), 34),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout text = Ui.column(parent.getContext());
        text.setPadding(Ui.dp(parent.getContext(), 12), 0, 0, 0);
        Ui.text(text, title, 15, Ui.INK, true);
        Ui.gap(text, 4);
        Ui.text(text, detail, 13, Ui.MUTED, false);
        row.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.gap(parent, 14);
    }

    /**
     * Shows at most the first 50 direct invites, each labelled level 1. A missing username shows
     * as "friend". Non-object elements are skipped but still count toward the 50.
     */
    private static void memberList(LinearLayout body, JSONArray members) {
        LinearLayout card = Ui.card(body);
        heading(card, "Your direct invites", 20);
        Ui.gap(card, 12);
        if (members == null || members.length() == 0) {
            Ui.text(card, "Your first invite starts here", 16, Ui.INK, true);
            Ui.gap(card, 8);
            Ui.text(card,
                    "Share your code. Friends who use it when creating an account will appear here.",
                    14, Ui.MUTED, false);
            return;
        }
        // For 73 members, visible is 50, and the footer below reads "Showing 50 of 73 friends."
        int visible = Math.min(50, members.length());
        for (int i = 0; i < visible; i++) {
            JSONObject member = members.optJSONObject(i);
            if (member == null) continue;
            // The divider depends on the position in the array, not on whether an earlier element
            // was drawn. Every index after 0 adds a 1dp line with 12dp margins above and below.
            if (i > 0) {
                View line = new View(body.getContext());
                line.setBackgroundColor(Ui.LINE);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Ui.dp(body.getContext(), 1));
                p.topMargin = Ui.dp(body.getContext(), 12);
                p.bottomMargin = Ui.dp(body.getContext(), 12);
                card.addView(line, p);
            }
            Ui.text(card, "@" + member.optString("username", "friend"),
                    15, Ui.INK, true);
            Ui.gap(card, 5);
            Ui.text(card, "Level 1 · Joined with your code",
                    13, Ui.MUTED, false);
        }
        if (members.length() > visible) {
            Ui.gap(card, 14);
            Ui.text(card,
                    "Showing " + visible + " of " + members.length() + " friends.",
                    13, Ui.MUTED, false);
        }
    }

    /**
     * Always draws exactly levels 1 to 10, whatever the arrays contain. Each rate comes from the
     * matching level entry's "rate", otherwise from amounts at index level - 1 (level 3 reads
     * index 2), otherwise 0. Negative values display as zero.
     */
    private static void levelList(
            LinearLayout body, JSONArray levels, JSONArray amounts) {
        // Each of the ten levels adds a header line, a rate line, an optional earnings line and,
        // for levels 1 to 9, a divider.
        LinearLayout card = Ui.card(body);
        heading(card, "Your 10 levels", 20);
        Ui.gap(card, 8);
        Ui.text(card,
                "Member counts and current fixed rates. These rates apply to new qualifying purchases when the program is enabled.",
                13, Ui.MUTED, false);
        for (int level = 1; level <= 10; level++) {
            JSONObject levelStats = levelData(levels, level);
            // has() decides, so an explicit rate of 0 in levelStats overrides a nonzero plan amount.
            long rate = levelStats.has("rate") ? levelStats.optLong("rate")
                    : (amounts == null ? 0 : amounts.optLong(level - 1));
            Ui.gap(card, 16);
            // The layout decision is recomputed on every pass of the loop, but the configuration
            // does not change between passes, so all ten levels share one layout.
            boolean stacked = body.getResources().getConfiguration()
                    .screenWidthDp < 360
                    || body.getResources().getConfiguration().fontScale >= 1.3f;
            LinearLayout line = stacked
                    ? Ui.column(body.getContext())
                    : Ui.row(body.getContext());
            line.setGravity(Gravity.TOP);
            TextView label = Ui.text(line, "Level " + level, 15, Ui.PLUM, true);
            if (!stacked) {
                label.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            // A negative or missing member count shows as 0, and only exactly 1 takes the
            // singular, for example "0 members" and "1 member".
            int members = Math.max(0, levelStats.optInt("members"));
            TextView membersText = Ui.text(line,
                    members + (members == 1 ? " member" : " members"),
                    14, Ui.MUTED, false);
            if (!stacked) {
                membersText.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                membersText.setPadding(0, Ui.dp(body.getContext(), 4), 0, 0);
            }
            card.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            Ui.gap(card, 6);
            Ui.text(card,
                    Ui.money(Math.max(0, rate)) + " per completed order",
                    14, Ui.MAGENTA, true);
            // The earnings line appears only when the earned amount is positive. The
            // awaiting-payout figure is clamped to 0, but only inside that line.
            if (levelStats.optLong("earned") > 0) {
                Ui.gap(card, 5);
                Ui.text(card,
                        "Earned " + Ui.money(levelStats.optLong("earned"))
                                + " · Awaiting payout "
                                + Ui.money(Math.max(0, levelStats.optLong("payable"))),
                        13, Ui.MUTED, false);
            }
            // Dividers go only between levels, so nothing is drawn after level 10.
            if (level < 10) divider(card, 14, 0);
        }
    }

    /**
     * Linear search for the first element whose "level" field equals level. Duplicates after the
     * first are ignored. A missing or non-numeric level reads as 0 and never matches 1 to 10.
     */
    private static JSONObject levelData(JSONArray levels, int level) {
        if (levels == null) return new JSONObject();
        for (int i = 0; i < levels.length(); i++) {
            JSONObject item = levels.optJSONObject(i);
            if (item != null && item.optInt("level") == level) return item;
        }
        // Returning an empty object instead of null lets the caller use has and opt lookups
        // without null checks; they give false and 0.
        return new JSONObject();
    }

    /**
     * Shows up to 50 commission entries in reverse array order, starting from the last element.
     * For example, with 120 entries it draws indices 119 down to 70, then a footer saying 50 of
     * 120.
     */
    private static void entryList(LinearLayout body, JSONArray entries) {
        LinearLayout card = Ui.card(body);
        heading(card, "Commission history", 20);
        Ui.gap(card, 12);
        if (entries == null || entries.length() == 0) {
            Ui.text(card, "No commissions recorded yet", 16, Ui.INK, true);
            Ui.gap(card, 8);
            Ui.text(card,
                    "Qualifying delivered orders appear here after the company receives their COD. Sharing an invite alone does not create earnings.",
                    14, Ui.MUTED, false);
            return;
        }
        int visible = Math.min(50, entries.length());
        for (int i = 0; i < visible; i++) {
            // Reversing the index puts the last element of the array first, so the card reads
            // newest-first when the array is oldest-first.
            JSONObject entry = entries.optJSONObject(entries.length() - 1 - i);
            if (entry == null) continue;
            if (i > 0) divider(card, 16, 16);
            Ui.text(card,
                    "@" + entry.optString("sourceUsername", "member")
                            + " · Level " + entry.optInt("level"),
                    15, Ui.PLUM, true);
            Ui.gap(card, 6);
            Ui.text(card, "Order " + entry.optString("orderId"),
                    13, Ui.MUTED, false);
            Ui.gap(card, 10);
            Ui.text(card, Ui.money(Math.max(0, entry.optLong("amount"))),
                    22, Ui.MAGENTA, true);
            Ui.gap(card, 5);
            // A "unit" basis shows rate times units, for example 3 units, and "order" shows a
            // single-charge line. Any other or missing basis shows no basis line at all.
            if ("unit".equals(entry.optString("basis"))) {
                long units = Math.max(0, entry.optLong("units"));
                Ui.text(card,
                        Ui.money(Math.max(0, entry.optLong("rate")))
                                + " × " + units + (units == 1
                                ? " product unit" : " product units"),
                        13, Ui.MUTED, false);
                Ui.gap(card, 5);
            } else if ("order".equals(entry.optString("basis"))) {
                Ui.text(card, "Once for this completed order",
                        13, Ui.MUTED, false);
                Ui.gap(card, 5);
            }
            // Only the exact status "paid" counts as paid. Any other or missing status shows as
            // awaiting payout and hides the payout date and reference.
            boolean paid = "paid".equals(entry.optString("status"));
            Ui.text(card, paid ? "Paid · recorded" : "Awaiting payout",
                    14, paid ? Ui.GREEN : Ui.MUTED, true);
            String earnedAt = displayTime(entry.optString("createdAt"));
            if (!earnedAt.isEmpty()) {
                Ui.gap(card, 6);
                Ui.text(card, "Earned " + earnedAt, 12, Ui.MUTED, false);
            }
            if (paid) {
                String paidAt = displayTime(entry.optString("paidAt"));
                if (!paidAt.isEmpty()) {
                    Ui.gap(card, 4);
                    Ui.text(card, "Payout recorded " + paidAt,
                            12, Ui.MUTED, false);
                }
                String reference = entry.optString("payoutReference");
                if (!reference.isEmpty()) {
                    Ui.gap(card, 4);
                    Ui.text(card, "Reference " + reference,
                            12, Ui.MUTED, false);
                }
            }
        }
        if (entries.length() > visible) {
            Ui.gap(card, 16);
            Ui.text(card,
                    "Showing the latest " + visible + " of " + entries.length() + " entries.",
                    13, Ui.MUTED, false);
        }
    }

    /**
     * Expects an ISO-8601 instant and formats it in the device's time zone with English month
     * names. A null, empty or unparseable value gives "", which makes callers skip the line.
     */
    private static String displayTime(String value) {
        if (value == null || value.isEmpty()) return "";
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                    "d MMM yyyy, h:mm a", Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault());
            return formatter.format(Instant.parse(value));
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Appends a full-width 1dp line with the given top and bottom margins in dp, so callers choose
     * the spacing, for example 14 and 0 between levels.
     */
    private static void divider(
            LinearLayout parent, int topDp, int bottomDp) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(parent.getContext(), 1));
        p.topMargin = Ui.dp(parent.getContext(), topDp);
        p.bottomMargin = Ui.dp(parent.getContext(), bottomDp);
        parent.addView(line, p);
    }

    /**
     * Draws a section title. On Android P and later it is also marked as an accessibility heading,
     * which lets screen-reader users jump between sections; on older versions it is plain text.
     */
    private static void heading(LinearLayout parent, String text, int sp) {
        TextView heading = Ui.text(parent, text, sp, Ui.PLUM, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            heading.setAccessibilityHeading(true);
        }
    }
}
