package com.lorsavan.martmanSunmart01.martsync.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient all server calls share. It keeps the cookies the shop's hosts set and
 * sends them to all of them, so the session the log-in opens goes with the later calls that send
 * no member id.
 */
public class NetworkManager {
    private static NetworkManager instance;
    private final OkHttpClient client;

    private NetworkManager(Context context) {
        client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            private final Map<String, Cookie> store = new LinkedHashMap<String, Cookie>();

            @Override
            public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Cookies are keyed by name only. A later cookie with the same name replaces the
                // earlier one, whatever its host or path.
                for (Cookie c : cookies) store.put(c.name(), c);
            }

            @Override
            public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                // Every stored cookie goes with every request, regardless of host, path or expiry.
                return new ArrayList<Cookie>(store.values());
            }
        }).build();
    }

    public static synchronized NetworkManager getInstance(Context context) {
        // Later calls return the first instance, whatever context they pass.
        if (instance == null) instance = new NetworkManager(context);
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
