package com.tortavan.store;

import android.net.Uri;

/** SKELETON, to be replaced. */
final class ReferralLinks {
    static String normalize(String code) { return code == null ? "" : code.trim(); }
    static Uri build(String code) { return Uri.parse("https://www.maplemarket.example/invite?code=" + code); }
}
