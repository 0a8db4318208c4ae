/*
 * Stand-in for okhttputils' PersistentCookieStore, which no registry here serves: only what the app calls.
 * The cookies live in the app's SharedPreferences "CookiePrefsFile": one string set per host, each string a
 * Set-Cookie header for that host.
 */
package com.zhy.http.okhttp.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieStore {

    private final SharedPreferences cookiePrefs;

    public PersistentCookieStore(Context context) {
        cookiePrefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
    }

    public List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> host : cookiePrefs.getAll().entrySet()) {
            HttpUrl url = HttpUrl.get("http://" + host.getKey() + "/");
            for (Object header : (Set<?>) host.getValue()) {
                Cookie cookie = Cookie.parse(url, (String) header);
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
        }
        return cookies;
    }
}
