package com.taltero.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The raw auth response, the profile language and the device id, kept in the app's
 * SharedPreferences so they survive a restart.
 */
public class Store {
    private final SharedPreferences preferences;

    public Store(Context context) {
        preferences = context.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    public String getAuthResponse() {
        return preferences.getString("authResponse", null);
    }

    public void setAuthResponse(String authResponse) {
        preferences.edit().putString("authResponse", authResponse).apply();
    }

    public String getProfileLanguage() {
        return preferences.getString("profileLanguage", null);
    }

    public void setProfileLanguage(String profileLanguage) {
        preferences.edit().putString("profileLanguage", profileLanguage).apply();
    }

    /** Made on first use, then kept. */
    public String getDeviceId() {
        String deviceId = preferences.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }
}
