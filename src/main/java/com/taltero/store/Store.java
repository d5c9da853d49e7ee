/*
 * Each accessor reads or writes one string under a fixed key in the private preferences file named
 * store; an unset key reads as null, and every Store made over the same app sees the same values.
 */
package com.taltero.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The raw auth response, profile language and device id, kept in the app's SharedPreferences. */
public class Store {
    private final SharedPreferences preferences;

    public Store(Context context) {
        preferences = context.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        return preferences.getString(key, null);
    }

    private void set(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getAuthResponse() {
        return get("authResponse");
    }

    public void setAuthResponse(String authResponse) {
        set("authResponse", authResponse);
    }

    public String getProfileLanguage() {
        return get("profileLanguage");
    }

    public void setProfileLanguage(String profileLanguage) {
        set("profileLanguage", profileLanguage);
    }

    /** Made on first use, then kept. */
    public String getDeviceId() {
        // apply updates the in-memory values at once, so the read below already returns the UUID
        // just written.
        if (get("deviceId") == null) set("deviceId", UUID.randomUUID().toString());
        return get("deviceId");
    }
}
