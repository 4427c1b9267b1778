package com.tortavan.store;

import android.net.Uri;

import java.util.Locale;

/** Invite codes and the links that carry them to the Shopping app's register form. */
final class ReferralLinks {
    private ReferralLinks() { }

    /** Upper-cases a code; anything that is not 4 to 32 letters and digits reads as no code. */
    static String normalize(String code) {
        String value = code == null ? "" : code.trim().toUpperCase(Locale.US);
        return value.matches("[A-Z0-9]{4,32}") ? value : "";
    }

    /** The shareable invite link; the Shopping app's manifest opens it. */
    static Uri build(String code) {
        return new Uri.Builder().scheme("https").authority("www.maplemarket.example")
            .path("invite").appendQueryParameter("code", normalize(code)).build();
    }
}
