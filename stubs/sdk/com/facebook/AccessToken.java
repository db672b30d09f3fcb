// Stand-in for the Facebook SDK (a sign-in and sharing service that cannot be used here): only
// the members the app calls. The sign-in and share screens are activities started for a result;
// their answer comes back through the activity's onActivityResult and the CallbackManager.
package com.facebook;

import org.json.JSONObject;

import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;
    private final Set<String> permissions;
    private final JSONObject profile;

    public AccessToken(Set<String> permissions, JSONObject profile) {
        this.permissions = permissions;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        currentAccessToken = token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return this != currentAccessToken;
    }

    JSONObject getProfile() {
        return profile;
    }
}
